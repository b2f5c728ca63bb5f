package com.pelvanix.model.core.system.applet;

/**
 * A time selection component argument, as part of the model.
 */
public class TimeSelectionComponentArgument {
    private TimeSelection timeSelection;

    public TimeSelection getTimeSelection() {
        return timeSelection;
    }

    public void setTimeSelection(TimeSelection timeSelection) {
        this.timeSelection = timeSelection;
    }
}
