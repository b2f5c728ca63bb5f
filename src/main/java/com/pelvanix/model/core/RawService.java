/*
 * A Service subtype with no fields of its own; only its entity type string sets it apart.
 */
package com.pelvanix.model.core;


/**
 * Entity: raw service.
 */
public class RawService extends Service {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.RawService.config";

}
