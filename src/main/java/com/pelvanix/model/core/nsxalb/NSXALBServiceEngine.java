/*
 * Data entity for one NSXALB service engine: its state, operational status and container type,
 * model and vendor strings, references to its cloud, SE group, tenant and VM, and a list of
 * SEVnicStateInfo entries. Links to other entities are held as references, not as the objects
 * themselves.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBServiceEngineState;
import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.model.vmware.nsxalb.NSXALBSEContainerType;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: NSXALB service engine.
 */
public class NSXALBServiceEngine extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBServiceEngine.config";
    /**
     * Three separate enums: state and operationStatus are set independently, so one may change
     * while the other does not, and all three are null until set.
     */
    private NSXALBServiceEngineState state;
    private NSXALBOperationalStatus operationStatus;
    private NSXALBSEContainerType containerType;

    private Reference cloudRef;
    private String model;
    /**
     * Held as a Reference, so reading the group's settings needs a lookup outside this class.
     */
    private Reference seGroupRef;
    private Reference tenantRef;
    private String vendor;
    private Reference vmRef;
    /**
     * An ordered list that starts empty and may hold the same entry twice; the setter stores the
     * caller's list itself, so passing null makes getVnicList return null.
     */
    private List<SEVnicStateInfo> vnicList = new ArrayList<>();

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getSeGroupRef() {
        return seGroupRef;
    }

    public void setSeGroupRef(Reference seGroupRef) {
        this.seGroupRef = seGroupRef;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Reference getVmRef() {
        return vmRef;
    }

    public void setVmRef(Reference vmRef) {
        this.vmRef = vmRef;
    }

    public List<SEVnicStateInfo> getVnicList() {
        return vnicList;
    }

    public void setVnicList(List<SEVnicStateInfo> vnicList) {
        this.vnicList = vnicList;
    }

    public NSXALBSEContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(NSXALBSEContainerType containerType) {
        this.containerType = containerType;
    }

    public NSXALBOperationalStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(NSXALBOperationalStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public NSXALBServiceEngineState getState() {
        return state;
    }

    public void setState(NSXALBServiceEngineState state) {
        this.state = state;
    }
}
