package com.pelvanix.model.core.nsxalb;

/**
 * A NSXALB service port info, as part of the model.
 */
public class NSXALBServicePortInfo {
}
