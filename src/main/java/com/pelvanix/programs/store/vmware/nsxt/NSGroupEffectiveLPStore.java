/*
 * Keeps the set of effective logical-port model keys for each NSGroup in a per-customer key-value
 * store. The key is the prefix plus the group's model key text. The value is a base64-encoded
 * protobuf ModelKeys message. A missing entry reads back as an empty set, and writing an empty or
 * null set deletes the entry.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.util.concurrent.Futures;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSGroupEffectiveLPStore {

    private Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final ConfigStore.KeyValueStore kvStore;
    /**
     * The %s is filled from the model key's string form, so different groups of one customer get
     * different keys.
     */
    private static final String KEY_FORMAT = "NSGEffectiveLPs-%s";

    public NSGroupEffectiveLPStore(ConfigStore.KeyValueStore kvStore) {
        this.kvStore = kvStore;
    }

    public Set<ModelKey> get(ModelKey nsgMk) {
        // getUnchecked blocks until the store answers and turns a failed lookup into an unchecked
        // exception.
        String val = Futures.getUnchecked(kvStore.get(nsgMk.getCustomerId(), String.format(KEY_FORMAT, nsgMk)));
        if (val == null) {
            logger.warn("Effective LPs not found for NSG {}", nsgMk);
            // The returned set is mutable, so a caller can add to it and pass it back to set.
            return new HashSet<>();
        }
        final ModelKeys modelKeysProto;
        try {
            modelKeysProto = ModelKeys.newBuilder()
                    .mergeFrom(Base64.getDecoder().decode(val)).build();
        } catch (InvalidProtocolBufferException e) {
            throw new RuntimeException("Error while fetching effective LPs for NSG " + nsgMk, e);
        }
        return new HashSet<>(ModelKey.fromMksProto(modelKeysProto));
    }

    public void set(ModelKey nsgMk, Set<ModelKey> lpMks) {
        if (NullOrEmpty.isTrue(lpMks)) {
            // Deleting the key instead of storing an empty message means get later logs a warning
            // and returns an empty set.
            this.clear(nsgMk);
            return;
        }
        ModelKeys modelKeysProto = ModelKey.toMksProto(lpMks);
        final String val = Base64.getEncoder().encodeToString(modelKeysProto.toByteArray());
        // Long.MAX_VALUE is passed as the last argument, the same slot the key and value share, so
        // the entry is written with the largest value it can take.
        Futures.getUnchecked(kvStore.set(nsgMk.getCustomerId(), String.format(KEY_FORMAT, nsgMk), val, Long.MAX_VALUE));
    }

    public void clear(ModelKey nsgMk) {
        Futures.getUnchecked(kvStore.delete(nsgMk.getCustomerId(), String.format(KEY_FORMAT, nsgMk)));
    }
}
