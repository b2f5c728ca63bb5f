package com.pelvanix.model.appsuggestion;

/**
 * A application suggestion object as the collector sends it (read from JSON).
 */
public class PrbRule {
    private String friendlyPropertyName;
    private Integer objectType;
    private String property;
    private String rule;
    private String type;

    public String getFriendlyPropertyName() {
        return friendlyPropertyName;
    }

    public void setFriendlyPropertyName(String friendlyPropertyName) {
        this.friendlyPropertyName = friendlyPropertyName;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
