package com.pelvanix.model.datamodel;

/**
 * Values of fields that search results carry.
 */
public final class SearchFields {

    /** Whether a result (e.g. an event) was still open at the end of the searched time range. */
    public enum STATUS {
        OPEN,
        CLOSED
    }

    private SearchFields() {
    }
}
