/*
 * Describes an endpoint group: References up to its application profile and bridge domain, a set
 * of References to associated vNICs, a set of endpoint strings, and identifying strings (name,
 * encap, objectGuid, vendorId). Collections start empty, and the setters install the caller's set
 * with no copy, so later changes to that set show through the getter.
 */
package com.pelvanix.model.cisco.core.aci;

import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACIEndPointGroupData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACIEndPointGroupData.config";
    private Reference applicationProfile;
    /**
     * A LinkedHashSet keeps vNICs in the order they were first added; re-adding one equal to an
     * existing entry leaves its position unchanged.
     */
    private Set<Reference> associatedVnics = new LinkedHashSet<>();
    private Reference bridgeDomain;
    private String encap;
    /**
     * A plain HashSet: the iteration order of endpoints is not stable, so output built from it
     * should not rely on order.
     */
    private Set<String> endpoints = new HashSet<>();
    private String name;
    private String objectGuid;
    private String vendorId;

    public Reference getApplicationProfile() {
        return applicationProfile;
    }

    public void setApplicationProfile(Reference applicationProfile) {
        this.applicationProfile = applicationProfile;
    }

    public Set<Reference> getAssociatedVnics() {
        return associatedVnics;
    }

    public void setAssociatedVnics(Set<Reference> associatedVnics) {
        this.associatedVnics = associatedVnics;
    }

    public Reference getBridgeDomain() {
        return bridgeDomain;
    }

    public void setBridgeDomain(Reference bridgeDomain) {
        this.bridgeDomain = bridgeDomain;
    }

    public String getEncap() {
        return encap;
    }

    public void setEncap(String encap) {
        this.encap = encap;
    }

    public Set<String> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(Set<String> endpoints) {
        this.endpoints = endpoints;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
