package com.pelvanix.model.core;

/**
 * A vCenter inventory folder.
 */
public class Folder extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Folder.config";
}
