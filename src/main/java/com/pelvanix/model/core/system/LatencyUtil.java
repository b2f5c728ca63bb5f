package com.pelvanix.model.core.system;

/**
 * Helpers for latency: the parts of the ids of the latency entities.
 */
public final class LatencyUtil {
    private LatencyUtil() {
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
