/*
 * Turns the text of a VLAN table, laid out as in the sample inside the row rule, into a map from
 * port entity id to that port's VLANs. getPortVlansMap runs a two-rule TextProcessor over the
 * content. The two rules share two captured locals. One is a set used as an in-table flag, which
 * is set at the header row and cleared at an empty line. The other is a one-element list holding
 * the last full row's VLAN id, which ports-only continuation lines reuse.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractVlanMapper;
import com.pelvanix.programs.store.common.switchentity.mapper.MapperUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VlanMapper extends AbstractVlanMapper {
    /**
     * Sole element ever put in the nextRead set; its presence means the lines being read are
     * inside the table body.
     */
    private static final String NEXT_READ_KEY = "next_read_key";

    public VlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected boolean isPortChannel(String portId) {
        return CiscoUtils.isCiscoPortChannelPort(portId);
    }

    @Override
    protected Map<String, List<Vlan>> getPortVlansMap(String content) {
        Map<String, List<Vlan>> portVlansMap = new HashMap<>();
        TextProcessor tp = getTextProcessor(portVlansMap);
        tp.process(new StringReader(content));
        return portVlansMap;
    }

    private TextProcessor getTextProcessor(final Map<String, List<Vlan>> portVlansMap) {
        // Used only as a mutable flag, since the anonymous actions can capture only final locals.
        final Set<String> nextRead = Sets.newHashSet();
        // Holds at most one element, the VLAN id of the most recent full row, so a wrapped
        // ports-only line can be credited to it.
        final List<String> prevVlan = Lists.newArrayList();



        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule()
                        .pattern(".*")
                        .action(new Action() {
                            @Override
                            public void execute(String[] fields, String line, int lineNum) {
                                // Rows are parsed only once the header rule has set the flag, and
                                // separator rows such as the dashes under the header are passed
                                // over.
                                if (nextRead.contains(NEXT_READ_KEY) && !MapperUtils.isSeparatorLine(line)) {

                                    // A wrapped line such as 'Fa0/46, Fa0/47' has no VLAN, name or
                                    // status, so all its fields are ports of the previous row's
                                    // VLAN.
                                    if (isPortsOnlyLine(fields)) {
                                        if (prevVlan.isEmpty()) {
                                            // A ports-only line before any full row has no VLAN to
                                            // attach to, so it is logged and dropped.
                                            logger.error("Error in parsing line {} ", line);
                                            return;
                                        }
                                        for (String field : fields) {
                                            processPortField(line, prevVlan.get(0), field, portVlansMap);
                                        }
                                        return;

                                    }
/*
                                   VLAN Name                             Status    Ports
                                    ---- -------------------------------- --------- -------------------------------
                                    1    default                          active    Vl1, Fa0/45
                                    10   notDefined                       active    Fa0/20, Fa0/41
                                    12   notDefined                       active    Fa0/3, Fa0/4
                                    13   notDefined                       active
                                    */

                                    if (fields.length < 4) {
                                        // Rows with no ports, like VLAN 13 in the sample, have
                                        // only three fields and add nothing.
                                        return;
                                    }

                                    String vlan = fields[0];
                                    // Replaces rather than appends, so the list keeps only this
                                    // row's VLAN for the continuation lines that follow.
                                    prevVlan.clear();
                                    prevVlan.add(vlan);
                                    try {
                                        // Fields 0 to 2 are VLAN, name and status, and ports start
                                        // at index 3; the row for VLAN 10 gives 'Fa0/20,' and
                                        // 'Fa0/41'.
                                        for (int i = 3; i < fields.length; i++) {
                                            processPortField(line, vlan, fields[i], portVlansMap);
                                        }
                                    } catch (Exception e) {
                                        // A failure stops this row's remaining ports, but ports
                                        // already added to the map stay.
                                        logger.error("Error in parsing line {} Error \"{}\"", line, e.getMessage());
                                    }
                                }
                            }
                        }))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern(".*")
                        .action(new Action() {
                            @Override
                            public void execute(String[] fields, String line, int lineNum) {
                                // check if next line starts port section
                                if (isHeaderLine(fields)) {
                                    // Marks that the lines after this header belong to the table
                                    // body.
                                    nextRead.add(NEXT_READ_KEY);
                                } else if (NullOrEmpty.isTrue(line) && nextRead.contains(NEXT_READ_KEY)) {
                                    nextRead.remove(NEXT_READ_KEY);
                                }
                            }
                        }))
                .build();
        return tp;
    }

    /**
     * Adds the VLANs for one VLAN id string to one port's list, creating that list on first use; a
     * port listed under several VLANs collects all of them in row order.
     */
    private void processPortField(String line, String vlan, String field, Map<String, List<Vlan>> portVlansMap) {
        // Drops the comma the port column leaves after each port but the last, e.g. 'Fa0/20,'
        // becomes 'Fa0/20'.
        String port = field.replaceFirst(",", "");
        // Only ids that CiscoUtils accepts as management or Ethernet interfaces are mapped; any
        // other id is logged and skipped.
        if (!CiscoUtils.isMgmtInterface(port) && !CiscoUtils.isEthernetInterface(port)) {
            logger.error("Error in parsing line {} unsupported port id {}", line, port);
            return;
        }
        String portId = getPortEntityId(port);
        List<Vlan> vlans = portVlansMap.get(portId);
        if (vlans == null) {
            vlans = new ArrayList<>();
            portVlansMap.put(portId, vlans);
        }
        // The VLANs are appended, not merged, so a port listed twice under one VLAN gets repeated
        // entries.
        vlans.addAll(CiscoUtils.getVlans(vlan));
    }

    /**
     * True only when every field, with its comma stripped, is a management or Ethernet port; a
     * single name or status field makes it false, and an empty field array counts as true.
     */
    private boolean isPortsOnlyLine(String[] fields) {
        for (String field : fields) {
            String port = field.replaceFirst(",", "");
            if (!CiscoUtils.isMgmtInterface(port) && !CiscoUtils.isEthernetInterface(port)) {
                return false;
            }
        }
        return true;
    }

    private String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);

    }

    private boolean isHeaderLine(String[] fields) {
        // Matches only the exact four-word header 'VLAN Name Status Ports'; any other field count,
        // word or case is not a header.
        if (fields.length != 4) {
            return false;
        }
        return "VLAN".equals(fields[0]) && "Name".equals(fields[1])
                && "Status".equals(fields[2]) && "Ports".equals(fields[3]);

    }


}
