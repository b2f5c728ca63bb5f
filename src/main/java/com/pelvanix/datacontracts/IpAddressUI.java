package com.pelvanix.datacontracts;

/**
 * The UI form of "Ip Address".
 * It carries the model key and name, which the converters map by name from the model object, and
 * the address.
 */
public class IpAddressUI extends PelvanixBaseUiObject {

    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
