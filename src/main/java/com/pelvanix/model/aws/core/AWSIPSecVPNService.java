package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNService extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNService.config";
    private Reference logicalRouter;

    public Reference getLogicalRouter() {
        return logicalRouter;
    }

    public void setLogicalRouter(Reference logicalRouter) {
        this.logicalRouter = logicalRouter;
    }
}
