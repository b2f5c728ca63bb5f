package com.pelvanix.model.core;

/**
 * Entity: IP collection data.
 */
public class IPCollectionData extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IPCollectionData.config";

    private String ipsRawValue;
    private String numericRanges;

    public String getIpsRawValue() {
        return ipsRawValue;
    }

    public void setIpsRawValue(String ipsRawValue) {
        this.ipsRawValue = ipsRawValue;
    }

    public String getNumericRanges() {
        return numericRanges;
    }

    public void setNumericRanges(String numericRanges) {
        this.numericRanges = numericRanges;
    }

    /**
     * @return whether the text is a list of raw IPs: comma-separated IPv4 addresses, networks
     *         ("10.0.0.0/24") or ranges ("10.0.0.1-10.0.0.9"), or IPv6 addresses and networks
     */
    public static boolean canParseRawIPs(String rawIps) {
        if (rawIps == null || rawIps.trim().isEmpty()) {
            return false;
        }
        for (String raw : rawIps.split(",")) {
            String entry = raw.trim();
            boolean ipv6 = entry.contains(":")
                    && com.google.common.net.InetAddresses.isInetAddress(entry.split("/")[0]);
            if (!ipv6 && com.pelvanix.model.core.utils.IpAddressUtils.parseSingleIpRange(entry) == null) {
                return false;
            }
        }
        return true;
    }

    /** Clears the addresses the store program fills from the vendor's raw value; the identity stays. */
    public void resetPrimaryData() {
        ipsRawValue = null;
        numericRanges = null;
    }
}
