/*
 * Turns the text of a Catalyst HSRP table into load-balance updates, one per data row. map() reads
 * the vendor object's text and runs a text processor over it. One rule switches parsing on at the
 * "Interface" header row. The other rule parses each later row into interface, state and virtual
 * IP, then hands them to the load-balance handler. The list of interfaces that already had an
 * Active row lives only for one map() call.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Catalyst switch's HSRP table ("show standby brief") and passes each group's state and
 * virtual IP to the load-balance handler, as the VRRP mapper does for VRRP:
 *
 * <pre>
 * Interface   Grp  Pri P State   Active          Standby         Virtual IP
 * Vl10        1    110 P Active  local           10.0.10.3       10.0.10.1
 * </pre>
 *
 * The "P" (preempt) column may be empty. Once an interface had an Active row, its later rows of
 * other groups are skipped, so the active group's address wins.
 */
public class HSRPMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    /**
     * Receives, for each accepted row, the customer, router NIC guid, HSRP state and virtual IP.
     */
    private final LoadbalanceStateAndIpHandler lbHandler;

    public HSRPMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
                      LoadbalanceStateAndIpHandler lbHandler) {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map() {
        com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity vendorObject = coreObj.getVendorObject();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                    vendorObject.getEntityType());
        String content = vendorObject.getEntityData();
        String managerId = vendorObject.getManagerId();
        // Filled in row order, so skipping works only when an interface's Active row comes before
        // its other groups; a Standby row read first is still passed on.
        List<String> activeInterfaces = new ArrayList<>();
        try {
            // A one-element array, because the anonymous actions can only capture effectively
            // final locals but must share this flag; rows before the header stay unparsed.
            final boolean[] seenHeader = {false};
            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                        @Override
                        public void execute(String[] fields, String line, int lineNum) {
                            if (!seenHeader[0]) {
                                return;
                            }
                            // Six fields is the shortest row kept, so a row whose Virtual IP
                            // column is missing still counts and gets a null virtual IP.
                            if (fields.length < 6) {
                                logger.warn("Error in HSRP line {}", line);
                                return;
                            }
                            int offset = "P".equals(fields[3]) ? 1 : 0;
                            String intf = getInterface(fields[0]);
                            String state = fields[3 + offset];
                            String virtualIp = fields.length > 6 + offset ? fields[6 + offset] : null;
                            // The HSRP interface is resolved to its bridged VLAN interface name,
                            // then to that interface's object guid under this manager.
                            String routerNicGuid = CiscoUtils.getObjectGuid(managerId,
                                    VlanBridgingService.getBridgedVlanInterfaceName(intf, managerId));
                            if ("Active".equals(state)) {
                                activeInterfaces.add(intf);
                            } else if (activeInterfaces.contains(intf)) {
                                logger.info("Skipping group addr {} for {} as an active one was saved earlier",
                                            virtualIp, intf);
                                return;
                            }
                            // A null virtual IP is let through, so the handler still gets the
                            // state.
                            if (virtualIp != null && !IpAddressUtils.isIPv4Address(virtualIp)) {
                                logger.error("Junk value (or IPv6) for load balance IP in LINE {}, leaving RI {} unchanged",
                                             line, intf);
                                return;
                            }
                            logger.info("For HSRP i/f {}, using IP {} & state {}", intf, virtualIp, state);
                            // A failure on one row is logged, and the remaining rows are still
                            // processed.
                            try {
                                lbHandler.process(customerId, routerNicGuid, state, virtualIp, LoadBalancedProtocol.HSRP);
                            } catch (Exception e) {
                                logger.error(String.format("Error in processing HSRP [%s]", line), e);
                            }
                        }
                    }))
                    .rule(new TextProcessorBuilder.Rule().pattern("Interface").action(new Action() {
                        @Override
                        public void execute(String[] fields, String line, int lineNum) {
                            seenHeader[0] = true;
                        }
                    }))
                    .build();
            tp.process(new StringReader(content));
        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are; checked ones are wrapped with the
            // vendor and canonical type in the message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                                       coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config",
                                       e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * The interface name as the router interfaces are named: "Vl10" becomes "Vlan10", a port name
     * takes its Catalyst short form ("GigabitEthernet1/0/1" gives "Gi1/0/1"), anything else stays.
     */
    private static String getInterface(String ifName) {
        // Checked before "Vl" because "Vlan10" also starts with "Vl" and would otherwise become
        // "Vlanan10".
        if (ifName.startsWith("Vlan")) {
            return ifName;
        }
        if (ifName.startsWith("Vl")) {
            return "Vlan" + ifName.substring(2);
        }
        // Names that the utility cannot shorten (it returns null) are kept as given.
        String port = CiscoUtils.getCiscoCatalystPortEntityId(ifName);
        return port != null ? port : ifName;
    }
}
