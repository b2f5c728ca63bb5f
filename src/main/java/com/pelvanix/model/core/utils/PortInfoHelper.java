package com.pelvanix.model.core.utils;

/**
 * A port info helper, as part of the model.
 */
public class PortInfoHelper {
}
