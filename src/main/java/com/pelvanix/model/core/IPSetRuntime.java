package com.pelvanix.model.core;

import com.pelvanix.model.core.system.ModelKey;
import java.util.Set;

/**
 * What a IP set runtime offers.
 */
public interface IPSetRuntime extends IEntity {
    Set<ModelKey> getComputeManagerMks();

    void setComputeManagerMks(Set<ModelKey> computeManagerMks);

    String getDescription();

    void setDescription(String description);

    String getFirewallInfo();

    void setFirewallInfo(String firewallInfo);

    Reference getGoFwRelationshipEntity();

    void setGoFwRelationshipEntity(Reference goFwRelationshipEntity);

    String getIndirectFirewallInfo();

    void setIndirectFirewallInfo(String indirectFirewallInfo);

    Set<Reference> getTranslatedMembers();

    void setTranslatedMembers(Set<Reference> translatedMembers);

    void setManager(Reference value);

    void setVendorId(String value);
}
