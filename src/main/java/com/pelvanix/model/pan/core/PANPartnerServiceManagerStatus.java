package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

public class PANPartnerServiceManagerStatus extends BaseDataEntity {

    public static final String Registered = "registered";
}
