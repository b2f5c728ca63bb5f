/*
 * A mutable bean of an object's descriptive and audit fields, each with a plain getter and setter
 * that do no checks.
 */
package com.pelvanix.datacontracts;

/**
 * An object's name and description, who created and last changed it, and when (ms since epoch;
 * null when not known).
 */
public class BasicInfo {

    private String name;
    private String createdBy;
    /**
     * Long rather than long so that an unknown time stays null; unboxing it without a null check
     * throws.
     */
    private Long creationTimestamp;
    private String lastModifiedBy;
    private Long lastModifiedTimestamp;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    /**
     * Nothing here keeps this at or after creationTimestamp; any value, including null, is stored
     * as given.
     */
    public void setLastModifiedTimestamp(Long lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
