package com.pelvanix.model.core.system;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of comparing a new version of an entity with the stored one. exists is false when
 * nothing was stored before (a create); diffObjects holds the changed paths.
 */
public class DiffResult {

    private boolean exists;
    private final List<DiffObject> diffObjects = new ArrayList<>();

    public DiffResult() {
    }

    public DiffResult(boolean exists) {
        this.exists = exists;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void addDiffObject(DiffObject diffObject) {
        diffObjects.add(diffObject);
    }

    public List<DiffObject> getDiffObjects() {
        return diffObjects;
    }

    /**
     * @return true when no path changed
     */
    public boolean isEmpty() {
        return diffObjects.isEmpty();
    }

    @Override
    public String toString() {
        return "DiffResult{exists=" + exists + ", diffObjects=" + diffObjects + "}";
    }
}
