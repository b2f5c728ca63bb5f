package com.pelvanix.model.core.system.applet;

/**
 * A time selection component argument, as part of the model.
 */
public class TimeSelectionComponentArgument {
    private Long start;
    private Long end;
    private TimeSelection timeSelection;

    /** @return the start of the selected time range, in the request's time unit */
    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    /** @return the end of the selected time range, in the request's time unit */
    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    public void setTimeSelection(TimeSelection timeSelection) {
        this.timeSelection = timeSelection;
    }
}
