package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;

public class ACIApplicationProfileData extends BaseDataEntity {
}
