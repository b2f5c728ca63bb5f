package com.pelvanix.model.vmware.vcenter;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The vCenter dv port setting object as the collector sends it, read from JSON. The JSON names no
 * type: a setting with the VMware switch's fields (vlan, ipfixEnabled) is read as a VMwareDVSPortSetting.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION, defaultImpl = DVPortSetting.class)
@JsonSubTypes(@JsonSubTypes.Type(VMwareDVSPortSetting.class))
public class DVPortSetting {
}
