/*
 * Holds the fields that every event's UI form shares, as plain get and set pairs with no checks,
 * so each field is null until a converter sets it. Subclasses add their own fields. EventDataUI
 * wraps one instance and reads its kind from the subclass's simple name, so renaming a subclass
 * can move it between CHANGE, INTENT and PROBLEM.
 */
package com.pelvanix.datacontracts;

import java.util.Set;

/**
 * The UI form of an event; each event class has a subclass that adds its own fields. The text
 * fields hold message keys until they are localized.
 */
public class EventBaseUI extends PelvanixBaseUiObject {

    private String entityType;
    private String message;
    /**
     * A set, so a recommendation given twice is kept once. The setter stores the caller's set and
     * the getter returns that same set, so changing it changes this event.
     */
    private Set<String> recommendations;
    private String eventSeverity;
    private String definedBy;
    private String eventImpactType;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<String> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(Set<String> recommendations) {
        this.recommendations = recommendations;
    }

    public String getEventSeverity() {
        return eventSeverity;
    }

    public void setEventSeverity(String eventSeverity) {
        this.eventSeverity = eventSeverity;
    }

    public String getDefinedBy() {
        return definedBy;
    }

    public void setDefinedBy(String definedBy) {
        this.definedBy = definedBy;
    }

    public String getEventImpactType() {
        return eventImpactType;
    }

    public void setEventImpactType(String eventImpactType) {
        this.eventImpactType = eventImpactType;
    }
}
