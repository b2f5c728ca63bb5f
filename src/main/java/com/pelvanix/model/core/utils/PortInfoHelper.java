package com.pelvanix.model.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelvanix.model.protobufs.Protocol;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Names of well-known ports (IANA service names) and how port ranges are shown. The names come
 * from a configuration resource on the class path, one port or range a line:
 * <pre>
 * # port[-port] name
 * 443 https
 * 6000-6063 x11
 * </pre>
 * A resource that is not there gives no names; ports are then shown by number only.
 */
public final class PortInfoHelper {

    private static final Map<String, PortInfoHelper> HELPERS = new ConcurrentHashMap<>();
    private static final Pattern LINE = Pattern.compile("^(\\d+)(?:-(\\d+))?\\s+(\\S+).*$");
    private static final Pattern DISPLAY = Pattern.compile("^(\\d+)(?:-(\\d+))?(?:\\s+\\[\\S+\\])?$");

    /** "start-end" or "port" -> IANA name */
    private final Map<String, String> names = new HashMap<>();

    private PortInfoHelper(String resource) {
        InputStream in = PortInfoHelper.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = LINE.matcher(line.trim());
                if (m.matches()) {
                    int start = Integer.parseInt(m.group(1));
                    int end = m.group(2) == null ? start : Integer.parseInt(m.group(2));
                    names.put(getPortDisplay(start, end), m.group(3));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read port names from " + resource, e);
        }
    }

    /**
     * @return the helper over the names of the given configuration resource, read once
     */
    public static PortInfoHelper get(String resource) {
        return HELPERS.computeIfAbsent(resource, PortInfoHelper::new);
    }

    /**
     * @return "443" for a single port, "6000-6063" for a range
     */
    public String getPortDisplay(int start, int end) {
        return start == end ? String.valueOf(start) : start + "-" + end;
    }

    /**
     * @return the IANA name of the port or range, or null when it has none
     */
    public String getIanaName(int start, int end) {
        return names.get(getPortDisplay(start, end));
    }

    /**
     * @return the port or range with its IANA name, e.g. "443 [https]", or by number only ("3306")
     *         when it has none: flows and service endpoints are shown and named by it, and the
     *         rule generators read the port back from the part before " ["
     */
    public String getIanaPortDisplay(int start, int end) {
        String name = getIanaName(start, end);
        return name == null ? getPortDisplay(start, end) : getPortDisplay(start, end) + " [" + name + "]";
    }

    /**
     * Reads a port back from how it is shown: "443 [https]", "443" or "6000-6063".
     *
     * @return the first and last port
     * @throws IllegalArgumentException for a string that shows no port
     */
    public static Pair<Integer, Integer> parseIanaPortDisplayString(String display) {
        Matcher m = DISPLAY.matcher(display.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a port display: " + display);
        }
        int start = Integer.parseInt(m.group(1));
        int end = m.group(2) == null ? start : Integer.parseInt(m.group(2));
        return Pair.of(start, end);
    }

    /** UDP services that are sent to broadcast addresses: DHCP/BOOTP, NetBIOS name and datagram, RIPv1. */
    private static final Set<Integer> UDP_BROADCAST_PORTS = Set.of(67, 68, 137, 138, 520);
    /** Services that many workloads share: DNS, Kerberos, LDAP(S), global catalog, NTP, SNMP, syslog. */
    private static final Set<Integer> TCP_SHARED_PORTS = Set.of(53, 88, 389, 636, 3268, 3269);
    private static final Set<Integer> UDP_SHARED_PORTS = Set.of(53, 67, 88, 123, 161, 389, 514);

    /**
     * @return true when the destination port (a single port) is that of a UDP service sent to
     *         broadcast addresses
     */
    public boolean isBroadcast(int start, int end, Protocol protocol) {
        return start == end && protocol == Protocol.UDP && UDP_BROADCAST_PORTS.contains(start);
    }

    /**
     * @param ip the destination address; services are known by port, so it does not change the
     *           answer
     * @return true when the destination port (a single port) is that of an infrastructure service
     *         that many workloads share
     */
    public boolean isShared(int ip, int start, int end, Protocol protocol) {
        if (start != end || protocol == null) {
            return false;
        }
        return protocol == Protocol.TCP ? TCP_SHARED_PORTS.contains(start) : UDP_SHARED_PORTS.contains(start);
    }
}
