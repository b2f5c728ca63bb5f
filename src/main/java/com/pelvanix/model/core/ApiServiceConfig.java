package com.pelvanix.model.core;

/**
 * A api service config, as part of the model.
 */
public class ApiServiceConfig {
}
