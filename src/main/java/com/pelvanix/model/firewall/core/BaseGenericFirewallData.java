package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The association and feature maps of the firewall manager objects other than the managers.
 */
public abstract class BaseGenericFirewallData extends BaseDataEntity implements GenericFirewallData {
    private Map<String, Set<Reference>> associations = new LinkedHashMap<>();
    private Map<String, Set<String>> features = new LinkedHashMap<>();

    @Override
    public Map<String, Set<Reference>> getAssociations() {
        return associations;
    }

    @Override
    public void setAssociations(Map<String, Set<Reference>> associations) {
        this.associations = associations;
    }

    @Override
    public Map<String, Set<String>> getFeatures() {
        return features;
    }

    @Override
    public void setFeatures(Map<String, Set<String>> features) {
        this.features = features;
    }

    /**
     * One class holds the firewall object data of every vendor's kind: the entity type is that of the kind
     * its model key names (e.g. a Check Point gateway's), the base entity type before it has one.
     */
    @Override
    public String getEntityType() {
        return getModelKey() == null ? super.getEntityType()
                : ModelObjectMapper.getEntityTypeForId(getModelKey().getObjectType());
    }
}
