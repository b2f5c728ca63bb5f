package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;

public class CiscoUCSDeviceSwitch extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoUCSDeviceSwitch.config";
}
