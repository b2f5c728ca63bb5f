package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/** Config store helpers of the verification programs. */
public class VfConfigStoreUtils {

    private static final String GUID_SEPARATOR = ":";

    /**
     * @return (manager id, vendor id) of a guid of the form manager:vendorId (see GenericGuid);
     * the vendor id keeps any further separators
     * @throws IllegalArgumentException for a guid without a separator
     */
    public static Pair<String, String> getManagerVendorIdPair(String guid) {
        int at = guid.indexOf(GUID_SEPARATOR);
        if (at < 0) {
            throw new IllegalArgumentException("Guid has no manager part: " + guid);
        }
        return Pair.of(guid.substring(0, at), guid.substring(at + 1));
    }

    /**
     * @return (manager id, vendor id) of the guid of the object of the model key
     * @throws IllegalArgumentException when the object has no guid
     */
    public static Pair<String, String> getManagerVendorIdPair(ModelKey modelKey, ConfigStore configStore) {
        List<String> guids = Futures.getUnchecked(configStore.getObjectGUIDForId(modelKey.getCustomerId(),
                modelKey.getObjectId()));
        if (guids == null || guids.isEmpty()) {
            throw new IllegalArgumentException("No guid for " + modelKey);
        }
        return getManagerVendorIdPair(guids.get(0));
    }
}
