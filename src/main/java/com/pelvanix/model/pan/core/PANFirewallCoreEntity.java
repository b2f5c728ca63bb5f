package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanFirewallEntity;

/**
 * A Palo Alto Networks (Panorama) vendor object as its store program receives it, with the canonical object built from it.
 */
public class PANFirewallCoreEntity extends BasePANCoreEntity<PanFirewallEntity> {
}
