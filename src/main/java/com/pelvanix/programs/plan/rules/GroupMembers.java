package com.pelvanix.programs.plan.rules;

import java.util.List;

/**
 * The members of one object type in a group of a generated rule, by model key string.
 */
public class GroupMembers {
    private int objectType;
    private List<String> modelKeys;
    /** The search query that selects the members, for members given as a query rather than keys. */
    private String query;

    public GroupMembers() {
    }

    public GroupMembers(int objectType, List<String> modelKeys) {
        this.objectType = objectType;
        this.modelKeys = modelKeys;
    }

    public GroupMembers(int objectType, String query) {
        this.objectType = objectType;
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public int getObjectType() {
        return objectType;
    }

    public List<String> getModelKeys() {
        return modelKeys;
    }
}
