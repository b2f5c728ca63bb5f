package com.pelvanix.model.core;

/**
 * A contact detail, as part of the model.
 */
public class ContactDetail {
}
