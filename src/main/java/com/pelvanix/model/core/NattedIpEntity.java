package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entity: natted ip entity.
 */
public class NattedIpEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NattedIpEntity.config";

    private String ip;
    private NatRuleType type;
    /** The NAT info of each VRF the IP is natted in, by the VRF's model key string. */
    private Map<String, VrfNatInfo> vrfNatInfos = new LinkedHashMap<>();

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public NatRuleType getType() {
        return type;
    }

    public void setType(NatRuleType type) {
        this.type = type;
    }

    public Map<String, VrfNatInfo> getVrfNatInfos() {
        return vrfNatInfos;
    }

    public void setVrfNatInfos(Map<String, VrfNatInfo> vrfNatInfos) {
        this.vrfNatInfos = vrfNatInfos;
    }

    /**
     * @return true if the value was there
     */
    public boolean removeVrfNatInfo(ModelKey value) {
        return getVrfNatInfos().remove(value.getKey()) != null;
    }

    /** Adds or replaces the NAT info of its VRF. */
    public void addVrfNatInfo(VrfNatInfo value) {
        getVrfNatInfos().put(value.getVrf().getModelKey().getKey(), value);
    }

    /** @return the NAT info of the VRF, or null when the IP is not natted there */
    public VrfNatInfo getVrfNatInfo(ModelKey vrf) {
        return getVrfNatInfos().get(vrf.getKey());
    }
}
