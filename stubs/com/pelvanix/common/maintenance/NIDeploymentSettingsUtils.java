package com.pelvanix.common.maintenance;

import com.pelvanix.storage.config.ConfigStore;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for the deployment settings that hold the sign-in service's credentials. The sign-in
 * service and the way its credentials are kept are not part of this build: no credentials are
 * ever given out.
 */
public final class NIDeploymentSettingsUtils {

    private NIDeploymentSettingsUtils() {
    }

    /** @return null: no sign-in credentials in this build */
    public static Pair<String, String> decryptCspAuthCredentials(String storedCredentials,
            ConfigStore.KeyValueStore keyValueStore) {
        return null;
    }
}
