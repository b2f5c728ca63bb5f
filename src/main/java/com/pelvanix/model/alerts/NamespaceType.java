package com.pelvanix.model.alerts;

/**
 * The namespaces of system alert intents.
 */
public enum NamespaceType {
    NS_SDWAN
}
