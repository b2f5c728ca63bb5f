package com.pelvanix.programs.alerts.utils;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.subscription.NotificationSettingsUI;
import com.pelvanix.model.denormalized.NotificationFrequency;
import com.pelvanix.model.denormalized.NotificationSettingsDO;
import com.pelvanix.model.denormalized.NotificationType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The notification settings of subscriptions and intents: by which channel (e-mail, SNMP trap),
 * how often, and to whom (the receivers).
 */
public final class NotificationSettingUtils {

    private NotificationSettingUtils() {
    }

    /**
     * @return the settings the request asks for, one per requested setting, replacing the stored
     * ones: type, frequency and schedule come from the request; a setting that names no receivers
     * keeps those of the stored setting of the same type. Without requested settings the stored
     * ones are kept as they are.
     */
    public static List<NotificationSettingsDO> populateNotificationSettings(
            List<NotificationSettingsDO.Builder> stored, List<NotificationSettingsUI> requested, String source) {
        List<NotificationSettingsDO> result = new ArrayList<>();
        if (requested == null) {
            for (NotificationSettingsDO.Builder builder : stored) {
                result.add(builder.build());
            }
            return result;
        }
        long now = Clock.instance().getCurrentTimeMillis();
        for (NotificationSettingsUI ui : requested) {
            NotificationType type = NotificationType.valueOf(ui.getType());
            NotificationSettingsDO.Builder builder = NotificationSettingsDO.newBuilder().setType(type);
            if (NullOrEmpty.isFalse(ui.getFrequency())) {
                builder.setFrequency(NotificationFrequency.valueOf(ui.getFrequency()));
            }
            if (ui.getSchedule() != null) {
                builder.setStartTimestamp(ui.getSchedule().getStartTimestamp());
            }
            if (NullOrEmpty.isFalse(ui.getReceivers())) {
                builder.addAllReceivers(new LinkedHashSet<>(ui.getReceivers()));
            } else {
                for (NotificationSettingsDO.Builder old : stored) {
                    if (old.getType() == type) {
                        builder.addAllReceivers(old.getReceiversList());
                        break;
                    }
                }
            }
            if (NullOrEmpty.isFalse(source)) {
                builder.setLastModifiedBy(source);
            }
            result.add(builder.setLastModifiedTimestamp(now).build());
        }
        return result;
    }

    /** @return who the setting notifies */
    public static List<String> getReceivers(NotificationSettingsDO notificationSettings) {
        return notificationSettings.getReceiversList();
    }

    /**
     * Replaces the receivers to remove that the setting has by the receivers to add (each once),
     * recording who made the change.
     *
     * @return whether the setting had any receiver to remove, and so was changed
     */
    public static boolean editReceivers(String currentUser, NotificationSettingsDO.Builder notificationSettings,
            Set<String> toAdd, Set<String> toRemove) {
        Set<String> receivers = new LinkedHashSet<>(notificationSettings.getReceiversList());
        if (!receivers.removeAll(toRemove)) {
            return false;
        }
        receivers.addAll(toAdd);
        notificationSettings.clearReceivers().addAllReceivers(receivers)
                .setLastModifiedTimestamp(Clock.instance().getCurrentTimeMillis());
        if (NullOrEmpty.isFalse(currentUser)) {
            notificationSettings.setLastModifiedBy(currentUser);
        }
        return true;
    }
}
