package com.pelvanix.model.sdwan.velocloud;

public class VeloCloudGateway {
    private String ipAddress;
    private String name;
    private String subTypesEnum;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubTypesEnum() {
        return subTypesEnum;
    }

    public void setSubTypesEnum(String subTypesEnum) {
        this.subTypesEnum = subTypesEnum;
    }
}
