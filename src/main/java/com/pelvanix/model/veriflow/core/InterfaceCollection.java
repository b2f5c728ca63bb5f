package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class InterfaceCollection extends BaseDataEntity {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
