package com.pelvanix.model.core;

/**
 * A dhcp lease info client, as part of the model.
 */
public class DhcpLeaseInfoClient {
    private long dhcpLeaseExpiryTime;

    public long getDhcpLeaseExpiryTime() {
        return dhcpLeaseExpiryTime;
    }

    public void setDhcpLeaseExpiryTime(long dhcpLeaseExpiryTime) {
        this.dhcpLeaseExpiryTime = dhcpLeaseExpiryTime;
    }
}
