package com.pelvanix.model.core.system.applet;

/**
 * A applet argument, as part of the model.
 */
public class AppletArgument {
}
