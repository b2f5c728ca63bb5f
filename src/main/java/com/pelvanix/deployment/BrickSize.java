/*
 * Lists brick sizes; only UNKNOWN is defined.
 */
package com.pelvanix.deployment;

public enum BrickSize {
    UNKNOWN
}
