/*
 * Parses a text route-table listing into Route objects for an AbstractRoutingVrfMapper subclass.
 * processContent builds a TextProcessor with three rules and feeds it the whole content through a
 * StringReader, and every rule appends to the same caller-owned routes list. One rule rejects
 * output that shows denied access or a pager prompt. One turns directly connected lines into
 * routes with an interface and no next hop, and one turns "via" lines into routes with a next hop
 * and no interface. Lines that fail a field-count or address check are logged and dropped rather
 * than stopping the parse.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRoutingVrfMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;

public class RoutingVrfMapper extends AbstractRoutingVrfMapper
{
    public RoutingVrfMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
                            ListeningExecutorService executor, List<SelfDescribingMessageDO> extractedMessages)
    {
        super(coreObj, session, customerId, executor, extractedMessages);
    }

    @Override
    protected void processContent(String content, List<Route> routes)
    {
        // A new processor is built on each call, so the rules capture the routes list passed in
        // here.
        TextProcessor tp = getTextProcessor(routes);
        tp.process(new StringReader(content));
    }

    private TextProcessor getTextProcessor(final List<Route> routes)
    {
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("Access denied|-More-").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        throw new IllegalArgumentException("Non privileged mode access");
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        // Blank lines have no fields to check, so they are skipped before the
                        // length test.
                        if (LINE.isEmpty())
                            return;

                        // C        10.7.131.0/24 is directly connected, vlan3000
                        // C        10.8.165.0/24 is directly connected, ethernet 1/2 for 174

                        //10.1.0.0/16 [110/20] via 10.7.133.246, 101:14:05:07, Vlan2220

                        if (FIELDS.length < 4)
                        {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }

                        // With fields split as in the samples above, FIELDS[3] is "directly" and
                        // FIELDS[5] is the interface, e.g. "vlan3000", or its type word, e.g.
                        // "ethernet". Lines whose first field is "L" are skipped.
                        if (!FIELDS[0].equalsIgnoreCase("L")
                                && FIELDS[3].equalsIgnoreCase("directly"))
                        {
                            // A "directly" line needs at least six fields to reach the interface
                            // name at FIELDS[5].
                            if (FIELDS.length < 6)
                            {
                                logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            Route route = new Route();
                            String interfaceName = FIELDS[5];
                            // "ethernet 1/2" is a type word and a port number in two fields.
                            if (FIELDS.length > 6 && Character.isDigit(FIELDS[6].charAt(0)))
                            {
                                // For "ethernet 1/2 for 174", FIELDS[6] is "1/2", which starts
                                // with a digit, so the name becomes "ethernet 1/2". For "vlan3000"
                                // there is no FIELDS[6] and the name stays "vlan3000".
                                interfaceName = FIELDS[5] + " " + FIELDS[6];
                            }
                            // The test is case-sensitive, so "vlan3000" from the sample does not
                            // match. A name beginning with "Vl" has that prefix stripped by
                            // CiscoUtils and "Vlan" put in front of the rest.
                            if (interfaceName.startsWith("Vl"))
                            {
                                interfaceName = "Vlan" +  CiscoUtils._stripCiscoPortPrefix(interfaceName, new String[] { "Vl" });
                            }
                            route.setInterfaceName(interfaceName);
                            // The network is checked only after the interface is set. If the check
                            // fails, the half-filled Route is dropped and nothing is added.
                            if (!IpAddressUtils.isIPv4CIDR(FIELDS[1]))
                            {
                                logger.warn("Field {} is not an IP Address", FIELDS[1]);
                                return;
                            }
                            route.setNetwork(FIELDS[1]);
                            // Connected routes carry no next hop and are tagged with the fixed
                            // source protocol "direct".
                            route.setNextHop(null);
                            route.setSourceProtocol("direct");
                            routes.add(route);
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("via").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        // Five fields are the fewest that reach the next hop at FIELDS[4].
                        if (FIELDS.length < 5)
                        {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }

                        Route route = new Route();

                        route.setInterfaceName(null);
                        if (!IpAddressUtils.isIPv4CIDR(FIELDS[1]))
                        {
                            logger.warn("Field {} is not an IP Address", FIELDS[1]);
                            return;
                        }
                        String nextHop = FIELDS[4].replaceAll(",", "");
                        if (!IpAddressUtils.isIPv4Address(nextHop))
                        {
                            logger.warn("Field {} is not an IP Address", FIELDS[4]);
                            return;
                        }
                        route.setNetwork(FIELDS[1]);
                        route.setNextHop(nextHop);
                        // The first field is stored unchanged as the source protocol, unlike the
                        // fixed "direct" used for connected routes.
                        route.setSourceProtocol(FIELDS[0]);

                        routes.add(route);
                    }
                }))
                .build();
        return tp;
    }
}
