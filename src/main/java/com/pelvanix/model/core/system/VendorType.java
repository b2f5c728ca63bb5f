package com.pelvanix.model.core.system;

/**
 * Vendors whose devices and clouds are modelled. The constant name is the short form used in
 * type strings; getVendorName() is the display name stored on entities.
 */
public enum VendorType {
    arista("Arista"),
    aws("AWS"),
    azure("Azure"),
    brocade("Brocade"),
    cisco("Cisco"),
    dell("Dell"),
    f5("F5"),
    force10("Force10"),
    hp("HP"),
    juniper("Juniper"),
    pan("Palo Alto Networks"),
    vmware("VMware"),
    unknown("Unknown");

    private final String vendorName;

    VendorType(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Returns the vendor whose constant or display name appears in the given vendor string,
     * ignoring case, e.g. "Cisco Systems, Inc." gives cisco; unknown when none does.
     */
    public static VendorType getTypeFromVendorName(String vendor) {
        if (vendor == null) {
            return unknown;
        }
        String lower = vendor.toLowerCase();
        for (VendorType type : values()) {
            if (type != unknown
                    && (lower.contains(type.vendorName.toLowerCase()) || lower.equals(type.name()))) {
                return type;
            }
        }
        return unknown;
    }

    /**
     * Maps a vendor string as reported by a device to the display name of its vendor, e.g.
     * "CISCO SYSTEMS" gives "Cisco". A vendor string of no known vendor is returned as it is.
     */
    public static String getNormalizedVendorName(String vendor) {
        VendorType type = getTypeFromVendorName(vendor);
        return type == unknown ? vendor : type.vendorName;
    }
}
