package com.pelvanix.common.utils;

import java.util.Map;

/**
 * Merges override properties (e.g. read from a properties file) into a configuration.
 *
 * @param <T> the configuration
 */
public interface ConfigMerge<T> {

    /** @return the configuration with the overrides applied */
    T merge(T config, Map<String, Object> overrideProps);
}
