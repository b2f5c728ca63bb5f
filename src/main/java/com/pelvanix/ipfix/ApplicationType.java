/*
 * An enum of application types whose only constant is HTTP.
 */
package com.pelvanix.ipfix;

public enum ApplicationType {
    HTTP
}
