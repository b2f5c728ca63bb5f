package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.IPSet;

/**
 * A canonical vendor object of the config store: an NSX-T IP set.
 */
public class NSXTIPSet extends IPSet {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTIPSet.config";

}
