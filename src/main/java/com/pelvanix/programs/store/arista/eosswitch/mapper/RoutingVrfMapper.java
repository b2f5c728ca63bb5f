/*
 * Turns a routing table listing into Route objects that are appended to the caller's list, using a
 * text processor built on each call. One rule throws on lines that show unprivileged or paged
 * output, one records directly connected routes with no next hop, and one records routes learned
 * via a next hop. The via rule keeps the network and protocol of its last accepted full route
 * line, so a following three-field line that names only another next hop adds a second route for
 * the same network.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRoutingVrfMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;

import org.slf4j.Logger;

/**
 * mapper for routing table command output
 * 
 *
 */
public class RoutingVrfMapper extends AbstractRoutingVrfMapper {
    public RoutingVrfMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    protected void processContent(String content, final List<Route> routes) {
        // A new processor and new continuation state are built on each call, so no previous-route
        // data carries over from one content to the next.
        TextProcessor tp = getTextProcessor(routes);
        tp.process(new StringReader(content));

    }

    private TextProcessor getTextProcessor(final List<Route> routes) {
        // Network and protocol of the previous route line, used by continuation lines
        final List<String> prevLineNetwork = Lists.newArrayList();
        // Each list holds at most one entry and serves as a mutable slot, because the anonymous
        // Action classes can only capture effectively final locals.
        final List<String> prevLineProtocol = Lists.newArrayList();

        // Any line containing Access denied or -More- throws IllegalArgumentException from the
        // action instead of being parsed.
        TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("Access denied|-More-").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                // response without enable indicates permission is denied
                // Abort Processing
               throw new IllegalArgumentException("Non privileged mode access");
            }
        })).rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                if (line.isEmpty()) {
                    return;
                }
                if (fields.length < 4) {
                    logger.info("Unable to process line {}", line);
                    return;
                }
                if (!fields[0].equalsIgnoreCase("L")&& fields[3].equalsIgnoreCase("directly")) {
                    if (fields.length < 6) {
                        logger.info("Unable to process line {}", line);
                        return;
                    }

                    Route route = new Route();
                    route.setInterfaceName(fields[5]);

                    // Routes out of Null0 are dropped after the interface name is set, so they
                    // never reach the list.
                    if ("Null0".equalsIgnoreCase(fields[5])) {
                        logger.info("Skipping route with Null0 interface. {}", line);
                        return;
                    }
                    if (!IpAddressUtils.isIPv4CIDR(fields[1])) {
                        logger.error("Field {} is not an IP Address", fields[1]);
                        return;
                    }
                    route.setNetwork(fields[1]);

                    route.setNextHop(null);
                    route.setSourceProtocol("direct");
                    routes.add(route);
                }
            }
        })).rule(new TextProcessorBuilder.Rule().pattern("via").action(new Action() {
            @Override
            public void execute(String[] fields, String line, int lineNum) {
                Route route = new Route();
                route.setInterfaceName(null);
                String nextHop = "";
                // The field count picks the layout: three fields is a continuation next hop, six
                // has a one-word protocol and seven has a two-word protocol; any other count is
                // only logged.
                switch (fields.length) {
                    case 3:
                        // continuation line of the previous route
                        if (prevLineNetwork.isEmpty() || prevLineProtocol.isEmpty()) {
                            logger.error("Unable to parse indirect route {}", line);
                            return;
                        }
                        nextHop = fields[1].replaceAll(",", "");
                        if (!checkValidIPv4Addr(nextHop, logger)) {
                            return;
                        }
                        route.setNetwork(prevLineNetwork.get(0));
                        route.setNextHop(nextHop);
                        route.setSourceProtocol(prevLineProtocol.get(0));
                        routes.add(route);
                        break;
                    case 6:
                        // S 0.0.0.0/0 [1/0] via 203.0.113.1
                        // B E 10.129.1.0/24 [200/0] via 203.0.113.10, 04:34:38

                        prevLineNetwork.clear();
                        // The stored network and protocol are cleared before validation, so if
                        // this line is rejected, a following continuation line is rejected too
                        // instead of being attached to an older route.
                        prevLineProtocol.clear();

                        nextHop = fields[4].replaceAll(",", "");
                        if (!checkValidCIDR(fields[1], logger) || !checkValidIPv4Addr(nextHop, logger)) {
                            return;
                        }
                        prevLineNetwork.add(fields[1]);
                        prevLineProtocol.add(fields[0]);

                        route.setNetwork(fields[1]);
                        route.setNextHop(nextHop);
                        route.setSourceProtocol(fields[0]);
                        routes.add(route);
                        break;
                    case 7:
                        // S*L 169.254.0.0/16 is directly connected, Null0
                        // 2
                        // O IA 10.129.20.0/24 [110/9] via 203.0.113.7, 04:34:38,
                        // GigabitEthernet0/1.1700
                        // 3 S 0.0.0.0/0 via 10.247.111.1, Management0
                        // 5 B E 203.0.113.0/24 [200/0] via 203.0.113.17, 04:34:38,
                        // GigabitEthernet0/1.99
                        prevLineNetwork.clear();
                        prevLineProtocol.clear();

                        nextHop = fields[5].replaceAll(",", "");
                        if (!checkValidCIDR(fields[2], logger) || !checkValidIPv4Addr(nextHop, logger)) {
                            return;
                        }
                        prevLineNetwork.add(fields[2]);
                        prevLineProtocol.add(fields[0] + " " + fields[1]);

                        route.setNetwork(fields[2]);
                        route.setNextHop(nextHop);
                        route.setSourceProtocol(fields[0] + " " + fields[1]);
                        routes.add(route);
                        break;
                    default:
                        logger.info("Unexpected fields line {}", line);
                }
            }

        })).build();
        return tp;
    }

    /*
     * checks whether the passed IPv4 addr is valid.
     * 
     * @param addr
     * 
     * @return
     */
    private static boolean checkValidIPv4Addr(String addr, Logger logger) {
        // The logger is passed in because the method is static; the method logs the rejected value
        // and returns false.
        if (!IpAddressUtils.isIPv4Address(addr)) {
            logger.info("Field {} is not an IP Address", addr);
            return false;
        }
        return true;
    }

    /*
     * checks whether the passed CIDR addr is valid.
     * 
     * @param cidr
     * 
     * @return
     */
    private static boolean checkValidCIDR(String cidr, Logger logger) {
        // Works like the address check, but applies to network fields that carry a prefix length.
        if (!IpAddressUtils.isIPv4CIDR(cidr)) {
            logger.info("Field {} is not an IP CIDR", cidr);
            return false;
        }
        return true;
    }
}
