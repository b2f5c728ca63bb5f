/*
 * Carries one HCX layer-2 extension as a stored data entity. It has a source side and a
 * destination side that mirror each other, each with an endpoint, compute and site references and
 * a network, plus feature flags, gateway, netmask and a stretch id. The three nested classes hold
 * the nested JSON objects. All state is plain fields with getters and setters, and the setters
 * store the objects passed in, not copies.
 */
package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical hcx l2 extension as the programs store it in the config store.
 */
public class HcxL2Extension extends BaseDataEntity {
    /**
     * Every destination field has a source twin of the same type below: source, sourceCompute,
     * sourceNetwork and sourceSite.
     */
    private Endpoint destination;
    private Reference destinationCompute;
    private Network destinationNetwork;
    private Reference destinationSite;
    /**
     * Null until set, so callers must check it before reading isProximityRouting.
     */
    private Features features;
    /**
     * Gateway and netmask are kept as strings exactly as given; nothing here parses or checks
     * them.
     */
    private String gateway;
    private String netmask;
    private Endpoint source;
    private Reference sourceCompute;
    private Network sourceNetwork;
    private Reference sourceSite;
    /**
     * Kept as a string as given; nothing here derives it from the other fields.
     */
    private String stretchId;

    public Endpoint getDestination() {
        return destination;
    }

    /**
     * Stores the Endpoint itself, so later changes made through the caller's reference also show
     * up here.
     */
    public void setDestination(Endpoint destination) {
        this.destination = destination;
    }

    public Reference getDestinationCompute() {
        return destinationCompute;
    }

    public void setDestinationCompute(Reference destinationCompute) {
        this.destinationCompute = destinationCompute;
    }

    public Network getDestinationNetwork() {
        return destinationNetwork;
    }

    public void setDestinationNetwork(Network destinationNetwork) {
        this.destinationNetwork = destinationNetwork;
    }

    public Reference getDestinationSite() {
        return destinationSite;
    }

    public void setDestinationSite(Reference destinationSite) {
        this.destinationSite = destinationSite;
    }

    /**
     * Returns the held object, so setting proximityRouting on it changes this entity.
     */
    public Features getFeatures() {
        return features;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public Endpoint getSource() {
        return source;
    }

    public void setSource(Endpoint source) {
        this.source = source;
    }

    public Reference getSourceCompute() {
        return sourceCompute;
    }

    public void setSourceCompute(Reference sourceCompute) {
        this.sourceCompute = sourceCompute;
    }

    public Network getSourceNetwork() {
        return sourceNetwork;
    }

    public void setSourceNetwork(Network sourceNetwork) {
        this.sourceNetwork = sourceNetwork;
    }

    public Reference getSourceSite() {
        return sourceSite;
    }

    public void setSourceSite(Reference sourceSite) {
        this.sourceSite = sourceSite;
    }

    public String getStretchId() {
        return stretchId;
    }

    public void setStretchId(String stretchId) {
        this.stretchId = stretchId;
    }

    /**
     * The HCX endpoint object as the collector sends it, read from JSON.
     */
    public static class Endpoint {
        /**
         * The two ids and the type are free strings; nothing here ties resourceId to resourceType
         * or checks either one.
         */
        private String endpointId;
        private String resourceId;
        private String resourceType;

        public String getEndpointId() {
            return endpointId;
        }

        public void setEndpointId(String endpointId) {
            this.endpointId = endpointId;
        }

        public String getResourceId() {
            return resourceId;
        }

        public void setResourceId(String resourceId) {
            this.resourceId = resourceId;
        }

        public String getResourceType() {
            return resourceType;
        }

        public void setResourceType(String resourceType) {
            this.resourceType = resourceType;
        }
    }

    /**
     * The HCX features object as the collector sends it, read from JSON.
     */
    public static class Features {
        /**
         * A primitive, so it reads false both when it is sent as false and when the field is
         * absent from the JSON.
         */
        private boolean proximityRouting;

        public boolean isProximityRouting() {
            return proximityRouting;
        }

        public void setProximityRouting(boolean proximityRouting) {
            this.proximityRouting = proximityRouting;
        }
    }

    /**
     * The HCX network object as the collector sends it, read from JSON.
     */
    public static class Network {
        /**
         * All four fields are strings set independently, so a Network may carry an id without a
         * name or type.
         */
        private String layer2Id;
        private String networkId;
        private String networkName;
        private String networkType;

        public String getLayer2Id() {
            return layer2Id;
        }

        public void setLayer2Id(String layer2Id) {
            this.layer2Id = layer2Id;
        }

        public String getNetworkId() {
            return networkId;
        }

        public void setNetworkId(String networkId) {
            this.networkId = networkId;
        }

        public String getNetworkName() {
            return networkName;
        }

        public void setNetworkName(String networkName) {
            this.networkName = networkName;
        }

        public String getNetworkType() {
            return networkType;
        }

        public void setNetworkType(String networkType) {
            this.networkType = networkType;
        }
    }
}
