package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AwsInterface extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AwsInterface.config";
    private Reference availabilityZone;
    private boolean connected;
    private String description;
    private String iPv4Address;
    private int ifIndex;
    private String interfaceName;
    private List<IpAddress> ipAddresses = new ArrayList<>();
    private Reference layer2Network;
    private String nicId;
    private OperationalStatus operationalStatus;
    private String physicalAddress;
    private Reference virtualMachine;
    private Reference vpc;
    private boolean deleteOnTermination;
    private String lportAttachmentId;

    public Reference getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(Reference availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(String iPv4Address) {
        this.iPv4Address = iPv4Address;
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

    public List<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Reference getLayer2Network() {
        return layer2Network;
    }

    public void setLayer2Network(Reference layer2Network) {
        this.layer2Network = layer2Network;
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

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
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

    public void addIpAddress(IpAddress value) {
        if (ipAddresses == null) {
            ipAddresses = new ArrayList<>();
        }
        ipAddresses.add(value);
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
}
