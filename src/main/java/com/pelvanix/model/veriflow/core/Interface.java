package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.Collection;

/**
 * A canonical path-verification object of the config store.
 */
public class Interface extends BaseDataEntity {
    private Collection<String> activeMembers;
    private boolean adminStatus;
    private String details;
    private Link firstLink;
    private HsrpEntry hsrpEntry;
    private String id;
    private boolean internal;
    private int mtu;
    private boolean nativeVlanTaggingEnabled;
    private Collection<String> passiveMembers;
    private boolean portChannel;
    private boolean protocolStatus;
    private boolean trunk;
    private Collection<IdRange> trunkAllowedVlans;
    private long vlanId;
    private boolean vlanInterface;

    public Collection<String> getActiveMembers() {
        return activeMembers;
    }

    public void setActiveMembers(Collection<String> activeMembers) {
        this.activeMembers = activeMembers;
    }

    public boolean isAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(boolean adminStatus) {
        this.adminStatus = adminStatus;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Link getFirstLink() {
        return firstLink;
    }

    public void setFirstLink(Link firstLink) {
        this.firstLink = firstLink;
    }

    public HsrpEntry getHsrpEntry() {
        return hsrpEntry;
    }

    public void setHsrpEntry(HsrpEntry hsrpEntry) {
        this.hsrpEntry = hsrpEntry;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public boolean isNativeVlanTaggingEnabled() {
        return nativeVlanTaggingEnabled;
    }

    public void setNativeVlanTaggingEnabled(boolean nativeVlanTaggingEnabled) {
        this.nativeVlanTaggingEnabled = nativeVlanTaggingEnabled;
    }

    public Collection<String> getPassiveMembers() {
        return passiveMembers;
    }

    public void setPassiveMembers(Collection<String> passiveMembers) {
        this.passiveMembers = passiveMembers;
    }

    public boolean isPortChannel() {
        return portChannel;
    }

    public void setPortChannel(boolean portChannel) {
        this.portChannel = portChannel;
    }

    public boolean isProtocolStatus() {
        return protocolStatus;
    }

    public void setProtocolStatus(boolean protocolStatus) {
        this.protocolStatus = protocolStatus;
    }

    public boolean isTrunk() {
        return trunk;
    }

    public void setTrunk(boolean trunk) {
        this.trunk = trunk;
    }

    public Collection<IdRange> getTrunkAllowedVlans() {
        return trunkAllowedVlans;
    }

    public void setTrunkAllowedVlans(Collection<IdRange> trunkAllowedVlans) {
        this.trunkAllowedVlans = trunkAllowedVlans;
    }

    public long getVlanId() {
        return vlanId;
    }

    public void setVlanId(long vlanId) {
        this.vlanId = vlanId;
    }

    public boolean isVlanInterface() {
        return vlanInterface;
    }

    public void setVlanInterface(boolean vlanInterface) {
        this.vlanInterface = vlanInterface;
    }

    /**
     * @return the active or the passive member interfaces of a port channel (null when none were
     *         given)
     */
    public Collection<String> getMembers(boolean active) {
        return active ? activeMembers : passiveMembers;
    }
}
