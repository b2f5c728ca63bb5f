package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter dv port setting object as the collector sends it, read from JSON.
 */
public class DVPortSetting {
}
