/*
 * Holds one AWS network interface, extending NumberedNetworkInterface with AWS data. That data
 * covers references to its availability zone, VM, VPC and two translated entities, names and ids
 * as strings, an index, an operational status, an interface type and a delete-on-termination flag.
 * One helper builds an IpAddress from text and adds it through the inherited overload.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.NetworkInterfaceType;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AwsInterface extends NumberedNetworkInterface {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AwsInterface.config";
    /**
     * A Reference here, while AWSSubnet keeps its availability zone as a plain string.
     */
    private Reference availabilityZone;
    private String description;
    /**
     * Defaults to 0, which reads the same as an index never set.
     */
    private int ifIndex;
    private String interfaceName;
    private String nicId;
    private OperationalStatus operationalStatus;
    private Reference virtualMachine;
    private Reference vpc;
    /**
     * Reads false until setDeleteOnTermination(true) is called.
     */
    private boolean deleteOnTermination;
    private String lportAttachmentId;
    /**
     * This field, goTransEntity and description are also declared in AwsInterfaceRuntime. Each
     * class holds its own values, and nothing here keeps them in step.
     */
    private Reference fwTransEntity;
    private Reference goTransEntity;
    /**
     * Null until set.
     */
    private NetworkInterfaceType ifType;

    public Reference getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(Reference availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(int ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getNicId() {
        return nicId;
    }

    public void setNicId(String nicId) {
        this.nicId = nicId;
    }

    public OperationalStatus getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(OperationalStatus operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public Reference getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(Reference virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public Reference getVpc() {
        return vpc;
    }

    public void setVpc(Reference vpc) {
        this.vpc = vpc;
    }

    public boolean isDeleteOnTermination() {
        return deleteOnTermination;
    }

    public void setDeleteOnTermination(boolean deleteOnTermination) {
        this.deleteOnTermination = deleteOnTermination;
    }

    public String getLportAttachmentId() {
        return lportAttachmentId;
    }

    public void setLportAttachmentId(String lportAttachmentId) {
        this.lportAttachmentId = lportAttachmentId;
    }

    public void addIpAddress(String ipAddress, int prefixLength) {
        addIpAddress(IpAddress.create(ipAddress, prefixLength));
    }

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

    public NetworkInterfaceType getIfType() {
        return ifType;
    }

    public void setIfType(NetworkInterfaceType ifType) {
        this.ifType = ifType;
    }
}
