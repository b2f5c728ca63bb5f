package com.pelvanix.model.core;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A raw service helper, as part of the model.
 */
public class RawServiceHelper {

    /**
     * @return the value naming an inline service: the protocol, then the source ports, then the
     * destination ports, joined by '-' (each port set sorted and comma-separated, left out when empty),
     * e.g. TCP-443 or TCP-1024-443
     */
    public String getRawServiceValue(RawService rawService) {
        StringBuilder value = new StringBuilder();
        if (rawService.getProtocol() != null) {
            value.append(rawService.getProtocol());
        }
        appendPorts(value, rawService.getSrcPortSet());
        appendPorts(value, rawService.getPortSet());
        return value.toString();
    }

    private static void appendPorts(StringBuilder value, Set<Integer> ports) {
        if (ports != null && !ports.isEmpty()) {
            value.append('-').append(new TreeSet<>(ports).stream().map(String::valueOf)
                    .collect(Collectors.joining(",")));
        }
    }
}
