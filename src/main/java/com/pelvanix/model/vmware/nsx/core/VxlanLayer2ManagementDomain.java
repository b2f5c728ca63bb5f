/*
 * Holds the layer-2 management domain of one VXLAN: its controller, transport zone, layer-2
 * network, segment id and scope type, plus per-host controller references, the VDS contexts with
 * backing and the VTEP records. getLayer2ManagementDomainGuid derives the domain's guid from the
 * VXLAN id and manager id. addHostControllerInMap and removeHostControllerFromMap edit the
 * host-to-controller map in place. The collections start empty, so these edits work on a fresh
 * object.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.vmware.VMwareModelUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The canonical vxlan layer2 management domain as the programs store it in the config store.
 */
public class VxlanLayer2ManagementDomain extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VxlanLayer2ManagementDomain.config";
    private Reference controller;
    /**
     * Keyed by host id, so putting the same host again replaces its controller; nothing here keeps
     * this map in step with the hostControllers list.
     */
    private Map<String, Reference> hostControllerMap = new HashMap<>();
    private List<Reference> hostControllers = new ArrayList<>();
    private Reference layer2Network;
    private ScopeType scopeType;
    private Integer segmentId;
    private Reference transportZone;
    private Set<VDSContextWithBacking> vdsContextWithBacking = new HashSet<>();
    /**
     * A HashSet, so whether two records count as duplicates depends on the equals and hashCode
     * that VtepRecord inherits, since it declares neither.
     */
    private Set<VtepRecord> vtepRecords = new HashSet<>();

    public Reference getController() {
        return controller;
    }

    public void setController(Reference controller) {
        this.controller = controller;
    }

    public Map<String, Reference> getHostControllerMap() {
        return hostControllerMap;
    }

    public void setHostControllerMap(Map<String, Reference> hostControllerMap) {
        this.hostControllerMap = hostControllerMap;
    }

    public List<Reference> getHostControllers() {
        return hostControllers;
    }

    public void setHostControllers(List<Reference> hostControllers) {
        this.hostControllers = hostControllers;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public Integer getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(Integer segmentId) {
        this.segmentId = segmentId;
    }

    public Reference getTransportZone() {
        return transportZone;
    }

    public void setTransportZone(Reference transportZone) {
        this.transportZone = transportZone;
    }

    public Set<VDSContextWithBacking> getVdsContextWithBacking() {
        return vdsContextWithBacking;
    }

    public void setVdsContextWithBacking(Set<VDSContextWithBacking> vdsContextWithBacking) {
        this.vdsContextWithBacking = vdsContextWithBacking;
    }

    public Set<VtepRecord> getVtepRecords() {
        return vtepRecords;
    }

    public void setVtepRecords(Set<VtepRecord> vtepRecords) {
        this.vtepRecords = vtepRecords;
    }

    /** @return the guid of the layer-2 management domain of a VXLAN at a manager */
    public static String getLayer2ManagementDomainGuid(String vxlanId, String managerId) {
        // Prefixes the VXLAN id with "vxlan-" before handing it to VMwareModelUtils.getObjectGuid
        // with the manager id; for example, VXLAN 5001 asks for the guid of "vxlan-5001" at that
        // manager.
        return VMwareModelUtils.getObjectGuid("vxlan-" + vxlanId, managerId);
    }

    /** Records the controller a host uses for this VXLAN. */
    public void addHostControllerInMap(String hostId, Reference controller) {
        // Writes to the current map field, so it throws NullPointerException after
        // setHostControllerMap(null).
        hostControllerMap.put(hostId, controller);
    }

    /** Forgets the controller a host used for this VXLAN. */
    public void removeHostControllerFromMap(String hostId) {
        // Removing a host that has no entry leaves the map unchanged.
        hostControllerMap.remove(hostId);
    }
}
