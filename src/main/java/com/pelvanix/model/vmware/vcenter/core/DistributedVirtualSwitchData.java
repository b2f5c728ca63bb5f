/*
 * Holds a distributed switch's stored state. This covers IPFIX collector settings, flow timeouts,
 * sampling rate, backing type, vendor, version and uuid, plus references to its portgroups, uplink
 * and VTEP portgroups, hosts and LAG ports. Portgroups are kept in a List that addDvpg keeps free
 * of repeats. Uplink and VTEP portgroups, hosts and LAG ports start as HashSets, which drop
 * repeats by Reference equality. The Integer settings stay null until set.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical distributed virtual switch data as the programs store it in the config store.
 */
public class DistributedVirtualSwitchData extends BaseDataEntity {
    /**
     * activeFlowTimeout, idleFlowTimeout, collectorPort and samplingRate are Integers. Each is
     * null until set, and unboxing one to int then throws NullPointerException.
     */
    private Integer activeFlowTimeout;
    private String collectorIPAddress;
    private Integer collectorPort;
    /**
     * A List, so portgroups keep the order they were added in. Only addDvpg guards against
     * repeats; setDvpgs, or adding through the list getDvpgs returns, can still put a Reference in
     * twice.
     */
    private List<Reference> dvpgs = new ArrayList<>();
    /** VDS unless the switch is known to be N1K backed. */
    private DvsBackingType dvsBackingType = DvsBackingType.VDS;
    /**
     * hosts, lagPorts, uplinkDvpgs and vtepDvpgs start as HashSets. A Reference equal to one
     * already present is kept once, and iteration does not follow insertion order.
     */
    private Set<Reference> hosts = new HashSet<>();
    private Integer idleFlowTimeout;
    /**
     * Primitive, so it starts false and an unset value reads the same as false.
     */
    private boolean internalFlowsOnly;
    private IpfixState ipfixState;
    private Set<Reference> lagPorts = new HashSet<>();
    private NetopaOpaqueConfig netopaOpaqueConfig;
    private Integer samplingRate;
    private String switchIpAddress;
    private Set<Reference> uplinkDvpgs = new HashSet<>();
    /**
     * uuid, vendor and version are free strings that stay null until set; no format is checked
     * here.
     */
    private String uuid;
    private String vendor;
    private String version;
    private Set<Reference> vtepDvpgs = new HashSet<>();

    public Integer getActiveFlowTimeout() {
        return activeFlowTimeout;
    }

    public void setActiveFlowTimeout(Integer activeFlowTimeout) {
        this.activeFlowTimeout = activeFlowTimeout;
    }

    public String getCollectorIPAddress() {
        return collectorIPAddress;
    }

    public void setCollectorIPAddress(String collectorIPAddress) {
        this.collectorIPAddress = collectorIPAddress;
    }

    public Integer getCollectorPort() {
        return collectorPort;
    }

    public void setCollectorPort(Integer collectorPort) {
        this.collectorPort = collectorPort;
    }

    public List<Reference> getDvpgs() {
        return dvpgs;
    }

    public void setDvpgs(List<Reference> dvpgs) {
        this.dvpgs = dvpgs;
    }

    public DvsBackingType getDvsBackingType() {
        return dvsBackingType;
    }

    public void setDvsBackingType(DvsBackingType dvsBackingType) {
        this.dvsBackingType = dvsBackingType;
    }

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public Integer getIdleFlowTimeout() {
        return idleFlowTimeout;
    }

    public void setIdleFlowTimeout(Integer idleFlowTimeout) {
        this.idleFlowTimeout = idleFlowTimeout;
    }

    public boolean isInternalFlowsOnly() {
        return internalFlowsOnly;
    }

    public void setInternalFlowsOnly(boolean internalFlowsOnly) {
        this.internalFlowsOnly = internalFlowsOnly;
    }

    public IpfixState getIpfixState() {
        return ipfixState;
    }

    public void setIpfixState(IpfixState ipfixState) {
        this.ipfixState = ipfixState;
    }

    public Set<Reference> getLagPorts() {
        return lagPorts;
    }

    public void setLagPorts(Set<Reference> lagPorts) {
        this.lagPorts = lagPorts;
    }

    public NetopaOpaqueConfig getNetopaOpaqueConfig() {
        return netopaOpaqueConfig;
    }

    public void setNetopaOpaqueConfig(NetopaOpaqueConfig netopaOpaqueConfig) {
        this.netopaOpaqueConfig = netopaOpaqueConfig;
    }

    public Integer getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(Integer samplingRate) {
        this.samplingRate = samplingRate;
    }

    public String getSwitchIpAddress() {
        return switchIpAddress;
    }

    public void setSwitchIpAddress(String switchIpAddress) {
        this.switchIpAddress = switchIpAddress;
    }

    public Set<Reference> getUplinkDvpgs() {
        return uplinkDvpgs;
    }

    public void setUplinkDvpgs(Set<Reference> uplinkDvpgs) {
        this.uplinkDvpgs = uplinkDvpgs;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Set<Reference> getVtepDvpgs() {
        return vtepDvpgs;
    }

    public void setVtepDvpgs(Set<Reference> vtepDvpgs) {
        this.vtepDvpgs = vtepDvpgs;
    }

    public void addDvpg(Reference value) {
        // Checks contains before adding, so adding A, B, A leaves [A, B]. Because contains scans
        // the whole list, adding n portgroups this way costs on the order of n squared
        // comparisons.
        if (!getDvpgs().contains(value)) {
            getDvpgs().add(value);
        }
    }

    public void addUplinkDvpg(Reference value) {
        // Needs no contains check, because the default HashSet drops a repeat by itself. If
        // setUplinkDvpgs put in null, this throws NullPointerException; addVtepDvpg behaves the
        // same for vtepDvpgs.
        getUplinkDvpgs().add(value);
    }

    public void addVtepDvpg(Reference value) {
        getVtepDvpgs().add(value);
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
