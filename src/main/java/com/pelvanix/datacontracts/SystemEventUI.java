package com.pelvanix.datacontracts;

/**
 * A system event an NSX event carries, e.g. the firewall event behind a failed rule
 * publication; description holds a message key until localized.
 */
public class SystemEventUI {

    private String eventCode;
    private String description;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
