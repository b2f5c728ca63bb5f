package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

public class CiscoL3SwitchEntityData extends BaseDataEntity {
}
