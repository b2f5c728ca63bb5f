package com.pelvanix.model.core;

/**
 * Values of scsi lun type, spelled as the vendor API writes them (the SCSI device types).
 */
public enum ScsiLunType {
    disk, tape, printer, processor, worm, cdrom, scanner, opticalDevice, mediaChanger, communications,
    storageArrayController, enclosure, unknown;
}
