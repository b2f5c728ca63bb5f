package com.pelvanix.model.vmware;

public class VIBDataHelper {

    /** @return the guid of a VIB installed on a host of a vCenter */
    public static String getVIBGuid(String vcModelKey, String hostId, String vibName) {
        return vcModelKey + ":" + hostId + ":" + vibName;
    }
}
