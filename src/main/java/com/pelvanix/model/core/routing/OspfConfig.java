package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A ospf config, as part of the model.
 */
public class OspfConfig {
    private Set<OspfArea> ospfAreas = new LinkedHashSet<>();
    private Set<OspfInterface> ospfInterfaces = new LinkedHashSet<>();
    private Set<Reference> ospfNeighbours = new LinkedHashSet<>();

    public Set<OspfArea> getOspfAreas() {
        return ospfAreas;
    }

    public void setOspfAreas(Set<OspfArea> ospfAreas) {
        this.ospfAreas = ospfAreas;
    }

    public Set<OspfInterface> getOspfInterfaces() {
        return ospfInterfaces;
    }

    public void setOspfInterfaces(Set<OspfInterface> ospfInterfaces) {
        this.ospfInterfaces = ospfInterfaces;
    }

    public Set<Reference> getOspfNeighbours() {
        return ospfNeighbours;
    }

    public void setOspfNeighbours(Set<Reference> ospfNeighbours) {
        this.ospfNeighbours = ospfNeighbours;
    }
}
