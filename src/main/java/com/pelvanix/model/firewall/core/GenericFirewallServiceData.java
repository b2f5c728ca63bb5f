package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * A firewall service: a protocol with its source and target ports; each port entry is a
 * port ("443") or a range ("1000-2000").
 */
public class GenericFirewallServiceData extends BaseGenericFirewallData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallServiceData.config";
    private String creator;
    private String portRange;
    private String portSet;
    private String protocol;
    private String protocolType;
    private List<String> sourcePorts = new ArrayList<>();
    private String srcPortRange;
    private String srcPortSet;
    private String srcProtocolType;
    private List<String> targetPorts = new ArrayList<>();
    private String type;
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPortRange() {
        return portRange;
    }

    public void setPortRange(String portRange) {
        this.portRange = portRange;
    }

    public String getPortSet() {
        return portSet;
    }

    public void setPortSet(String portSet) {
        this.portSet = portSet;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public List<String> getSourcePorts() {
        return sourcePorts;
    }

    public void setSourcePorts(List<String> sourcePorts) {
        this.sourcePorts = sourcePorts;
    }

    public String getSrcPortRange() {
        return srcPortRange;
    }

    public void setSrcPortRange(String srcPortRange) {
        this.srcPortRange = srcPortRange;
    }

    public String getSrcPortSet() {
        return srcPortSet;
    }

    public void setSrcPortSet(String srcPortSet) {
        this.srcPortSet = srcPortSet;
    }

    public String getSrcProtocolType() {
        return srcProtocolType;
    }

    public void setSrcProtocolType(String srcProtocolType) {
        this.srcProtocolType = srcProtocolType;
    }

    public List<String> getTargetPorts() {
        return targetPorts;
    }

    public void setTargetPorts(List<String> targetPorts) {
        this.targetPorts = targetPorts;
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
        portRange = null;
        portSet = null;
        protocol = null;
        protocolType = null;
        sourcePorts = new ArrayList<>();
        srcPortRange = null;
        srcPortSet = null;
        srcProtocolType = null;
        targetPorts = new ArrayList<>();
        type = null;
        vendor = null;
    }

    /**
     * Sets the source ports from a comma-separated port list, e.g. "80, 1000-2000"; a null or
     * empty list (any port) gives none.
     */
    public void splitAndSetSrcPortData(String ports) {
        setSourcePorts(splitPorts(ports));
    }

    /**
     * Sets the target ports from a comma-separated port list, e.g. "80, 1000-2000"; a null or
     * empty list (any port) gives none.
     */
    public void splitAndSetTargetPortData(String ports) {
        setTargetPorts(splitPorts(ports));
    }

    private static List<String> splitPorts(String ports) {
        List<String> result = new ArrayList<>();
        if (ports == null) {
            return result;
        }
        for (String port : ports.split(",")) {
            String p = port.trim().replaceAll("\\s*-\\s*", "-");
            if (!p.isEmpty() && !"any".equalsIgnoreCase(p)) {
                result.add(p);
            }
        }
        return result;
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;
}
