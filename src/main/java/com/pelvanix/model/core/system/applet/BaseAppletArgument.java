package com.pelvanix.model.core.system.applet;

import com.pelvanix.model.core.system.Arguments;

/**
 * Entity: base applet argument.
 */
public class BaseAppletArgument extends AppletArgument {
    private Arguments arguments;
    private String id;
    private TimeSelectionComponentArgument timeSelectionComponentArgument;

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TimeSelectionComponentArgument getTimeSelectionComponentArgument() {
        return timeSelectionComponentArgument;
    }

    public void setTimeSelectionComponentArgument(TimeSelectionComponentArgument timeSelectionComponentArgument) {
        this.timeSelectionComponentArgument = timeSelectionComponentArgument;
    }
}
