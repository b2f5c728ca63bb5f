/*
 * Holds a network service's definition: protocol, layer, scope type, an app id guid, and target
 * and source ports, each split into single ports and port ranges. Both split methods parse
 * comma-separated port text through one shared parser into fresh sets, and only then replace the
 * two matching fields, so a parse failure leaves the old ports in place. The scope type is kept as
 * a string, with an overload that takes the enum.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: service.
 */
public class Service extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Service.config";
    private String layer;
    private String appIdGuid;

    /**
     * These ranges plus the single ports in portSet make up the target ports; neither setter
     * touches the other field.
     */
    private Set<PortRange> portRange = new LinkedHashSet<>();
    private Set<Integer> portSet = new LinkedHashSet<>();
    private String protocol;
    private String scopeType;
    private Set<PortRange> srcPortRange = new LinkedHashSet<>();
    private Set<Integer> srcPortSet = new LinkedHashSet<>();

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

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    /**
     * Stores the enum's name, the same text ScopeType.getValue gives; a null enum stores null. A
     * bare null literal matches both overloads and does not compile, so it needs a cast.
     */
    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType == null ? null : scopeType.name();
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

    public String getAppIdGuid() {
        return appIdGuid;
    }

    public void setAppIdGuid(String appIdGuid) {
        this.appIdGuid = appIdGuid;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    /**
     * Sets the target ports from a comma-separated port list, e.g. "80, 1000-2000": single ports
     * go to the port set, ranges to the port ranges; a null or empty list, or "any", gives none.
     */
    public void splitAndSetTargetPortData(String ports) {
        Set<Integer> set = new LinkedHashSet<>();
        Set<PortRange> ranges = new LinkedHashSet<>();
        splitPorts(ports, set, ranges);
        setPortSet(set);
        setPortRange(ranges);
    }

    /** Sets the source ports from a comma-separated port list, as {@link #splitAndSetTargetPortData}. */
    public void splitAndSetSrcPortData(String ports) {
        Set<Integer> set = new LinkedHashSet<>();
        Set<PortRange> ranges = new LinkedHashSet<>();
        splitPorts(ports, set, ranges);
        setSrcPortSet(set);
        setSrcPortRange(ranges);
    }

    private static void splitPorts(String ports, Set<Integer> set, Set<PortRange> ranges) {
        if (ports == null) {
            return;
        }
        // Example "80, any, ,1000-2000": each piece is trimmed, "any" in any letter case and blank
        // pieces are skipped, leaving port 80 in the set and one range.
        for (String port : ports.split(",")) {
            String p = port.trim();
            if (p.isEmpty() || "any".equalsIgnoreCase(p)) {
                continue;
            }
            int dash = p.indexOf('-');
            // Only a dash after the first character marks a range; text such as "-5" gives dash 0
            // and goes to parseInt as a single number. Non-numeric text makes parseInt throw
            // NumberFormatException, so the caller never stores its sets.
            if (dash > 0) {
                int start = Integer.parseInt(p.substring(0, dash).trim());
                int end = Integer.parseInt(p.substring(dash + 1).trim());
                // Equal ends fold into a single port: "443-443" adds 443 to the set, while
                // "1000-2000" adds PortRange(1000, 2000).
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
}
