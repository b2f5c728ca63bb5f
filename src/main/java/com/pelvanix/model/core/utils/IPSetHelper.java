package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sets the raw address list of IP sets and collections, with what is parsed from it.
 */
public final class IPSetHelper {

    private IPSetHelper() {
    }

    /**
     * Sets the raw list ("10.0.0.1,10.0.1.0/24,10.0.2.1-10.0.2.9") and, parsed from it, the
     * set's single addresses and networks and the numeric ranges of all its entries.
     */
    public static void setIpsRawValue(IPSet ipSet, String rawIps) {
        ipSet.setIpsRawValue(rawIps);
        Set<IpAddressRange> ranges = IpAddressUtils.parseIpRanges(rawIps);
        Set<IpAddress> addresses = new LinkedHashSet<>();
        for (IpAddressRange range : ranges) {
            String entry = range.getIpRangeString();
            if (!entry.contains("-")) {
                addresses.add(IpAddress.createFromCidr(entry));
            }
        }
        ipSet.setIpAddressRanges(ranges);
        ipSet.setIpAddresses(addresses);
    }

    /**
     * Sets the raw list of a collection.
     */
    public static void setIpsRawValue(IPCollectionData ipCollection, String rawIps) {
        ipCollection.setIpsRawValue(rawIps);
    }
}
