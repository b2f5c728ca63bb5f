/*
 * Represents an installed feature as an entity with an owner, an error status, a message and a
 * list of per-fabric details. A static helper builds the feature's guid from its manager, cluster
 * and feature id.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity: feature.
 */
public class Feature extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.Feature.config";

    private String errorStatus;
    /**
     * A list, not a set, so addFabricFeatureInfo appends duplicates and keeps insertion order.
     */
    private List<FabricFeatureInfo> fabricFeatureInfo = new ArrayList<>();
    private String message;
    private Reference owner;

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public List<FabricFeatureInfo> getFabricFeatureInfo() {
        return fabricFeatureInfo;
    }

    public void setFabricFeatureInfo(List<FabricFeatureInfo> fabricFeatureInfo) {
        this.fabricFeatureInfo = fabricFeatureInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Reference getOwner() {
        return owner;
    }

    public void setOwner(Reference owner) {
        this.owner = owner;
    }

    public void addFabricFeatureInfo(FabricFeatureInfo value) {
        getFabricFeatureInfo().add(value);
    }

    /**
     * @return the guid of a feature (e.g. the firewall) installed on a cluster by a manager
     */
    public static String getFeatureGuid(String managerGuid, String clusterGuid, String featureId) {
        // Joins the parts with ':' separators and no escaping; for example ("m1", "c7", "fw")
        // gives "Feature:m1:c7:fw", and a null part appears as the text "null".
        return "Feature:" + managerGuid + ":" + clusterGuid + ":" + featureId;
    }
}
