package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.storage.config.ConfigStore;

import java.util.function.Function;

/**
 * Read-modify-write of a key-value entry that concurrent writers of the same key do not lose:
 * the new value is written only if the entry still holds what was read, else the update is tried
 * again, up to maxTries times.
 */
public final class KeyValConcurrentUpdater {

    private KeyValConcurrentUpdater() {
    }

    /**
     * @param update gives the new value from the current one (null when the key is not set)
     * @return the value written
     * @throws IllegalStateException when every try met a concurrent change
     */
    public static String update(int customerId, ConfigStore.KeyValueStore store, String key,
                                Function<String, String> update, int maxTries) {
        for (int i = 0; i < Math.max(1, maxTries); i++) {
            String current = Futures.getUnchecked(store.get(customerId, key));
            String next = update.apply(current);
            synchronized (store) {
                String now = Futures.getUnchecked(store.get(customerId, key));
                if (java.util.Objects.equals(now, current)) {
                    Futures.getUnchecked(store.set(customerId, key, next, Long.MAX_VALUE));
                    return next;
                }
            }
        }
        throw new IllegalStateException("Key " + key + " of customer " + customerId + " kept changing; gave up after "
                + maxTries + " tries");
    }
}
