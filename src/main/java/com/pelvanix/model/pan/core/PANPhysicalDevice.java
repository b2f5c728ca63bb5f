package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Palo Alto Networks (Panorama) object of the config store.
 */
public class PANPhysicalDevice extends PANDevice {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.PANPhysicalDevice.config";
}
