package com.pelvanix.model.core.nsxalb;

/**
 * A nsxalbservice port info, as part of the model.
 */
public class NSXALBServicePortInfo {
}
