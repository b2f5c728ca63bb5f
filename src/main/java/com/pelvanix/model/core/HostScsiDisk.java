package com.pelvanix.model.core;

/**
 * A SCSI disk of a host.
 */
public class HostScsiDisk extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HostScsiDisk.config";
}
