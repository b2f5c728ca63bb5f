/*
 * Pairs a resource, held as a Member, with the status of each fabric feature on it;
 * ResourceFabricStatusEntity carries a list of these as its payload.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX resource fabric status object as the collector sends it, read from JSON.
 */
public class ResourceFabricStatus {
    /**
     * A stored flag, not computed: setting nwFabricFeatureStatus does not change it, so it can
     * read false next to an empty list or true next to a full one.
     */
    private boolean empty;
    private List<NwFabricFeatureStatus> nwFabricFeatureStatus = new ArrayList<>();
    private Member resource;

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public List<NwFabricFeatureStatus> getNwFabricFeatureStatus() {
        return nwFabricFeatureStatus;
    }

    public void setNwFabricFeatureStatus(List<NwFabricFeatureStatus> nwFabricFeatureStatus) {
        this.nwFabricFeatureStatus = nwFabricFeatureStatus;
    }

    public Member getResource() {
        return resource;
    }

    public void setResource(Member resource) {
        this.resource = resource;
    }
}
