package com.pelvanix.model.core.system;

/**
 * Helpers for latency.
 */
public final class LatencyUtil {
    private LatencyUtil() {
    }

    public enum InterfacePairIdentifier {
        interface1Type,
        interface2Type,
        dataSource,
        reporterIp,
        version,
        interface1,
        interface2;

    }

    public enum InterfacePnicPairIdentifier {
        interfaceType,
        dataSource,
        interfaceId,
        reporterIp,
        version,
        pnicId;

    }

    public enum NetopaPnicIdentifier {
        hostIp,
        pnicId;

    }

    public enum NetopaVnicIdentifier {
        vmName,
        interfaceName;

    }

    public enum NetopaVnicPnicIdentifier {
        vnicId,
        hostIp,
        version,
        pnicId;

    }

    public enum NetopaVnicVnicIdentifier {
        srcVnic,
        hostIp,
        version,
        dstVnic;

    }

    public enum NetopaVtepVtepIdentifier {
        version,
        vtep1Ip,
        vtep2Ip;

    }
}
