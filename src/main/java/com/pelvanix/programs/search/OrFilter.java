/*
 * Marker interface: a BoolFilter subtype that declares no members.
 */
package com.pelvanix.programs.search;

public interface OrFilter<T> extends BoolFilter<T> {
}
