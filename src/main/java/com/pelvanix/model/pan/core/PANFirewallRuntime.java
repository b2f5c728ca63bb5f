package com.pelvanix.model.pan.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The runtime data of a Palo Alto Networks (Panorama) object, stored beside its canonical data.
 */
public class PANFirewallRuntime extends BaseDataEntity {
}
