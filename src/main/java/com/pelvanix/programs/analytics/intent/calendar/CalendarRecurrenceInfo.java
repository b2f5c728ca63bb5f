/*
 * An immutable pair of a recurrence cycle and its start value, built from a
 * `CalendarRecurrenceSelector`. Each cycle carries a fixed day length; monthly is counted as 30
 * days.
 */
package com.pelvanix.programs.analytics.intent.calendar;

import com.pelvanix.model.denormalized.CalendarRecurrenceSelector;

public final class CalendarRecurrenceInfo {

    public enum Cycle {
        DAILY(1), WEEKLY(7), MONTHLY(30);
        final int days;

        Cycle(int days) {
            this.days = days;
        }

        public final int getDays() {
            return days;
        }
    }

    private final Cycle cycle;
    private final int cycleStart;

    public CalendarRecurrenceInfo(Cycle cycle, int cycleStart) {
        this.cycle = cycle;
        this.cycleStart = cycleStart;
    }

    public final Cycle getCycle() {
        return cycle;
    }

    public final int getCycleStart() {
        return cycleStart;
    }

    /**
     * `valueOf` throws `IllegalArgumentException` if the selector's recurrence name is not DAILY,
     * WEEKLY or MONTHLY. The selector's cycle value is stored unchanged as the start.
     */
    public static CalendarRecurrenceInfo fromCalendarRecurrenceSelector(CalendarRecurrenceSelector crs) {
        return new CalendarRecurrenceInfo(Cycle.valueOf(crs.getRecurrence().name()), crs.getCycle());
    }
}
