/*
 * Holds an IPFIX export setup: its collectors, context id, flow timeout, observation domain id and
 * state. Every value except the collector set is kept as a string. The state can be set either as
 * text or from an IpfixState, which is stored by its constant name.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical ipfix configuration as the programs store it in the config store.
 */
public class IpfixConfiguration extends BaseDataEntity {
    /**
     * Starts empty; each collector carries its own address and port.
     */
    private Set<IpfixCollector> collector = new HashSet<>();
    private String contextId;
    private String flowTimeout;
    /**
     * Kept as a String, so any state text is accepted; the IpfixState overload writes "DISABLED"
     * or "ENABLED" here.
     */
    private String ipfixState;
    private String observationDomainId;

    public Set<IpfixCollector> getCollector() {
        return collector;
    }

    public void setCollector(Set<IpfixCollector> collector) {
        this.collector = collector;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getFlowTimeout() {
        return flowTimeout;
    }

    public void setFlowTimeout(String flowTimeout) {
        this.flowTimeout = flowTimeout;
    }

    public String getIpfixState() {
        return ipfixState;
    }

    public void setIpfixState(String ipfixState) {
        this.ipfixState = ipfixState;
    }

    /**
     * Stores the constant's name, e.g. IpfixState.ENABLED becomes "ENABLED"; a null argument
     * clears the state instead of failing. A bare null literal is ambiguous between the two
     * overloads and needs a cast.
     */
    public void setIpfixState(IpfixState ipfixState) {
        this.ipfixState = ipfixState == null ? null : ipfixState.name();
    }

    public String getObservationDomainId() {
        return observationDomainId;
    }

    public void setObservationDomainId(String observationDomainId) {
        this.observationDomainId = observationDomainId;
    }
}
