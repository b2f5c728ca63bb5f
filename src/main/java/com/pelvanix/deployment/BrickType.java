/*
 * Lists the two brick kinds, PLATFORM and PROXY.
 */
package com.pelvanix.deployment;

public enum BrickType {
    PLATFORM,
    PROXY
}
