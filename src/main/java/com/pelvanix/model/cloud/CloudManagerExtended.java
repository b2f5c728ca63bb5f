/*
 * Holds the id, name and second id of a public-cloud manager, read from JSON by
 * CloudUtils.getCloudManager; a key missing from the JSON leaves its field null.
 */
package com.pelvanix.model.cloud;

/**
 * A public-cloud object as the collector sends it (read from JSON).
 */
public class CloudManagerExtended {
    private String id;
    private String name;
    private String secondaryId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }
}
