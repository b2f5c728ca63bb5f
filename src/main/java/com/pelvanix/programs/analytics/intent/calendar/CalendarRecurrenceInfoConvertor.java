/*
 * Extracts the calendar recurrence from an intent's parameters. It scans every key-value pair of
 * every parameter set in order, parses the first calendar-recurrence value as JSON into a
 * selector, and converts it to a `CalendarRecurrenceInfo`.
 */
package com.pelvanix.programs.analytics.intent.calendar;

import com.google.common.base.Preconditions;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.denormalized.CalendarRecurrenceSelector;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.KeyValueDO;
import com.pelvanix.model.denormalized.KeyValueSetDO;

import org.slf4j.Logger;

public final class CalendarRecurrenceInfoConvertor {

    private final Logger logger;

    public CalendarRecurrenceInfoConvertor(Logger logger) {
        this.logger = logger;
    }

    public final CalendarRecurrenceInfo getCalendarRecurrenceInfo(IntentDO intent) throws Exception {
        // A null intent or name throws `NullPointerException`, and an empty parameter list throws
        // `IllegalArgumentException`, before any scanning.
        Preconditions.checkNotNull(intent, "Intent is null");
        Preconditions.checkNotNull(intent.getName(), "Intent name is null");
        Preconditions.checkArgument(NullOrEmpty.isFalse(intent.getIntentParamsList()), "Intent parameter list is empty");
        // Only the first matching pair is used, and later calendar-recurrence values are ignored.
        for (KeyValueSetDO param : intent.getIntentParamsList()) {
            for (KeyValueDO keyValue : param.getKeyValuesList()) {
                if (keyValue.getValueType() == KeyValueDO.ValueType.CALENDAR_RECURRENCE_SELECTOR) {
                    logger.info("Calendar recurrence found={}", keyValue);
                    CalendarRecurrenceSelector.Builder b = CalendarRecurrenceSelector.newBuilder();
                    // The stored value is JSON text, and parse failures propagate to the caller.
                    JsonFormat.merge(keyValue.getValue(), b);
                    return CalendarRecurrenceInfo.fromCalendarRecurrenceSelector(b.build());
                }
            }
        }
        // This is reached when no parameter set holds a calendar-recurrence value.
        throw new IllegalArgumentException("No CalendarRecurrence info found in intent: " + intent.getName());
    }
}
