package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import java.util.Map;
import java.util.Set;

/**
 * What every object a firewall manager (Check Point, Fortinet, ...) reports carries: the vendor's
 * feature flags by key, and the objects each association key ties it to (its domain manager,
 * ADOM, virtual system, ...). Managers are BaseManagers too, so this is an interface.
 */
public interface GenericFirewallData extends IEntity {
    Map<String, Set<Reference>> getAssociations();

    void setAssociations(Map<String, Set<Reference>> associations);

    Map<String, Set<String>> getFeatures();

    void setFeatures(Map<String, Set<String>> features);
}
