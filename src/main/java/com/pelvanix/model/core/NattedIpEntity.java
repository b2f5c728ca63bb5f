package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entity: natted ip entity: an address that NAT rules translate, with the NAT info of each VRF
 * (keyed by the VRF's model key) whose rules translate it.
 */
public class NattedIpEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NattedIpEntity.config";

    private String ip;
    private NatRuleType type;
    private Map<ModelKey, VrfNatInfo> vrfNatInfos = new LinkedHashMap<>();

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

    public Map<ModelKey, VrfNatInfo> getVrfNatInfos() {
        return vrfNatInfos;
    }

    public void setVrfNatInfos(Map<ModelKey, VrfNatInfo> vrfNatInfos) {
        this.vrfNatInfos = vrfNatInfos;
    }

    /** Adds or replaces the NAT info of the info's VRF. */
    public void addVrfNatInfo(VrfNatInfo value) {
        getVrfNatInfos().put(value.getVrf().getModelKey(), value);
    }

    /**
     * @return true if the VRF had NAT info
     */
    public boolean removeVrfNatInfo(ModelKey value) {
        return getVrfNatInfos().remove(value) != null;
    }
}
