package com.pelvanix.model.core.system;

/**
 * What happened to one object between two times: its version at the later time (current) and at
 * the earlier time (previous). Only a current version means it was created, only a previous one
 * that it was deleted, both that it was updated.
 */
public class VersionInfoDescriptor<T> {

    private final ModelKey modelKey;
    private final T currVersion;
    private final T prevVersion;

    public VersionInfoDescriptor(ModelKey modelKey, T currVersion, T prevVersion) {
        this.modelKey = modelKey;
        this.currVersion = currVersion;
        this.prevVersion = prevVersion;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public T getCurrVersion() {
        return currVersion;
    }

    public T getPrevVersion() {
        return prevVersion;
    }

    public boolean isCreated() {
        return currVersion != null && prevVersion == null;
    }

    public boolean isUpdated() {
        return currVersion != null && prevVersion != null;
    }

    public boolean isDeleted() {
        return currVersion == null;
    }

    @Override
    public String toString() {
        return "VersionInfoDescriptor{" + modelKey + (isCreated() ? " created" : isUpdated() ? " updated" : " deleted") + "}";
    }
}
