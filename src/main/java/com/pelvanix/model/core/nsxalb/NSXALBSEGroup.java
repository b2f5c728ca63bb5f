package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * Entity: nsxalbsegroup.
 */
public class NSXALBSEGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBSEGroup.config";
}
