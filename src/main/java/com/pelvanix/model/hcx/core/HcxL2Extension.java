package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class HcxL2Extension extends BaseDataEntity {
    private String destination;
    private String destinationCompute;
    private String destinationNetwork;
    private String features;
    private String gateway;
    private String netmask;
    private String source;
    private String sourceCompute;
    private String sourceNetwork;
    private String stretchId;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestinationCompute() {
        return destinationCompute;
    }

    public void setDestinationCompute(String destinationCompute) {
        this.destinationCompute = destinationCompute;
    }

    public String getDestinationNetwork() {
        return destinationNetwork;
    }

    public void setDestinationNetwork(String destinationNetwork) {
        this.destinationNetwork = destinationNetwork;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceCompute() {
        return sourceCompute;
    }

    public void setSourceCompute(String sourceCompute) {
        this.sourceCompute = sourceCompute;
    }

    public String getSourceNetwork() {
        return sourceNetwork;
    }

    public void setSourceNetwork(String sourceNetwork) {
        this.sourceNetwork = sourceNetwork;
    }

    public String getStretchId() {
        return stretchId;
    }

    public void setStretchId(String stretchId) {
        this.stretchId = stretchId;
    }
}
