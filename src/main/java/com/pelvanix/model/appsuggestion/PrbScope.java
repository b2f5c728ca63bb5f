package com.pelvanix.model.appsuggestion;

/**
 * A application suggestion object as the collector sends it (read from JSON).
 */
public class PrbScope {
    private Integer objectType;
    private String query;

    public Integer getObjectType() {
        return objectType;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
