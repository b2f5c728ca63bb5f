package com.pelvanix.programs.plan.rules;

import java.util.List;

/**
 * The members of one object type in a group of a generated rule, by model key string.
 */
public class GroupMembers {
    private int objectType;
    private List<String> modelKeys;

    public GroupMembers() {
    }

    public GroupMembers(int objectType, List<String> modelKeys) {
        this.objectType = objectType;
        this.modelKeys = modelKeys;
    }

    public int getObjectType() {
        return objectType;
    }

    public List<String> getModelKeys() {
        return modelKeys;
    }
}
