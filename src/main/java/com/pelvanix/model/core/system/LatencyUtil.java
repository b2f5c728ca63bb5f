package com.pelvanix.model.core.system;

/**
 * Helpers for latency: the parts of the ids of the latency entities.
 */
public final class LatencyUtil {
    private LatencyUtil() {
    }

    /**
     * The form of the latency ids these parsers read: each part in square brackets, the parts
     * joined by "-", as the project names its latency entities and forms its flow metric ids
     * (e.g. "[167772161]-[vm-a.eth0]-[vmnic2]-[1]"). A host or reporter IP is the decimal string of the
     * address as an int (the form the latency store services pass it on in); a VTEP IP is dotted.
     */
    private static final String ID_PART = "\\[([^\\[\\]]*)\\]";

    /** @return the bracketed parts of the id, or null when it is not exactly {@code count} of them joined by "-" */
    private static String[] parts(String id, int count) {
        if (id == null) {
            return null;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile(String.join("-", java.util.Collections.nCopies(count, ID_PART))).matcher(id);
        if (!matcher.matches()) {
            return null;
        }
        String[] parts = new String[count];
        for (int i = 0; i < count; i++) {
            parts[i] = matcher.group(i + 1);
        }
        return parts;
    }

    private static Integer version(String version) {
        try {
            return Integer.valueOf(version);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads a vnic id "&lt;vm name or uuid&gt;.&lt;interface name or MAC address&gt;" (split at its last
     * "."); null when it has another form.
     */
    public static NetopaVnicIdentifier getVMNameInterfaceNameFromVnicId(String vnicId) {
        int dot = vnicId == null ? -1 : vnicId.lastIndexOf('.');
        if (dot <= 0 || dot == vnicId.length() - 1) {
            return null;
        }
        return new NetopaVnicIdentifier(vnicId.substring(0, dot), vnicId.substring(dot + 1));
    }

    /** Reads a pnic id "[host IP]-[pnic id]"; null when it has another form. */
    public static NetopaPnicIdentifier getHostIpAndPnicIdFromMor(String mor) {
        String[] p = parts(mor, 2);
        return p == null ? null : new NetopaPnicIdentifier(p[0], p[1]);
    }

    /** Reads a vnic-pnic id "[host IP]-[vnic id]-[pnic id]-[version]"; null when it has another form. */
    public static NetopaVnicPnicIdentifier getHostIpVnicIdPnicIdFromMor(String mor) {
        String[] p = parts(mor, 4);
        Integer version = p == null ? null : version(p[3]);
        return version == null ? null : new NetopaVnicPnicIdentifier(p[1], p[0], version, p[2]);
    }

    /** Reads a vnic-vnic id "[host IP]-[source vnic id]-[destination vnic id]-[version]"; null when it has another form. */
    public static NetopaVnicVnicIdentifier getHostIpVnicIdVnicIdFromMor(String mor) {
        String[] p = parts(mor, 4);
        Integer version = p == null ? null : version(p[3]);
        return version == null ? null : new NetopaVnicVnicIdentifier(p[1], p[0], version, p[2]);
    }

    /** Reads a VTEP pair id "[VTEP 1 IP]-[VTEP 2 IP]-[version]"; null when it has another form. */
    public static NetopaVtepVtepIdentifier getVtepIpsFromMor(String mor) {
        String[] p = parts(mor, 3);
        Integer version = p == null ? null : version(p[2]);
        return version == null ? null : new NetopaVtepVtepIdentifier(version, p[0], p[1]);
    }

    /**
     * Reads an interface pair id in the order of the pair's report (InterfacePairInfo):
     * "[data source]-[interface 1 id]-[interface 1 type]-[interface 2 id]-[interface 2 type]-[reporter IP]-[version]";
     * null when it has another form.
     */
    public static InterfacePairIdentifier NetopaInterfacePairIdFromMor(String mor) {
        String[] p = parts(mor, 7);
        Integer version = p == null ? null : version(p[6]);
        return version == null ? null : new InterfacePairIdentifier(p[2], p[4], p[0], p[5], version, p[1], p[3]);
    }

    /**
     * Reads an interface-pnic pair id in the order of the pair's report (InterfacePnicPairInfo):
     * "[data source]-[interface id]-[interface type]-[pnic id]-[reporter IP]-[version]"; null when
     * it has another form.
     */
    public static InterfacePnicPairIdentifier NetopaInterfacePnicPairIdFromMor(String mor) {
        String[] p = parts(mor, 6);
        Integer version = p == null ? null : version(p[5]);
        return version == null ? null : new InterfacePnicPairIdentifier(p[2], p[0], p[1], p[4], version, p[3]);
    }

    /** A pair of interfaces whose latency is measured: their types (InterfaceType names), ids, the data source (NetopaDataSource name), reporter IP and report version. */
    public static final class InterfacePairIdentifier {
        public final String interface1Type;
        public final String interface2Type;
        public final String dataSource;
        public final String reporterIp;
        public final int version;
        public final String interface1;
        public final String interface2;

        public InterfacePairIdentifier(String interface1Type, String interface2Type, String dataSource, String reporterIp, int version, String interface1, String interface2) {
            this.interface1Type = interface1Type;
            this.interface2Type = interface2Type;
            this.dataSource = dataSource;
            this.reporterIp = reporterIp;
            this.version = version;
            this.interface1 = interface1;
            this.interface2 = interface2;
        }
    }

    /** An interface and a pnic whose latency is measured: the interface type (InterfaceType name) and id, the data source (NetopaDataSource name), reporter IP, report version and pnic id. */
    public static final class InterfacePnicPairIdentifier {
        public final String interfaceType;
        public final String dataSource;
        public final String interfaceId;
        public final String reporterIp;
        public final int version;
        public final String pnicId;

        public InterfacePnicPairIdentifier(String interfaceType, String dataSource, String interfaceId, String reporterIp, int version, String pnicId) {
            this.interfaceType = interfaceType;
            this.dataSource = dataSource;
            this.interfaceId = interfaceId;
            this.reporterIp = reporterIp;
            this.version = version;
            this.pnicId = pnicId;
        }
    }

    /** A pnic of a host: the host IP and the pnic id. */
    public static final class NetopaPnicIdentifier {
        public final String hostIp;
        public final String pnicId;

        public NetopaPnicIdentifier(String hostIp, String pnicId) {
            this.hostIp = hostIp;
            this.pnicId = pnicId;
        }
    }

    /** A vnic: the VM (its name or uuid) and the interface name (or MAC address). */
    public static final class NetopaVnicIdentifier {
        public final String vmName;
        public final String interfaceName;

        public NetopaVnicIdentifier(String vmName, String interfaceName) {
            this.vmName = vmName;
            this.interfaceName = interfaceName;
        }
    }

    /** A vnic and a pnic on a host: the vnic id, host IP, report version and pnic id. */
    public static final class NetopaVnicPnicIdentifier {
        public final String vnicId;
        public final String hostIp;
        public final int version;
        public final String pnicId;

        public NetopaVnicPnicIdentifier(String vnicId, String hostIp, int version, String pnicId) {
            this.vnicId = vnicId;
            this.hostIp = hostIp;
            this.version = version;
            this.pnicId = pnicId;
        }
    }

    /** Two vnics on a host: the source and destination vnic ids, host IP and report version. */
    public static final class NetopaVnicVnicIdentifier {
        public final String srcVnic;
        public final String hostIp;
        public final int version;
        public final String dstVnic;

        public NetopaVnicVnicIdentifier(String srcVnic, String hostIp, int version, String dstVnic) {
            this.srcVnic = srcVnic;
            this.hostIp = hostIp;
            this.version = version;
            this.dstVnic = dstVnic;
        }
    }

    /** Two VTEPs by IP, and the report version. */
    public static final class NetopaVtepVtepIdentifier {
        public final int version;
        public final String vtep1Ip;
        public final String vtep2Ip;

        public NetopaVtepVtepIdentifier(int version, String vtep1Ip, String vtep2Ip) {
            this.version = version;
            this.vtep1Ip = vtep1Ip;
            this.vtep2Ip = vtep2Ip;
        }
    }
}
