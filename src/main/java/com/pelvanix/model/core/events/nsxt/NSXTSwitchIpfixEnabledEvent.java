/*
 * Problem event made of three independent string lists: collector profile names, profile names and
 * proxy addresses. Nothing keeps the lists the same length or links an entry in one to an entry in
 * another.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.events.BaseProblem;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: NSXT switch ipfix enabled event.
 */
public class NSXTSwitchIpfixEnabledEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTSwitchIpfixEnabledEvent";

    /**
     * Each list starts empty, keeps order and allows repeats; each getter returns the live list.
     */
    private List<String> switchIpfixCollectorProfileNames = new ArrayList<>();
    private List<String> switchIpfixProfileNames = new ArrayList<>();
    /**
     * Entries are plain strings; nothing here parses or checks them as addresses.
     */
    private List<String> vrniProxyIps = new ArrayList<>();

    public List<String> getSwitchIpfixCollectorProfileNames() {
        return switchIpfixCollectorProfileNames;
    }

    public void setSwitchIpfixCollectorProfileNames(List<String> switchIpfixCollectorProfileNames) {
        this.switchIpfixCollectorProfileNames = switchIpfixCollectorProfileNames;
    }

    public List<String> getSwitchIpfixProfileNames() {
        return switchIpfixProfileNames;
    }

    public void setSwitchIpfixProfileNames(List<String> switchIpfixProfileNames) {
        this.switchIpfixProfileNames = switchIpfixProfileNames;
    }

    public List<String> getVrniProxyIps() {
        return vrniProxyIps;
    }

    public void setVrniProxyIps(List<String> vrniProxyIps) {
        this.vrniProxyIps = vrniProxyIps;
    }
}
