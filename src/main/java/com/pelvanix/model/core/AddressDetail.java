package com.pelvanix.model.core;

/**
 * A address detail, as part of the model.
 */
public class AddressDetail {
}
