package com.pelvanix.model.cisco.catalyst4500.core;

import com.pelvanix.model.core.BaseDataEntity;

public class EthernetInterfaceInfoHolder extends BaseDataEntity {

    public static final String skipInterface = "skipinterface";

    public static final String ipAddresses = "ipaddresses";

    public static final String guid = "guid";

    public static final String esi = "esi";

    public static final String esiMode = "esimode";

    public static final String vrfName = "vrfname";

    public static final String isPortChannel = "isportchannel";

    public static final String activePorts = "activeports";

    public static final String passivePorts = "passiveports";

    public static final String administrativeStatus = "administrativestatus";

    public static final String operationalStatus = "operationalstatus";

    public static final String isConnected = "isconnected";

    public static final String duplex = "duplex";

    public static final String mtu = "mtu";

    public static final String ifSpeed = "ifspeed";

    public static final String ifSpeedStatus = "ifspeedstatus";

    public static final String switchPortMode = "switchportmode";

    public static final String physicalAddress = "physicaladdress";

    public static final String entityId = "entityid";
}
