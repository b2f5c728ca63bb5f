/*
 * Kinds of consistency check; each name appears in handler names and base reports.
 */
package com.pelvanix.programs.consistency;

public enum ConsistencyType {

    PARENT_CHILD,

    INVENTORY,

    GENERIC
}
