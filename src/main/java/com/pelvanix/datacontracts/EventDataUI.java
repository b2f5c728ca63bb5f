package com.pelvanix.datacontracts;

/**
 * One event as the UI gets it: the event's UI object with the event's model key, time, admin
 * state and the version of its document.
 */
public class EventDataUI extends PelvanixBaseUiObject {

    private EventBaseUI value;
    private long timestamp;
    private String adminState;
    private boolean archived;
    private VersionUI version;

    public EventBaseUI getValue() {
        return value;
    }

    public void setValue(EventBaseUI value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public VersionUI getVersion() {
        return version;
    }

    public void setVersion(VersionUI version) {
        this.version = version;
    }

    /**
     * The kind of the event, from its UI class: change events (classes named ...ChangeEvent...)
     * are CHANGE, intent alerts (...Intent...) INTENT, all others PROBLEM. Read-only, so that
     * mapping an event's own type never lands here.
     */
    public EventTypeUi getEventType() {
        String name = value != null ? value.getClass().getSimpleName() : "";
        if (name.contains("ChangeEvent")) {
            return EventTypeUi.CHANGE;
        }
        if (name.contains("Intent")) {
            return EventTypeUi.INTENT;
        }
        return EventTypeUi.PROBLEM;
    }
}
