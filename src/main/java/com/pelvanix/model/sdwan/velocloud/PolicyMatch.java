/*
 * Groups the three criteria of a business policy, application, destination and source, each a
 * separate object that is null until set; VeloCloudBusinessPolicy holds one as its match.
 */
package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicyMatch {
    private AppMatch application;
    private DestinationMatch destination;
    private SourceMatch source;

    public AppMatch getApplication() {
        return application;
    }

    public void setApplication(AppMatch application) {
        this.application = application;
    }

    public DestinationMatch getDestination() {
        return destination;
    }

    public void setDestination(DestinationMatch destination) {
        this.destination = destination;
    }

    public SourceMatch getSource() {
        return source;
    }

    public void setSource(SourceMatch source) {
        this.source = source;
    }
}
