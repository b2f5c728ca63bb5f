package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.PortRange;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A firewall service: a protocol with its source and target ports, each kept as single ports and
 * port ranges ("1000-2000"). The port and protocol type sets are never null.
 */
public class GenericFirewallServiceData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallServiceData.config";
    private String creator;
    private Set<PortRange> portRange = new LinkedHashSet<>();
    private Set<Integer> portSet = new LinkedHashSet<>();
    private String protocol;
    private Set<String> protocolType = new LinkedHashSet<>();
    private Set<PortRange> srcPortRange = new LinkedHashSet<>();
    private Set<Integer> srcPortSet = new LinkedHashSet<>();
    private Set<String> srcProtocolType = new LinkedHashSet<>();
    private String type;
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Set<PortRange> getPortRange() {
        return portRange;
    }

    public void setPortRange(Set<PortRange> portRange) {
        this.portRange = portRange;
    }

    public Set<Integer> getPortSet() {
        return portSet;
    }

    public void setPortSet(Set<Integer> portSet) {
        this.portSet = portSet;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Set<String> getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(Set<String> protocolType) {
        this.protocolType = protocolType;
    }

    public Set<PortRange> getSrcPortRange() {
        return srcPortRange;
    }

    public void setSrcPortRange(Set<PortRange> srcPortRange) {
        this.srcPortRange = srcPortRange;
    }

    public Set<Integer> getSrcPortSet() {
        return srcPortSet;
    }

    public void setSrcPortSet(Set<Integer> srcPortSet) {
        this.srcPortSet = srcPortSet;
    }

    public Set<String> getSrcProtocolType() {
        return srcProtocolType;
    }

    public void setSrcProtocolType(Set<String> srcProtocolType) {
        this.srcProtocolType = srcProtocolType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        creator = null;
        portRange = new LinkedHashSet<>();
        portSet = new LinkedHashSet<>();
        protocol = null;
        protocolType = new LinkedHashSet<>();
        srcPortRange = new LinkedHashSet<>();
        srcPortSet = new LinkedHashSet<>();
        srcProtocolType = new LinkedHashSet<>();
        type = null;
        vendor = null;
    }

    /**
     * Sets the source ports from a comma-separated port list, e.g. "80, 1000-2000"; a null or
     * empty list (any port) gives none.
     */
    public void splitAndSetSrcPortData(String ports) {
        Set<Integer> set = new LinkedHashSet<>();
        Set<PortRange> ranges = new LinkedHashSet<>();
        splitPorts(ports, set, ranges);
        setSrcPortSet(set);
        setSrcPortRange(ranges);
    }

    /**
     * Sets the target ports from a comma-separated port list, e.g. "80, 1000-2000"; a null or
     * empty list (any port) gives none.
     */
    public void splitAndSetTargetPortData(String ports) {
        Set<Integer> set = new LinkedHashSet<>();
        Set<PortRange> ranges = new LinkedHashSet<>();
        splitPorts(ports, set, ranges);
        setPortSet(set);
        setPortRange(ranges);
    }

    /** A range whose ends are equal is kept as a single port; "any" or "*" stands for any port. */
    private static void splitPorts(String ports, Set<Integer> set, Set<PortRange> ranges) {
        if (ports == null) {
            return;
        }
        for (String port : ports.split(",")) {
            String p = port.trim();
            if (p.isEmpty() || "any".equalsIgnoreCase(p) || "*".equals(p)) {
                continue;
            }
            int dash = p.indexOf('-');
            if (dash > 0) {
                int start = Integer.parseInt(p.substring(0, dash).trim());
                int end = Integer.parseInt(p.substring(dash + 1).trim());
                if (start == end) {
                    set.add(start);
                } else {
                    ranges.add(new PortRange(start, end));
                }
            } else {
                set.add(Integer.parseInt(p));
            }
        }
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;
}
