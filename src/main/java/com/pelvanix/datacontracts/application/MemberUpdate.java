/*
 * Records one tier member's name, model key and UpdateStatus; TierUpdate holds these in its VM,
 * physical IP and k8s service lists.
 */
package com.pelvanix.datacontracts.application;

/**
 * How one member of a tier changed since the application was saved.
 */
public class MemberUpdate {

    private String name;
    private String modelKey;
    private UpdateStatus status;

    public MemberUpdate() {
    }

    /**
     * Fills all three fields at once; the no-arg constructor leaves them null for the setters to
     * fill.
     */
    public MemberUpdate(String name, String modelKey, UpdateStatus status) {
        this.name = name;
        this.modelKey = modelKey;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public UpdateStatus getStatus() {
        return status;
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

}
