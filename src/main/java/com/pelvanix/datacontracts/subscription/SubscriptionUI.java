package com.pelvanix.datacontracts.subscription;

import com.pelvanix.model.core.Reference;
import java.util.List;

/**
 * A subscription as the UI sends it: to alerts of an event type (alertData) or to datasets,
 * with how to notify.
 */
public class SubscriptionUI {

    public String modelKey;
    public boolean active;
    public String severity;
    public String name;
    public String description;
    public AlertData alertData;
    public Datasets datasets;
    public List<NotificationSettingsUI> notificationSettings;
    public Reference intent;

    /** Alerts of one event type (its ObjectType number), optionally only for one entity. */
    public static class AlertData {
        public int eventType;
        public String filterModelKey;
    }
}
