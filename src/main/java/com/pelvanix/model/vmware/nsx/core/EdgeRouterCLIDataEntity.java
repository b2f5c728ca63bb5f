package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cli.output.CommandOutput;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.vmware.VMwareModelUtils;

/**
 * What a store program receives: the CommandOutput payload of an SDM, parsed into its vendor object, and
 * the EdgeRouterCLIData built from it.
 */
public class EdgeRouterCLIDataEntity extends BaseCoreEntity<CommandOutput, EdgeRouterCLIData> {

    public static final String ENTITY_TYPE = "com.pelvanix.model.cli.output.CommandOutput.inventory";

    /**
     * The guid of the canonical object: the vendor id at its manager.
     */
    @Override
    public String getObjectGuid() {
        return VMwareModelUtils.getObjectGuid(getVendorObject().getCommandName(), CommonUtils.extractHostname(getVendorObject().getManagerId()));
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }
}
