package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: natted ip entity.
 */
public class NattedIpEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NattedIpEntity.config";

    private String ip;
    private NatRuleType type;
    private Set<Reference> vrfNatInfos = new LinkedHashSet<>();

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

    public Set<Reference> getVrfNatInfos() {
        return vrfNatInfos;
    }

    public void setVrfNatInfos(Set<Reference> vrfNatInfos) {
        this.vrfNatInfos = vrfNatInfos;
    }

    /**
     * @return true if the value was there
     */
    public boolean removeVrfNatInfo(ModelKey value) {
        return getVrfNatInfos().remove(value);
    }
}
