/*
 * Plain value object, not a stored entity, pairing one remote path with a list of remote host
 * names kept in order, duplicates allowed.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A nas datastore info, as part of the model.
 */
public class NasDatastoreInfo {
    private String remotePath;
    private List<String> remoteHostnames = new ArrayList<>();

    public List<String> getRemoteHostnames() {
        return remoteHostnames;
    }

    public void setRemoteHostnames(List<String> remoteHostnames) {
        this.remoteHostnames = remoteHostnames;
    }

    /**
     * Adds through the getter, so it throws a NullPointerException after setRemoteHostnames(null).
     */
    public void addRemoteHostname(String value) {
        getRemoteHostnames().add(value);
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
