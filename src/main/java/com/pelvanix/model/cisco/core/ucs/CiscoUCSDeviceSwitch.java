package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;

public class CiscoUCSDeviceSwitch extends BaseDataEntity {
}
