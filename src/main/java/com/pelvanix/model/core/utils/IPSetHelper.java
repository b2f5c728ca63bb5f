package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPSet;

/**
 * Sets the raw address list of IP sets and collections, with what is parsed from it.
 */
public final class IPSetHelper {

    private IPSetHelper() {
    }

    /**
     * Sets the raw list ("10.0.0.1,10.0.1.0/24,10.0.2.1-10.0.2.9") and what the set parses from it.
     */
    public static void setIpsRawValue(IPSet ipSet, String rawIps) {
        ipSet.setIpsRawValue(rawIps);
    }

    /**
     * Sets the raw list of a collection.
     */
    public static void setIpsRawValue(IPCollectionData ipCollection, String rawIps) {
        ipCollection.setIpsRawValue(rawIps);
    }
}
