package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vnic runtime as the programs store it in the config store.
 */
public class VnicRuntime extends BaseDataEntity {
    private Reference fwTransEntity;
    private Reference goTransEntity;
    private String uplinkTeamingPolicy;
    private Set<PnicAssociation> pnicAssociations = new HashSet<>();

    public Reference getFwTransEntity() {
        return fwTransEntity;
    }

    public void setFwTransEntity(Reference fwTransEntity) {
        this.fwTransEntity = fwTransEntity;
    }

    public Reference getGoTransEntity() {
        return goTransEntity;
    }

    public void setGoTransEntity(Reference goTransEntity) {
        this.goTransEntity = goTransEntity;
    }

    public Set<PnicAssociation> getPnicAssociations() {
        return pnicAssociations;
    }

    public void setPnicAssociations(Set<PnicAssociation> pnicAssociations) {
        this.pnicAssociations = pnicAssociations;
    }

    /** @return the guid of the grouping-object translation entity of a vnic */
    public static String getGOTransGuid(String vnicModelKey) {
        return "GOTranslation:" + vnicModelKey;
    }

    /** @return the guid of the firewall translation entity of a vnic */
    public static String getFWTransGuid(String vnicModelKey) {
        return "FWTranslation:" + vnicModelKey;
    }

    public void addPnicAssociation(PnicAssociation association) {
        getPnicAssociations().add(association);
    }

    /** @return the pnics associated with the vnic by associations of the given type */
    public Set<Reference> getAssociatedPnics(PnicAssociationType type) {
        Set<Reference> pnics = new HashSet<>();
        for (PnicAssociation association : pnicAssociations) {
            if (association.getType() == type) {
                pnics.addAll(association.getPnics());
            }
        }
        return pnics;
    }

    /** Drops the associations of the given type. */
    public void removePnicAssociation(PnicAssociationType type) {
        pnicAssociations.removeIf(association -> association.getType() == type);
    }

    public String getUplinkTeamingPolicy() {
        return uplinkTeamingPolicy;
    }

    public void setUplinkTeamingPolicy(String uplinkTeamingPolicy) {
        this.uplinkTeamingPolicy = uplinkTeamingPolicy;
    }
}
