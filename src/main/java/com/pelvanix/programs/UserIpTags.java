package com.pelvanix.programs;

/**
 * Tags a user sets on IP addresses, networks and ranges to override how flows classify them.
 * Each customer keeps the addresses of a tag in the config store's key-value store, under
 * {@code makeKey(customerId, UserIpTags.class, tag.name())}, as a comma-separated list
 * ("10.0.0.1, 10.1.0.0/16, 10.2.0.1-10.2.0.9").
 */
public final class UserIpTags {

    public enum Tag {
        /** the addresses count as internet addresses, whatever their range */
        INTERNET,
        /** the addresses count as private (non-internet) addresses */
        NON_INTERNET
    }

    private UserIpTags() {
    }
}
