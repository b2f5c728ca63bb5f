package com.pelvanix.model.core.kubernetes;

/**
 * A service port, as part of the model.
 */
public class ServicePort {
}
