package com.pelvanix.datacontracts.appexport.hcx;

import com.pelvanix.model.core.Reference;

/**
 * One HCX endpoint of a site pairing: the HCX data source id, its site endpoint id and the
 * vCenter behind it (reference and instance UUID).
 */
public class HcxDef {

    private String dpId;
    private String endpointId;
    private Reference vcRef;
    private String vcInstanceUuid;

    public HcxDef() {
    }

    public HcxDef(String dpId, String endpointId, Reference vcRef, String vcInstanceUuid) {
        this.dpId = dpId;
        this.endpointId = endpointId;
        this.vcRef = vcRef;
        this.vcInstanceUuid = vcInstanceUuid;
    }

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public Reference getVcRef() {
        return vcRef;
    }

    public void setVcRef(Reference vcRef) {
        this.vcRef = vcRef;
    }

    public String getVcInstanceUuid() {
        return vcInstanceUuid;
    }

    public void setVcInstanceUuid(String vcInstanceUuid) {
        this.vcInstanceUuid = vcInstanceUuid;
    }

}
