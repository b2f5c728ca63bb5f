package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;

public class AclEntry extends BaseDataEntity {
    private String context;
    private String destinationIpObjectGroupName;
    private String sourceIpObjectGroupName;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDestinationIpObjectGroupName() {
        return destinationIpObjectGroupName;
    }

    public void setDestinationIpObjectGroupName(String destinationIpObjectGroupName) {
        this.destinationIpObjectGroupName = destinationIpObjectGroupName;
    }

    public String getSourceIpObjectGroupName() {
        return sourceIpObjectGroupName;
    }

    public void setSourceIpObjectGroupName(String sourceIpObjectGroupName) {
        this.sourceIpObjectGroupName = sourceIpObjectGroupName;
    }
}
