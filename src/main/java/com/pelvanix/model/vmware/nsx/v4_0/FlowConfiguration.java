/*
 * Holds one flow-collection setting: whether flows are collected, which kinds to drop, and source
 * and destination filters, each side given both as container lists and as address text, plus a
 * list of services. The nested Service type carries per-service protocol and port fields. Nothing
 * here parses, validates or cross-checks any field; each getter returns exactly what its setter or
 * the field default stored.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The NSX flow configuration object as the collector sends it, read from JSON.
 */
public class FlowConfiguration {
    /**
     * Primitive, so a new instance reports false until set, and a value that was never given
     * cannot be told apart from false.
     */
    private boolean collectFlows;
    /**
     * Starts as an empty list, so a fresh object never returns null here. The getter hands back
     * this same list, so adding to the result changes this object, and the setter may replace it
     * with any list, null included.
     */
    private List<Container> destinationContainer = new ArrayList<>();
    /**
     * Kept as raw text and not split into addresses; callers that need single addresses must parse
     * it themselves.
     */
    private String destinationIPs;
    /**
     * Raw text as well; there is no source-port field at this level, and source-side ports are
     * held on each Service instead.
     */
    private String destinationPorts;
    /**
     * Like collectFlows, a primitive that reads false when never set.
     */
    private boolean ignoreBlockedFlows;
    private boolean ignoreLayer2Flows;
    /**
     * Starts empty rather than null, with the same shared-list rule as destinationContainer.
     */
    private List<Service> service = new ArrayList<>();
    private List<Container> sourceContainer = new ArrayList<>();
    private String sourceIPs;

    public boolean isCollectFlows() {
        return collectFlows;
    }

    public void setCollectFlows(boolean collectFlows) {
        this.collectFlows = collectFlows;
    }

    public List<Container> getDestinationContainer() {
        return destinationContainer;
    }

    public void setDestinationContainer(List<Container> destinationContainer) {
        this.destinationContainer = destinationContainer;
    }

    public String getDestinationIPs() {
        return destinationIPs;
    }

    public void setDestinationIPs(String destinationIPs) {
        this.destinationIPs = destinationIPs;
    }

    public String getDestinationPorts() {
        return destinationPorts;
    }

    public void setDestinationPorts(String destinationPorts) {
        this.destinationPorts = destinationPorts;
    }

    public boolean isIgnoreBlockedFlows() {
        return ignoreBlockedFlows;
    }

    public void setIgnoreBlockedFlows(boolean ignoreBlockedFlows) {
        this.ignoreBlockedFlows = ignoreBlockedFlows;
    }

    public boolean isIgnoreLayer2Flows() {
        return ignoreLayer2Flows;
    }

    public void setIgnoreLayer2Flows(boolean ignoreLayer2Flows) {
        this.ignoreLayer2Flows = ignoreLayer2Flows;
    }

    public List<Service> getService() {
        return service;
    }

    public void setService(List<Service> service) {
        this.service = service;
    }

    public List<Container> getSourceContainer() {
        return sourceContainer;
    }

    public void setSourceContainer(List<Container> sourceContainer) {
        this.sourceContainer = sourceContainer;
    }

    public String getSourceIPs() {
        return sourceIPs;
    }

    public void setSourceIPs(String sourceIPs) {
        this.sourceIPs = sourceIPs;
    }

    /**
     * The canonical service as the programs store it in the config store.
     */
    public static class Service extends BaseDataEntity {
        private String appIdGuid;
        /**
         * Service keeps its own id field in addition to whatever BaseDataEntity carries; this
         * accessor pair reads and writes only this field.
         */
        private String id;
        private String layer;
        /**
         * Destination ports can come as range text or set text; the two fields are independent,
         * and nothing here requires that only one be filled.
         */
        private String portRange;
        private String portSet;
        private String protocol;
        private String scopeType;
        /**
         * The source-side pair mirrors portRange and portSet, again as unparsed text.
         */
        private String srcPortRange;
        private String srcPortSet;

        public String getAppIdGuid() {
            return appIdGuid;
        }

        public void setAppIdGuid(String appIdGuid) {
            this.appIdGuid = appIdGuid;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLayer() {
            return layer;
        }

        public void setLayer(String layer) {
            this.layer = layer;
        }

        public String getPortRange() {
            return portRange;
        }

        public void setPortRange(String portRange) {
            this.portRange = portRange;
        }

        public String getPortSet() {
            return portSet;
        }

        public void setPortSet(String portSet) {
            this.portSet = portSet;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getScopeType() {
            return scopeType;
        }

        public void setScopeType(String scopeType) {
            this.scopeType = scopeType;
        }

        public String getSrcPortRange() {
            return srcPortRange;
        }

        public void setSrcPortRange(String srcPortRange) {
            this.srcPortRange = srcPortRange;
        }

        public String getSrcPortSet() {
            return srcPortSet;
        }

        public void setSrcPortSet(String srcPortSet) {
            this.srcPortSet = srcPortSet;
        }
    }
}
