package com.pelvanix.model.core;

/**
 * A VLAN id range.
 */
public class Vlan {
}
