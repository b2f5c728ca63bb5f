package com.pelvanix.datacontracts.subscription;

/**
 * How a subscription notifies: the channel (type, e.g. EMAIL or SNMP_TRAP), how often
 * (frequency, e.g. IMMEDIATE) and, for periodic notifications, the schedule.
 */
public class NotificationSettingsUI {

    private String type;
    private String frequency;
    private Schedule schedule;
    /** Who is notified: e-mail addresses, or SNMP profile names for SNMP_TRAP. */
    private java.util.List<String> receivers;

    public java.util.List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(java.util.List<String> receivers) {
        this.receivers = receivers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /** When periodic notifications start (ms since epoch). */
    public static class Schedule {
        private long startTimestamp;

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }
    }
}
