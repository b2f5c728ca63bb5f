/*
 * Fills one RouterInterface from the text of an interface listing by running the content through a
 * rule-based text processor that is built on each call. Each rule matches one kind of line and
 * sets properties from it: name and up/down states, MTU, IPv4 addresses, VRF membership and the
 * VLAN MAC address. All rules share the caller's skip set as a flag, and while it holds true every
 * rule except the management one returns at its start. VRF names are appended to the caller's
 * list.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRouterInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

/**
 * Parses router interface text from show ip interface CLI
 *
 */
public class RouterInterfaceMapper extends AbstractRouterInterfaceMapper {
    private static final String NEXT_READ_KEY = "next_read_key";

    public RouterInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    /**
     * Runs clearRouterIP on the interface first, then processes the whole content in one pass; the
     * processor is rebuilt on each call, so its rules write into this call's collections.
     */
    @Override
    protected void processContent(String content, final Set<Boolean> skip, final List<String> vrfNames,
            final RouterInterface routerInterface) {
        clearRouterIP(routerInterface);
        TextProcessor tp = getTextProcessor(skip, vrfNames, routerInterface);
        tp.process(new StringReader(content));
    }

    private TextProcessor getTextProcessor(final Set<Boolean> skip, final List<String> vrfNames,
            final RouterInterface routerInterface) {

        // Lines that match the management pattern only set the flag, and nothing in this processor
        // removes it, so the other rules ignore the rest of the content.
        TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("Management ").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                logger.debug("SKIPPING {}", line);
                skip.add(true);
            }
        })).rule(new TextProcessorBuilder.Rule().pattern("line protocol").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (skip.contains(true)) {
                    // Skip the management interface block
                    return;
                }
                // A status line needs at least eight fields; Vlan3 is up, line protocol is up
                // (connected) splits into Vlan3, is, up,, line, protocol, is, up, (connected),
                // which gives name Vlan3, administrative UP, operational UP and connected true.
                if (fields.length < 8) {
                    logger.info("Unexpected fields line {}", line);
                    return;
                }
                // 0 GigabitEthernet1/2 is administratively down, line protocol
                // is down
                // 7 Vlan3 is up, line protocol is up (connected)
                // 5 Vlan1 is up line protocol is up
                routerInterface.setName(fields[0]);
                // A dot anywhere in the name marks a sub-interface, so Ethernet1.100 gives true
                // and Vlan3 gives false.
                routerInterface.setSubInterface(fields[0].contains("."));

                // fields[2] gives the administrative state, for example "up," or "administratively"
                // or "down,". Only "administratively" maps to DOWN. The line protocol state gives
                // the operational state.
                if (fields[2].toLowerCase().startsWith("administratively")) {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                } else {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                }
                // The operational check reads the whole line in lower case, so any other wording,
                // such as line protocol is down, leaves the interface DOWN and not connected.
                if (line.toLowerCase().contains("line protocol is up")) {
                    routerInterface.setOperationalStatus(OperationalStatus.UP);
                    routerInterface.setConnected(true);
                } else {
                    routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                    routerInterface.setConnected(false);
                }

            }
        })).rule(new TextProcessorBuilder.Rule().pattern("MTU").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (skip.contains(true)) {
                    return;
                }
                if (fields.length < 4) {
                    logger.info("Unexpected fields line {}", line);
                    return;
                }
                // MTU 68 bytes, IP MTU 1500
                try {
                    // The MTU comes from the third field; a line that splits as IP, MTU, 1500,
                    // bytes gives 1500, while a non-numeric third field is logged and setMtu is
                    // not called.
                    routerInterface.setMtu(Integer.parseInt(fields[2]));
                } catch (NumberFormatException e) {
                    logger.error("Error in parsing - Line {}", line);
                }
            }
        })).rule(new TextProcessorBuilder.Rule().pattern("Internet address is").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (skip.contains(true)) {
                    return;
                }
                if (fields.length < 4) {
                    logger.info("Unexpected fields line {}", line);
                    return;
                }
                try {
                    // 3 Internet address is 172.27.41.59/24 std Management
                    // 1(optional) 4 Internet address is 172.27.41.234/24
                    String cidr = fields[3];
                    String[] parts = cidr.split("/");
                    if (parts.length == 2) {
                        RouterInterfaceHelper.addIpAddress(parts[0], Integer.parseInt(parts[1]), routerInterface);
                    }
                } catch (NumberFormatException e) {
                    logger.error("Error in parsing - Line {}", line);
                }
            }
        })).rule(new TextProcessorBuilder.Rule().pattern("VPN Routing/Forwarding").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (skip.contains(true)) {
                    return;
                }
                if (fields.length < 3) {
                    logger.info("Unexpected fields line {}", line);
                    return;
                }
                // VPN Routing/Forwarding "subscriber-sec-v4acl"

                String quotes = "\"";
                // Every double quote is stripped, so "subscriber-sec-v4acl" becomes
                // subscriber-sec-v4acl, and the name is appended with no duplicate check.
                String vrfName = fields[2].replaceAll(quotes, "");

                vrfNames.add(vrfName);

                logger.info("Interface {} belongs to vrf {}", routerInterface.getName(), vrfName);
            }
        })).rule(new TextProcessorBuilder.Rule().pattern("Hardware is Vlan").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (skip.contains(true)) {
                    return;
                }
                if (fields.length < 6) {
                    logger.info("Unexpected fields line {}", line);
                    return;
                }
                // Hardware is Vlan, address is aabb.cc00.0100 (bia
                // aabb.cc00.0100)
                if (ModelUtils.isMacAddress(fields[5])) {
                    routerInterface.setPhysicalAddress(fields[5]);
                } else {
                    logger.info("Did not find mac address for Vlan Interface from LINE {}", line);
                }
            }
        })).build();
        return tp;
    }
}
