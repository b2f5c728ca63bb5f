package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRouterInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

/**
 * Parses interface output for a VLAN interface (see example below) into a RouterInterface.
 */
public class VlanInterfaceMapper extends AbstractRouterInterfaceMapper {

    public VlanInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
                               ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {

        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    protected void processContent(String content,
                                  final Set<Boolean> skip,
                                  final List<String> vrfNames,
                                  final RouterInterface routerInterface) {

        // The address rule only appends, so earlier addresses are cleared first to avoid stale
        // entries.
        clearRouterIP(routerInterface);
        TextProcessor tp = getTextProcessor(skip, vrfNames, routerInterface);
        tp.process(new StringReader(content));
    }


    /**
     * Vlan10 is up, line protocol is down
     * Hardware is EtherSVI, address is 0011.2233.4455 (bia 0011.2233.4455)
     * Description: ABCD
     * Internet address is 203.0.113.3/24
     * MTU 1500 bytes, BW 1000000 Kbit, DLY 10 usec,
     * reliability 255/255, txload 38/255, rxload 101/255
     * Encapsulation ARPA, loopback not set, keepalive set (10 sec)
     * ARP type: ARPA, ARP Timeout 04:00:00
     * Last input 00:00:04, output never, output hang never
     * Last clearing of "show interface" counters 79w1d
     * Input queue: 0/75/0/0 (size/max/drops/flushes); Total output drops: 0
     * Queueing strategy: fifo
     * Output queue: 0/40 (size/max)
     * 5 minute input rate 1464000 bits/sec, 353 packets/sec
     * 5 minute output rate 661000 bits/sec, 245 packets/sec
     * L2 Switched: ucast: 88035 pkt, 22574357 bytes - mcast: 7342 pkt, 3326668 bytes
     * L3 in Switched: ucast: 20721754 pkt, 2324631926 bytes - mcast: 35 pkt, 3680 bytes mcast
     * L3 out Switched: ucast: 19632660 pkt, 2545767378 bytes mcast: 0 pkt, 0 bytes
     * 23895955 packets input, 1998898340 bytes, 0 no buffer
     * Received 2195 broadcasts, 0 runts, 0 giants, 0 throttles
     * 0 input errors, 0 CRC, 0 frame, 0 overrun, 0 ignored
     * 0 watchdog, 5016 multicast, 0 pause input
     * 0 input packets with dribble condition detected
     * 19632695 packets output, 2546119780 bytes, 0 underruns
     * 0 output errors, 0 interface resets
     * 7342 unknown protocol drops
     * 1061 output buffer failures, 0 output buffers swapped out
     */
    private TextProcessor getTextProcessor(final Set<Boolean> skip, final List<String> vrfNames, final RouterInterface routerInterface) {
        // Every rule is a no-op once the shared skip set contains true.
        TextProcessor tp = new TextProcessorBuilder().rule(new Rule().pattern("line protocol").action(new Action() {
                @Override
                public void execute(String[] fields, String line, int lineNum) {
                    if (skip.contains(true)) {
                        return;
                    }
                    // "Vlan10 is up, line protocol is down" gives 7 tokens; fields[2] is "up,".
                    if (fields.length < 7) {
                        logger.info("Unexpected fields line {}", line);
                        return;
                    }

                    routerInterface.setName(fields[0]);
                    // Both statuses follow only the first state. The line protocol state is
                    // ignored, and anything not starting with "up" (e.g. "administratively")
                    // counts as down.
                    if (fields[2].toLowerCase().startsWith("up")) {
                        routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                        routerInterface.setOperationalStatus(OperationalStatus.UP);
                        routerInterface.setConnected(true);
                    } else {
                        routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                        routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                        routerInterface.setConnected(false);
                    }
                }
            }))
            .rule(new Rule().pattern("MTU").action(new Action() {
                @Override
                public void execute(String[] fields, String line, int lineNum) {
                    if (skip.contains(true)) {
                        return;
                    }
                    // "MTU 1500 bytes, BW 1000000 Kbit," gives fields[1] = 1500 and fields[4] =
                    // 1000000.
                    if (fields.length < 5) {
                        logger.info("Unexpected fields line {}", line);
                        return;
                    }
                    try {
                        // If the MTU parses but the bandwidth does not, the MTU stays set and the
                        // speed status is not marked.
                        routerInterface.setMtu(Integer.parseInt(fields[1]));
                        // BW is in Kbit, so 1000000 becomes 1000000000 bits per second.
                        routerInterface.setIfSpeed(Long.parseLong(fields[4]) * 1000L);
                        routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                    } catch (NumberFormatException e) {
                        logger.error("Error in parsing - Line {}", line);
                    }
                }
            }))
            .rule(new Rule().pattern("Internet address is").action(new Action() {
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
                        String cidr = fields[3];
                        String[] parts = cidr.split("/");
                        if (parts.length == 2) {
                            RouterInterfaceHelper.addIpAddress(parts[0], Integer.parseInt(parts[1]), routerInterface);

                        }
                    } catch (NumberFormatException e) {
                        logger.error("Error in parsing - Line {}", line);
                    }
                }
            }))
            .rule(new Rule().pattern("VRF_NAME").action(new Action() {
                @Override
                public void execute(String[] fields, String line, int lineNum) {
                    if (skip.contains(true)) {
                        return;
                    }
                    if (fields.length < 2) {
                        logger.info("Unexpected fields line {}", line);
                        return;
                    }
                    String vrfName = fields[1];
                    // Appended as is; repeated VRF lines give duplicate names.
                    vrfNames.add(vrfName);
                }
            }))
            .build();
        return tp;
    }


}
