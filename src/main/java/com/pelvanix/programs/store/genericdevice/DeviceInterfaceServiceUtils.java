/*
 * Parses a bracketed device-interface-service value into an immutable holder of its seven parts:
 * device IP, interface index, short domain, service IP, port start, port end and protocol. The
 * parser returns null rather than throwing when the text does not match or a number or protocol
 * fails to parse.
 */
package com.pelvanix.programs.store.genericdevice;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.Protocol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceInterfaceServiceUtils {
    private static final Logger logger = LoggerFactory.getLogger(DeviceInterfaceServiceUtils.class.getName());
    // [deviceIp]-[interfaceIndex]-[[shortDomain]-[serviceIp]-[portStart]-[portEnd]-[protocol]]
    private static final Pattern DEVICE_INTERFACE_SERVICE_MOR_VAL_REGEX = Pattern.compile("\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\-\\[([^\\]\\[]+)\\]\\]");

    /**
     * Returns null for a string that does not match the whole pattern, or when any of the first
     * six captured groups fails the `NullOrEmpty.isFalse` check.
     */
    public static DeviceInterfaceServiceMorVal getDeviceInterfaceMorVal(String disMorVal) {
        try {
            Matcher m = DEVICE_INTERFACE_SERVICE_MOR_VAL_REGEX.matcher(disMorVal);
            if (!m.matches() || !NullOrEmpty.isFalse(m.group(1)) || !NullOrEmpty.isFalse(m.group(2))
                || !NullOrEmpty.isFalse(m.group(3)) || !NullOrEmpty.isFalse(m.group(4))
                || !NullOrEmpty.isFalse(m.group(5)) || !NullOrEmpty.isFalse(m.group(6))) {
                return null;
            }
            // The short domain group is parsed as an integer and cast to char, so it must be
            // digits: "[1]" becomes the char with code 1, not the character '1'. The protocol text
            // must match a `Protocol` constant name exactly.
            return new DeviceInterfaceServiceMorVal(m.group(1), Integer.parseInt(m.group(2)),
                (char) Integer.parseInt(m.group(3)), m.group(4), Integer.parseInt(m.group(5)),
                Integer.parseInt(m.group(6)), Protocol.valueOf(m.group(7)));
        } catch (IllegalArgumentException e) {
            // Both `NumberFormatException` from `parseInt` and a failed `Protocol.valueOf` are
            // subclasses of `IllegalArgumentException`, so bad numbers and unknown protocols both
            // end here and return null.
            logger.error("Error in parsing device interface mor value {}", disMorVal, e);
            return null;
        }
    }

    /**
     * Only the parser above can create instances because the constructor is private, and all
     * fields are final, so a parsed value cannot change after creation.
     */
    public static final class DeviceInterfaceServiceMorVal {
        private final String deviceIp;
        private final int interfaceIndex;
        private final char shortDomain;
        private final String serviceIp;
        private final int portStart;
        private final int portEnd;
        private final Protocol protocol;

        private DeviceInterfaceServiceMorVal(String deviceIp, int interfaceIndex, char shortDomain, String serviceIp,
                                             int portStart, int portEnd, Protocol protocol) {
            this.deviceIp = deviceIp;
            this.interfaceIndex = interfaceIndex;
            this.shortDomain = shortDomain;
            this.serviceIp = serviceIp;
            this.portStart = portStart;
            this.portEnd = portEnd;
            this.protocol = protocol;
        }

        public final String getDeviceIp() {
            return deviceIp;
        }

        public final int getInterfaceIndex() {
            return interfaceIndex;
        }

        public final char getShortDomain() {
            return shortDomain;
        }

        public final String getServiceIp() {
            return serviceIp;
        }

        public final int getPortStart() {
            return portStart;
        }

        public final int getPortEnd() {
            return portEnd;
        }

        public final Protocol getProtocol() {
            return protocol;
        }
    }
}
