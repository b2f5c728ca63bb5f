package com.pelvanix.datacontracts;

import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.GLBMethod;
import com.pelvanix.model.genericlb.core.GLBVSType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The UI form of "LBVirtual Server Entity".
 * It carries the model key and name, which the converters map by name from the model object, the
 * virtual server's addresses, port and kind, the pool's balancing method, and per pool member
 * (by name) the member's fields for display.
 */
public class LBVirtualServerEntityUI extends PelvanixBaseUiObject {

    private IpAddressUI destIP;
    private IpAddressUI sourceIP;
    private Integer servicePort;
    private GLBVSType lbType;
    private GLBDeviceType lbDeviceType;
    private GLBMethod loadBalancedAlgo;
    private final Map<String, Map<String, String>> targetInfo = new LinkedHashMap<>();

    public IpAddressUI getDestIP() {
        return destIP;
    }

    public void setDestIP(IpAddressUI destIP) {
        this.destIP = destIP;
    }

    public IpAddressUI getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(IpAddressUI sourceIP) {
        this.sourceIP = sourceIP;
    }

    public Integer getServicePort() {
        return servicePort;
    }

    public void setServicePort(Integer servicePort) {
        this.servicePort = servicePort;
    }

    public GLBVSType getLbType() {
        return lbType;
    }

    public void setLbType(GLBVSType lbType) {
        this.lbType = lbType;
    }

    public GLBDeviceType getLbDeviceType() {
        return lbDeviceType;
    }

    public void setLbDeviceType(GLBDeviceType lbDeviceType) {
        this.lbDeviceType = lbDeviceType;
    }

    public GLBMethod getLoadBalancedAlgo() {
        return loadBalancedAlgo;
    }

    public void setLoadBalancedAlgo(GLBMethod loadBalancedAlgo) {
        this.loadBalancedAlgo = loadBalancedAlgo;
    }

    /** @return the pool members' fields (name, modelKey, pm_port, pm_state, ep_type, ep_mk, ep_name) by member name */
    public Map<String, Map<String, String>> getTargetInfo() {
        return targetInfo;
    }

    /** Adds the fields of a pool member; a member added again under the same name replaces the first. */
    public void addTargetInfo(String memberName, Map<String, String> fields) {
        targetInfo.put(memberName, fields);
    }
}
