/*
 * Reads a VLAN table listing into a map from each port entity id to the VLANs on that port.
 * getPortVlansMap runs a TextProcessor over the content with two catch-all rules, and these share
 * two holders created per call. The first holder is a set used as an on/off flag, switched on by a
 * "VLAN Name Ports Type" header and off by an empty line. The second is a one-element list holding
 * the VLAN of the last full row. While the flag is on, a row with at least four fields starts a
 * new VLAN from its first and third fields, and a line made only of port tokens continues the
 * previous row's VLAN. Each port token is filtered, turned into an entity id and expanded if it
 * names a range, and then the row's VLANs are appended to its list.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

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

public class VlanMapper extends AbstractVlanMapper
{
    /**
     * This is the only value ever put in NEXT_READ, so its presence in that set marks that parsing
     * is inside the table body.
     */
    private final static String NEXT_READ_KEY = "next_read_key";

    public VlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected boolean isPortChannel(String portId) {
        return CiscoUtils.isCiscoPortChannelPort(portId);
    }

    @Override
    protected Map<String, List<Vlan>> getPortVlansMap(String content)
    {
        Map<String, List<Vlan>> portVlansMap = new HashMap<String, List<Vlan>>();
        TextProcessor tp = getTextProcessor(portVlansMap);
        tp.process(new StringReader(content));
        return portVlansMap;
    }


    private TextProcessor getTextProcessor(final Map<String, List<Vlan>> portVlansMap)
    {
        // Both holders are final locals captured by the anonymous rules, so each getPortVlansMap
        // call gets its own state. PREV_VLAN holds at most one entry, because it is cleared before
        // each new row's VLAN is added.
        final Set<String> NEXT_READ = Sets.newHashSet();
        final List<String> PREV_VLAN = Lists.newArrayList();

        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        // Separator lines inside the table are ignored even while the flag is on.
                        if (NEXT_READ.contains(NEXT_READ_KEY) && !MapperUtils.isSeparatorLine(LINE))
                        {
                            if (isPortsOnlyLine(FIELDS))
                            {
                                // A port-only line that comes before any full row has no VLAN to
                                // attach to, so it is logged and skipped.
                                if (PREV_VLAN.isEmpty())
                                {
                                    logger.error("Error in parsing line {} ", LINE);
                                    return;
                                }
                                // An exception from one token, such as a non-numeric range in
                                // expandPortIdRangesIfPresent, is logged and skips the rest of
                                // this line only.
                                try
                                {
                                    for (String field : FIELDS)
                                    {
                                        processPortField(LINE, PREV_VLAN.get(0), field, portVlansMap);
                                    }
                                }
                                catch (Exception e)
                                {
                                    logger.error("Error in parsing line {} Error \"{}\"", LINE, e.getMessage());
                                }
                            }
                            else if (FIELDS.length >= 4)
                            {
                                // In a full row, FIELDS[0] is the VLAN text and FIELDS[2] is the
                                // ports field. The VLAN is recorded so that following port-only
                                // lines inherit it.
                                String vlan = FIELDS[0];
                                PREV_VLAN.clear();
                                PREV_VLAN.add(vlan);

                                try
                                {
                                    processPortField(LINE, vlan, FIELDS[2], portVlansMap);
                                }
                                catch (Exception e)
                                {
                                    logger.error("Error in parsing line {} Error \"{}\"", LINE, e.getMessage());
                                }
                            }
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        // A header turns the flag on even if it is already on, so every later
                        // full-width row is parsed until a blank line.
                        if (isHeaderLine(FIELDS))
                        {
                            NEXT_READ.add(NEXT_READ_KEY);
                        }
                        else if (NullOrEmpty.isTrue(LINE) && NEXT_READ.contains(NEXT_READ_KEY))
                        {
                            // An empty line ends the table, so later lines are not read as rows
                            // until another header appears.
                            NEXT_READ.remove(NEXT_READ_KEY);
                        }
                    }
                }))
                .build();
        return tp;
    }

    /**
     * Splits a comma-separated ports field and skips, with a warning, any token that is not a
     * management, Ethernet or port-channel port. For each remaining token, it appends the VLANs
     * that CiscoUtils.getVlans derives from the vlan text to every port id the token expands to. A
     * port listed under several rows gets each row's VLANs appended to one list, created on first
     * use, and duplicates are not removed.
     */
    private void processPortField(String LINE, String vlan, String field, Map<String, List<Vlan>> portVlansMap)
    {
        String[] ports = field.split(",");
        for (String port : ports)
        {
            if (!CiscoUtils.isMgmtInterface(port) && !CiscoUtils.isEthernetInterface(port) && !CiscoUtils.isCiscoPortChannelPort(port))
            {
                logger.warn("Error in parsing line {} unsupported port id {}", LINE, port);
                continue;
            }

            // The token is converted to an entity id before range expansion, so any range is
            // expanded on the converted form.
            String portId = getPortEntityId(port);
            List<String> portIds = expandPortIdRangesIfPresent(portId);
            for(String pId : portIds) {

                List<Vlan> vlans = portVlansMap.get(pId);
                if (vlans == null)
                {
                    vlans = new ArrayList<Vlan>();
                    portVlansMap.put(pId, vlans);
                }

                vlans.addAll(CiscoUtils.getVlans(vlan));
            }
        }
    }

    /**
     * Expands an id containing "-" into one id per number from the start to the end, inclusive,
     * with the text before the numbers kept as a prefix. For example, "1/0/1-3" has prefix "1/0/"
     * and gives "1/0/1", "1/0/2" and "1/0/3". A port-channel id gets "Po" before each number once
     * its own prefix is stripped, and an id with neither form gets no prefix. A start above the
     * end gives an empty list, and a non-numeric part throws NumberFormatException. An id without
     * "-", or a null id, is returned alone in a one-element list.
     */
    private List<String> expandPortIdRangesIfPresent(String portId)
    {
        ArrayList<String> retVal = new ArrayList<String>();
        if(portId != null && portId.contains("-")) {
            String prefix = "";
            String portRange = portId;
            if(CiscoUtils.isCiscoPortChannelPort(portId))
            {
                prefix = "Po";
                portRange = CiscoUtils.stripCiscoPortChannelPortPrefix(portId);
            }
            else if(portId.contains("/"))
            {
                int index = portId.lastIndexOf("/");
                prefix = portId.substring(0,index + 1);
                portRange = portId.substring(index + 1);
            }
            String portRangeSplit[] = portRange.split("-");
            // Only the first two parts of the split are used, and the end bound is parsed again on
            // each loop test.
            for(int i = Integer.parseInt(portRangeSplit[0]); i <= Integer.parseInt(portRangeSplit[1]); i++){
                retVal.add(prefix + i);
            }
            return retVal;
        }
        retVal.add(portId);
        return retVal;
    }

    /**
     * Management, Ethernet and port-channel tokens pass this test, as in processPortField, so a
     * wrapped line holding a port channel continues the previous row.
     */
    private boolean isPortsOnlyLine(String[] FIELDS)
    {
        for (String field : FIELDS)
        {
            String[] ports = field.split(",");
            for (String port : ports)
            {
                if (!CiscoUtils.isMgmtInterface(port) && !CiscoUtils.isEthernetInterface(port) && !CiscoUtils.isCiscoPortChannelPort(port))
                {
                    return false;
                }
            }
        }

        return true;
    }

    private String getPortEntityId(String port)
    {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    /**
     * A header must be exactly four case-sensitive fields; any other width or spelling leaves the
     * flag unchanged.
     */
    private boolean isHeaderLine(String[] FIELDS)
    {
        if (FIELDS.length != 4) return false;
        return "VLAN".equals(FIELDS[0]) && "Name".equals(FIELDS[1]) && "Ports".equals(FIELDS[2]) && "Type".equals(FIELDS[3]);
    }
}
