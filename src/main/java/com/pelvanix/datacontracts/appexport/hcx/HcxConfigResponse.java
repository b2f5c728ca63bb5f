/*
 * Collects what an HCX migration of an application needs: entity definitions set in one piece, and
 * site pairings that can be added one at a time.
 */
package com.pelvanix.datacontracts.appexport.hcx;

import java.util.ArrayList;
import java.util.List;

/**
 * The HCX configuration to migrate an application: its entities and the site pairings to use.
 */
public class HcxConfigResponse {

    private List<EntityDef> entityDefs;
    /**
     * Starts as an empty list so addHcxSitePairing works at once; after setHcxSitePairings, it
     * appends to the list passed in.
     */
    private List<HcxSitePairing> hcxSitePairings = new ArrayList<>();

    public List<EntityDef> getEntityDefs() {
        return entityDefs;
    }

    public void setEntityDefs(List<EntityDef> entityDefs) {
        this.entityDefs = entityDefs;
    }

    public List<HcxSitePairing> getHcxSitePairings() {
        return hcxSitePairings;
    }

    public void setHcxSitePairings(List<HcxSitePairing> hcxSitePairings) {
        this.hcxSitePairings = hcxSitePairings;
    }

    public void addHcxSitePairing(HcxSitePairing hcxSitePairing) {
        hcxSitePairings.add(hcxSitePairing);
    }
}
