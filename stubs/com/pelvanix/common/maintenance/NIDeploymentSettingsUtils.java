package com.pelvanix.common.maintenance;

import com.pelvanix.storage.config.ConfigStore;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for the deployment settings that hold the sign-in service's credentials. The way the
 * deployment keeps them is not part of this build: the store keeps them plain, as
 * "client-id:secret", and they are handed back as they are stored.
 */
public final class NIDeploymentSettingsUtils {

    private NIDeploymentSettingsUtils() {
    }

    /** @return the client id and secret of the stored "client-id:secret", null when it is not in that form */
    public static Pair<String, String> decryptCspAuthCredentials(String storedCredentials,
            ConfigStore.KeyValueStore keyValueStore) {
        int colon = storedCredentials.indexOf(':');
        return colon < 0 ? null : Pair.of(storedCredentials.substring(0, colon), storedCredentials.substring(colon + 1));
    }
}
