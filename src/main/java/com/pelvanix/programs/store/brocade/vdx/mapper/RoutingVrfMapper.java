/*
 * Parses Brocade routing table text into Route objects for the base VRF mapper. Two rules share
 * the routes list. One handles directly connected routes, which have an interface but no next hop.
 * The other takes every remaining line and reads it as a route with a next hop and a source
 * protocol. Both rules find the network column the same way: it is field 0 or field 1, whichever
 * is first to parse as an IPv4 CIDR. Every other column is read relative to that offset.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRoutingVrfMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;

import org.slf4j.Logger;

public class RoutingVrfMapper extends AbstractRoutingVrfMapper {
    public RoutingVrfMapper(CiscoL3SwitchEntity coreObj,
            ISession session, int customerId,
            ListeningExecutorService executor,
            List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    @Override
    protected void processContent(String content, List<Route> routes) {
        TextProcessor tp = getTextProcessor(routes);
        tp.process(new StringReader(content));
    } 
    
    private TextProcessor getTextProcessor(final List<Route> routes) {
        return (new TextProcessorBuilder())
                    .rule((new Rule()).pattern("DIRECT").action(new Action() {
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            if (FIELDS.length < 7) {
                                RoutingVrfMapper.this.logger.info(
                                        "Unexpected fields line {}", LINE);
                                return;
                            }

                            // If neither field 0 nor field 1 is a CIDR, the offset stays 0. The
                            // network check below then rejects the row.
                            int offset = 0;
                            if (IpAddressUtils.isIPv4CIDR(FIELDS[0])) {
                                offset = 0;
                            } else if (IpAddressUtils.isIPv4CIDR(FIELDS[1])) {
                                offset = 1;
                            }

                            // The rule's pattern only means "DIRECT" appears somewhere on the
                            // line. A route is built only when the column after the network is
                            // DIRECT, compared without regard to case.
                            if (FIELDS[1 + offset].equalsIgnoreCase("DIRECT")) {
                                Route route = new Route();
                                String interfaceNamePrefix = FIELDS[2 + offset].trim();
                                // Ve interfaces are renamed to match RouterInterfaceMapper's
                                // "Vlan" plus number form, with no space. Other types keep a
                                // space, for example "Te 1/0/1".
                                if ("Ve".equalsIgnoreCase(interfaceNamePrefix)) {
                                    interfaceNamePrefix = "Vlan";
                                    route.setInterfaceName(interfaceNamePrefix + FIELDS[3 + offset].trim());
                                } else {
                                    route.setInterfaceName(interfaceNamePrefix
                                            + " " + FIELDS[3 + offset].trim());
                                }

                                String network = FIELDS[0 + offset];
                                if (!IpAddressUtils.isIPv4CIDR(network)) {
                                    RoutingVrfMapper.this.logger.warn(
                                            "Field {} is not an IP Address",
                                            network);
                                    return;
                                }

                                route.setNetwork(network);
                                route.setNextHop(null);
                                route.setSourceProtocol("direct");
                                routes.add(route);
                            }
                        }
                    }))
                    .rule((new Rule()).pattern(".*").action(new Action() {
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            // This check runs before the field count, so short DIRECT lines are
                            // not logged a second time by this rule.
                            if (LINE.contains("DIRECT")) {
                                return;
                            } // Direct routes are handled by the DIRECT rule.
                            if (FIELDS.length < 7) {
                                RoutingVrfMapper.this.logger.info(
                                        "Unexpected fields line {}", LINE);
                                return;
                            }

                            int offset = 0;
                            if (IpAddressUtils.isIPv4CIDR(FIELDS[0])) {
                                offset = 0;
                            } 
                            else if (IpAddressUtils.isIPv4CIDR(FIELDS[1])) {
                                offset = 1;
                            } 

                            // Relative to the network column, the next hop is one column later and
                            // the protocol name five columns later. With offset 1 and exactly 7
                            // fields, the protocol is field 6, the last one.
                            String nextHop = FIELDS[1 + offset];
                            String network = FIELDS[offset];
                            // The row is dropped, with a log entry, unless the network is an IPv4
                            // CIDR and the next hop is a plain IPv4 address. Header lines and rows
                            // whose next hop is not an address are filtered out here.
                            if (!checkValidCIDR(network, RoutingVrfMapper.this.logger)
                                    || !checkValidIPv4Addr(nextHop, RoutingVrfMapper.this.logger))
                                return;

                            Route route = new Route();
                            route.setInterfaceName(null);
                            route.setNetwork(network);
                            route.setNextHop(nextHop);
                            route.setSourceProtocol(FIELDS[5 + offset]);
                            routes.add(route);
                        }
                    })).build();
    }

  
    /**
     * Logs the rejected value at info level and returns false, so the caller can skip the row with
     * a single condition.
     */
    private static boolean checkValidCIDR(String cidr, Logger logger) {
        if (!IpAddressUtils.isIPv4CIDR(cidr)) {
            logger.info("Field {} is not an IP CIDR", cidr);
            return false;
        }
        return true;
    }

    /**
     * Same pattern as checkValidCIDR, but it requires a bare IPv4 address with no prefix length.
     */
    private static boolean checkValidIPv4Addr(String addr, Logger logger) {
        if (!IpAddressUtils.isIPv4Address(addr)) {
            logger.info("Field {} is not an IP Address", addr);
            return false;
        }
        return true;
    }
}
