/*
 * Holds an IPFIX export setup: an on/off flag, a state string, a context id, a flow timeout and an
 * observation domain id as text, and a list of collector endpoints, each an IP and a port. All
 * fields are stored and returned as given.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX ipfix configuration object as the collector sends it, read from JSON.
 */
public class IpfixConfiguration {
    /**
     * Starts empty rather than null; the getter returns this list itself, so edits made through it
     * change this object.
     */
    private List<Collector> collector = new ArrayList<>();
    private String contextId;
    /**
     * Text, not a number; a caller that needs a duration must parse it and handle bad input.
     */
    private String flowTimeout;
    /**
     * The enabled flag and ipfixState are separate fields; nothing here keeps them consistent.
     */
    private boolean ipfixEnabled;
    private String ipfixState;
    private String observationDomainId;

    public List<Collector> getCollector() {
        return collector;
    }

    public void setCollector(List<Collector> collector) {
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

    public boolean isIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public String getIpfixState() {
        return ipfixState;
    }

    public void setIpfixState(String ipfixState) {
        this.ipfixState = ipfixState;
    }

    public String getObservationDomainId() {
        return observationDomainId;
    }

    public void setObservationDomainId(String observationDomainId) {
        this.observationDomainId = observationDomainId;
    }

    /**
     * The NSX collector object as the collector sends it, read from JSON.
     */
    public static class Collector {
        private String ip;
        /**
         * Boxed, so it is null when no port was given; it is not checked against the 0 to 65535
         * port range.
         */
        private Integer port;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public Integer getPort() {
            return port;
        }

        public void setPort(Integer port) {
            this.port = port;
        }
    }
}
