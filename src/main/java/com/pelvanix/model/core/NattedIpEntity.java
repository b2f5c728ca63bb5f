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

    /** @return the nat info of the given vrf, null when the IP is not natted on it */
    public VrfNatInfo getVrfNatInfo(ModelKey vrf) {
        return getVrfNatInfos().get(vrf);
    }

    /** Sets the nat info of its vrf, in place of an earlier one. */
    public void addVrfNatInfo(VrfNatInfo vrfNatInfo) {
        getVrfNatInfos().put(vrfNatInfo.getVrf().getModelKey(), vrfNatInfo);
    }

    /**
     * @return true if the vrf had a nat info
     */
    public boolean removeVrfNatInfo(ModelKey vrf) {
        return getVrfNatInfos().remove(vrf) != null;
    }
}
