package com.pelvanix.model.core.system.applet;

/**
 * A time selection component argument, as part of the model.
 */
public class TimeSelectionComponentArgument {
}
