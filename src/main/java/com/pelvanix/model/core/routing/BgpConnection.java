/*
 * Entity for one BGP session as seen from a source device: the neighbour it connects to, its
 * status, its timers, the remote AS and the local source address. The neighbour and the source
 * device are held as References, and every accessor reads or writes one field.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * Entity: bgp connection.
 */
public class BgpConnection extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.routing.BgpConnection.config";

    private Reference bgpNeighbor;
    private String bgpStatus;
    /**
     * The timers are boxed Integers, null until set, so an unknown timer stays distinct from a
     * timer of 0. Unboxing a null value throws NullPointerException.
     */
    private Integer holdDownTimer;
    private Integer keepAliveTimer;
    /**
     * The remote AS is kept as a String, as the local AS is in BgpConfig, so no numeric range is
     * checked here.
     */
    private String remoteAS;
    private IpAddress sourceAddress;
    private Reference sourceDevice;

    public Reference getBgpNeighbor() {
        return bgpNeighbor;
    }

    public void setBgpNeighbor(Reference bgpNeighbor) {
        this.bgpNeighbor = bgpNeighbor;
    }

    public String getBgpStatus() {
        return bgpStatus;
    }

    public void setBgpStatus(String bgpStatus) {
        this.bgpStatus = bgpStatus;
    }

    public Integer getHoldDownTimer() {
        return holdDownTimer;
    }

    public void setHoldDownTimer(Integer holdDownTimer) {
        this.holdDownTimer = holdDownTimer;
    }

    public Integer getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public void setKeepAliveTimer(Integer keepAliveTimer) {
        this.keepAliveTimer = keepAliveTimer;
    }

    public String getRemoteAS() {
        return remoteAS;
    }

    public void setRemoteAS(String remoteAS) {
        this.remoteAS = remoteAS;
    }

    public IpAddress getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(IpAddress sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public Reference getSourceDevice() {
        return sourceDevice;
    }

    public void setSourceDevice(Reference sourceDevice) {
        this.sourceDevice = sourceDevice;
    }
}
