package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A bgp neighbour, as part of the model.
 */
public class BgpNeighbour {
    private String localId;
    private String localAsn;
    private List<String> addressFamilies = new ArrayList<>();
    private Reference bgpRef;
    private String bgpStatus;
    private String bgpType;
    private String holdDownTimer;
    private IpAddress ipAddress;
    private String keepAliveTimer;
    private String remoteAS;
    private boolean routeReflectorClient;

    public List<String> getAddressFamilies() {
        return addressFamilies;
    }

    public void setAddressFamilies(List<String> addressFamilies) {
        this.addressFamilies = addressFamilies;
    }

    public Reference getBgpRef() {
        return bgpRef;
    }

    public void setBgpRef(Reference bgpRef) {
        this.bgpRef = bgpRef;
    }

    public String getBgpStatus() {
        return bgpStatus;
    }

    public void setBgpStatus(String bgpStatus) {
        this.bgpStatus = bgpStatus;
    }

    public String getBgpType() {
        return bgpType;
    }

    public void setBgpType(String bgpType) {
        this.bgpType = bgpType;
    }

    public String getHoldDownTimer() {
        return holdDownTimer;
    }

    public void setHoldDownTimer(String holdDownTimer) {
        this.holdDownTimer = holdDownTimer;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getKeepAliveTimer() {
        return keepAliveTimer;
    }

    public void setKeepAliveTimer(String keepAliveTimer) {
        this.keepAliveTimer = keepAliveTimer;
    }

    public String getRemoteAS() {
        return remoteAS;
    }

    public void setRemoteAS(String remoteAS) {
        this.remoteAS = remoteAS;
    }

    public boolean isRouteReflectorClient() {
        return routeReflectorClient;
    }

    public void setRouteReflectorClient(boolean routeReflectorClient) {
        this.routeReflectorClient = routeReflectorClient;
    }

    public String getLocalAsn() {
        return localAsn;
    }

    public void setLocalAsn(String localAsn) {
        this.localAsn = localAsn;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /** The weight the router gives routes learnt from the neighbour. */
    private Integer weight;

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
}
