package com.pelvanix.model.core;

/**
 * A route table, as part of the model.
 */
public class RouteTable {
}
