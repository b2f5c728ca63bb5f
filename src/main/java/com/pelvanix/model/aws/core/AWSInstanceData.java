/*
 * Extends virtual machine data with references to an instance's availability zone and VPC, strings
 * for its instance type, OS name and region, and a helper that adds one network interface to the
 * inherited vnic collection.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSInstanceData extends VirtualMachineData {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSInstanceData.config";
    private Reference availabilityZone;
    private String instanceType;
    private String osFullName;
    /**
     * The region is kept as a plain string, while the zone is a reference to a stored zone object.
     */
    private String region;
    private Reference vpc;

    public Reference getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(Reference availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }

    /** Adds a network interface of the instance to its vnics, unless it is there already. */
    public void addVnic(Reference vnic) {
        // When no vnic collection exists yet, an empty LinkedHashSet is set first so the add below
        // has somewhere to go.
        if (getVnics() == null) {
            setVnics(new java.util.LinkedHashSet<>());
        }
        getVnics().add(vnic);
    }
}
