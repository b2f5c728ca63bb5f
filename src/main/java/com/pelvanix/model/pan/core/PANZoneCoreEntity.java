package com.pelvanix.model.pan.core;

import com.pelvanix.model.pan.PanZoneEntity;

/**
 * A Palo Alto Networks (Panorama) vendor object as its store program receives it, with the canonical object built from it.
 */
public class PANZoneCoreEntity extends BasePANCoreEntity<PanZoneEntity> {
}
