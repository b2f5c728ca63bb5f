/*
 * Static helpers that move generic-device interface values onto core model objects. Three
 * converters turn a generic enum into the core enum by deleting a fixed marker from its constant
 * name and looking up the rest, with OTHER for any failure. populateNetworkInterfaceProps copies
 * network-interface props onto a SwitchPort, filling defaults for absent props. getSwitchPortFqdn
 * chooses which identifier names the switch port linked to a router interface. The
 * router-interface store program uses the converters and getSwitchPortFqdn.
 */
package com.pelvanix.programs.store.genericdevice;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.genericdevice.NetworkInterfaceProps;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDStoreConfigUtils {

    /**
     * Matched case-insensitively against the data-source subtype passed to getSwitchPortFqdn.
     */
    public static final String CISCOASA = "CISCOASA";
    public static final String BIGIP = "BIGIP";
    protected static final Logger logger = LoggerFactory.getLogger(GDStoreConfigUtils.class.getName());

    /**
     * replace deletes every "ADMIN_" in the name, then valueOf looks up the remainder; for example
     * a constant named ADMIN_UP would map to UP. A null argument or a remainder with no core
     * constant both give OTHER.
     */
    public static AdministrativeStatus convertAdminStatusFromGenericToCore(
            com.pelvanix.model.genericdevice.AdministrativeStatus genericAdminStatus) {
        String suffixStatus;
        try {
            suffixStatus = genericAdminStatus.toString().replace("ADMIN_", "");
            return AdministrativeStatus.valueOf(suffixStatus);
        } catch (Exception e) {
            return AdministrativeStatus.OTHER;
        }
    }

    /**
     * Same scheme with the "OPER_" marker; any failure gives OTHER.
     */
    public static OperationalStatus convertOperStatusFromGenericToCore(
            com.pelvanix.model.genericdevice.OperationalStatus genericAdminStatus) {

        String suffixStatus;
        try {
            suffixStatus = genericAdminStatus.toString().replace("OPER_", "");
            return OperationalStatus.valueOf(suffixStatus);
        } catch (Exception e) {
            return OperationalStatus.OTHER;
        }
    }

    /**
     * Here the marker is the "_DUPLEX" suffix, so a name like FULL_DUPLEX would become FULL if
     * DuplexType has that constant, and OTHER if not.
     */
    public static DuplexType convertDuplexTypeFromGenericToCore(
            com.pelvanix.model.genericdevice.DuplexType genericDuplexType) {

        String prefixStatus;
        try {
            prefixStatus = genericDuplexType.toString().replace("_DUPLEX", "");
            return DuplexType.valueOf(prefixStatus);
        } catch (Exception e) {
            return DuplexType.OTHER;
        }
    }

    /**
     * Follows the router-interface mapping, but it also treats an MTU of the text "null" as
     * absent, keeps every VLAN range, and sets mode and access VLAN. With props present and no
     * VLANs the set is emptied, while with no props it is set to null.
     */
    public static void populateNetworkInterfaceProps(SwitchPort switchPort, NetworkInterfaceProps niProps) {
        if (null != niProps) {
            /* Populate MTU */
            if (niProps.hasMtu() && !"null".equalsIgnoreCase(niProps.getMtu())) {
                try {
                    switchPort.setMtu(Integer.parseInt(niProps.getMtu()));
                } catch (Exception e) {
                    logger.debug("Got unknown MTU: {}", niProps.getMtu());
                    switchPort.setMtu(-1);
                }
            } else {
                switchPort.setMtu(-1);
            }
            /* Populate Speed */
            if (niProps.hasIfSpeedBps()) {
                try {
                    // Same parsing as for router interfaces: a number sets SET, a word naming an
                    // IfSpeedStatus constant sets that status, and anything else sets OTHER, each
                    // non-number with speed -1.
                    String tempIfSpeed = niProps.getIfSpeedBps().toUpperCase();
                    try {
                        long ifSpeed = Long.parseLong(tempIfSpeed);
                        switchPort.setIfSpeed(ifSpeed);
                        switchPort.setIfSpeedStatus(IfSpeedStatus.SET);
                    } catch (Exception e) {
                        /* Not numeric: set speed to default and try it as a status */
                        switchPort.setIfSpeed(-1L);
                        try {
                            switchPort.setIfSpeedStatus(IfSpeedStatus.valueOf(tempIfSpeed));
                        } catch (Exception e2) {
                            logger.debug("Got unknown IfSpeedBps: {}", tempIfSpeed);
                            switchPort.setIfSpeedStatus(IfSpeedStatus.OTHER);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Exception processing Interface speed : {}", niProps.getIfSpeedBps(), e);
                    switchPort.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
                    switchPort.setIfSpeed(-1L);
                }
            } else {
                switchPort.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
                switchPort.setIfSpeed(-1L);
            }
            /* Populate Administrative Status */
            if (niProps.hasAdministrativeStatus()) {
                switchPort
                        .setAdministrativeStatus(GDStoreConfigUtils
                                .convertAdminStatusFromGenericToCore(niProps.getAdministrativeStatus()));
            } else {
                switchPort.setAdministrativeStatus(AdministrativeStatus.NOT_CONFIGURED);
            }
            /* Populate Operational Status */
            if (niProps.hasOperationalStatus()) {
                switchPort
                        .setOperationalStatus(GDStoreConfigUtils
                                .convertOperStatusFromGenericToCore(niProps.getOperationalStatus()));
            } else {
                switchPort.setOperationalStatus(OperationalStatus.NOT_PRESENT);
            }
            /* Populate Physical Address */
            if (niProps.hasPhysicalAddress()) {
                switchPort.setPhysicalAddress(niProps.getPhysicalAddress());
            } else {
                switchPort.setPhysicalAddress(null);
            }

            /* Populate vlan */
            if (NullOrEmpty.isFalse(niProps.getVlansList())) {
                // Each range becomes one core Vlan, so a list of 10-20 and 30-30 yields two
                // entries; the set is assigned again after each one.
                Set<Vlan> vls = new HashSet<Vlan>();
                for (com.pelvanix.model.genericdevice.Vlan vlan : niProps.getVlansList()) {
                    vls.add(Vlan.create(vlan.getStart(), vlan.getEnd()));
                    switchPort.setVlans(vls);
                }
            } else {
                switchPort.setVlans(new HashSet<Vlan>());
            }
            /* Populate duplex */
            if (niProps.hasDuplex()) {
                switchPort.setDuplex(GDStoreConfigUtils
                        .convertDuplexTypeFromGenericToCore(niProps.getDuplex()));
            } else {
                switchPort.setDuplex(DuplexType.OTHER);
            }

            /* Populate switch port mode */
            if (niProps.hasMode()) {
                // No fallback here: a mode whose upper-cased name has no SwitchPortMode constant
                // throws IllegalArgumentException out of this method.
                switchPort.setMode(SwitchPortMode.valueOf(niProps.getMode().toString().toUpperCase()));
            } else {
                switchPort.setMode(null);
            }
            /* Populate access vlan */
            if (niProps.hasAccessVlan()) {
                // The single access VLAN is stored as a one-value range, so 10 becomes 10 to 10.
                switchPort.setAccessVlan(Vlan.create(niProps.getAccessVlan(), niProps.getAccessVlan()));
            } else {
                switchPort.setAccessVlan(null);
            }

            /* Populate connected */
            if (niProps.hasConnected()) {
                switchPort.setConnected(niProps.getConnected());
            } else {
                switchPort.setConnected(false);
            }

        } else {
            // Without props, the port is marked UP administratively and operationally, and the
            // fields that have no source are cleared or set to -1.
            switchPort.setMtu(-1);
            switchPort.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
            switchPort.setIfSpeed(-1L);
            switchPort.setAdministrativeStatus(AdministrativeStatus.UP);
            switchPort.setOperationalStatus(OperationalStatus.UP);
            switchPort.setPhysicalAddress(null);
            switchPort.setVlans(null);
            switchPort.setDuplex(null);
            switchPort.setMode(null);
            switchPort.setAccessVlan(null);
            switchPort.setConnected(false);
        }
    }
    /**
     * The id depends on the subtype: the router interface's own generic fqdn for CISCOASA, the
     * fqdn of the generic switch-port reference for BIGIP, and otherwise a Catalyst port id from
     * the core interface's interface name, which must therefore be set first. Any other string,
     * including CISCOASRXR or null, takes that last path.
     */
    public static String getSwitchPortFqdn(RouterInterface routerInterface,
            com.pelvanix.model.genericdevice.RouterInterface gdRouterInterface, String dsType) {
        String switchPortFqdn;
        if (CISCOASA.equalsIgnoreCase(dsType)) {
            switchPortFqdn = gdRouterInterface.getCprops().getFqdn();
        } else if (BIGIP.equalsIgnoreCase(dsType)) {
            switchPortFqdn = gdRouterInterface.getSwitchPort().getFqdn();
        } else {
            switchPortFqdn = CiscoUtils.getCiscoCatalystPortEntityId(routerInterface.getInterfaceName());
        }
        return switchPortFqdn;
    }
}
