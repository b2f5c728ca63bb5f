package com.pelvanix.model.core.system;

/**
 * A ot oid, as part of the model.
 */
public class OtOid {
}
