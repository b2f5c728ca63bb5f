package com.pelvanix.model.juniper.junos;

/**
 * A Juniper (Junos) object as the collector sends it (read from JSON).
 */
public class LldpNeighborsInformation {
}
