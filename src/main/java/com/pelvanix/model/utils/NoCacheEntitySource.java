package com.pelvanix.model.utils;

import com.pelvanix.storage.config.ConfigStore;

/**
 * An {@link EntitySource} that reads the store afresh on each call, for callers that change what
 * they read in between.
 */
public class NoCacheEntitySource extends EntitySource {

    public NoCacheEntitySource(long time, ConfigStore configStore) {
        super(time, configStore);
    }

    @Override
    protected boolean useCache() {
        return false;
    }
}
