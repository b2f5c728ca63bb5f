/*
 * Builds a map from port entity id to that port's VLANs by reading a table whose header is VLAN
 * Name Status Ports. Two rules see every line: one turns a shared in-table flag on at the header
 * and off at the next empty line, and the other parses rows only while the flag is on. A full row
 * adds its VLAN to each port listed from the fourth field on, and a wrapped line that holds only
 * ports adds the VLAN of the last full row.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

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

/**
 * This Mapper takes the output of a CLI to know VLANS on a port. On a port there can be multiple VLAN
 * ids. The VLANS are collected from 'show vlan' output. Example: 'show vlan' PORT-CHANNEL::1 has VLAN IDs
 * 1,2,5 ETHERNET::1/2 has VLAN IDs 1,3,4 ETHERNET::1/3 has VLAN IDs 2,4,6
 * 
 *
 */
public class VlanMapper extends AbstractVlanMapper {
    /**
     * Stored in nextReadKeys only as a marker that parsing is inside the VLAN table.
     */
    private static final String NEXT_READ_KEY = "next_read_key";

    public VlanMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvanix.programs.store.common.switchentity.mapper.AbstractVlanMapper#
     * isPortChannel(java.lang.String)
     */
    @Override
    protected boolean isPortChannel(String portId) {
        return CiscoUtils.isCiscoPortChannelPort(portId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvanix.programs.store.common.switchentity.mapper.AbstractVlanMapper#
     * getPortVlansMap(java.lang.String)
     */
    @Override
    protected Map<String, List<Vlan>> getPortVlansMap(String content) {
        // A fresh map is built on each call; ports never listed in any row are absent from it.
        final Map<String, List<Vlan>> portVlansMap = new HashMap<String, List<Vlan>>();

        TextProcessor tp = getTextProcessor(portVlansMap);
        tp.process(new StringReader(content));
        
        return portVlansMap;
    }

    private TextProcessor getTextProcessor(final Map<String, List<Vlan>> portVlansMap) {                
        // The set serves as an on/off flag holding NEXT_READ_KEY, and prevVlan as a single slot
        // for the VLAN id of the last full row; both live only as long as this processor.
        final Set<String> nextReadKeys = Sets.newHashSet();
        final List<String> prevVlan = Lists.newArrayList();
        
        TextProcessor tp = new TextProcessorBuilder()
        .rule(new TextProcessorBuilder.Rule().pattern(".*")
                        .action(new Action() {
                            @Override
                            public void execute(String[] fields, String line, int lineNum) {
                                // Rows are read only between the header and the next empty line,
                                // and separator lines within that span are passed over.
                                if(nextReadKeys.contains(NEXT_READ_KEY) && !MapperUtils.isSeparatorLine(line)) {
                                            
                                        if(isPortsOnlyLine(fields)) {
                                                // A ports-only line that comes before any full row
                                                // has no VLAN to attach to, so it is logged and
                                                // ignored.
                                                if(prevVlan.isEmpty()) {
                                                    logger.error("Error in parsing line {} ", line);
                                                    return;
                                                }
                                                for (String field : fields) {
                                                    processPortField(line, prevVlan.get(0), field, portVlansMap);
                                                }
                                            } else {
                                                // Rows with fewer than four fields, such as a VLAN
                                                // with no ports, are ignored and leave prevVlan
                                                // holding the earlier VLAN.
                                                if(fields.length < 4) return;
                                                
                                                String vlan = fields[0];
                                                prevVlan.clear();
                                                prevVlan.add(vlan);
                                                
                                                // For 10, users, active, Et1,, Et2 this stores 10
                                                // and adds the VLANs for 10 to each listed port that
                                                // passes the port checks; an exception skips the
                                                // rest of that line's ports and is only logged.
                                                try {
                                                    for(int i=3;i<fields.length;i++) {
                                                        processPortField(line, vlan, fields[i], portVlansMap);
                                                    }
                                                } catch (Exception e) {
                                                    logger.error("Error in parsing line {} Error \"{}\"", line, e.getMessage());
                                                }                                                
                                            }
                                }
                            }
                        })
        )
        .rule(new TextProcessorBuilder.Rule().pattern(".*")
                        .action(new Action() {
                            @Override

                            public void execute(String[] fields, String line, int lineNum) {
                                // The header turns the flag on, and an empty line turns it off
                                // while it is on, so each of several tables in one content is
                                // read.
                                if (isHeaderLine(fields)) {
                                    nextReadKeys.add(NEXT_READ_KEY);
                                }

                                else if (NullOrEmpty.isTrue(line) 
                                            && nextReadKeys.contains(NEXT_READ_KEY)) {
                                    nextReadKeys.remove(NEXT_READ_KEY);
                                }
                            }
                        })
        ).build();
        
        return tp;
    }
    
    private void processPortField(String line, String vlan, String field, Map<String, List<Vlan>> portVlansMap) {
        String port = field.replaceFirst(",", "");
        // Only the first comma of the port and every asterisk of the VLAN id are removed, so 10*
        // becomes 10 and Et1, becomes Et1.
        vlan = vlan.replace("*", "");
        
        logger.info("in processPortField, processing port {}", port);
        if (port.startsWith("PEt") || port.startsWith("PPo")) {
            // Skip processing Logical PortChannel Ports
            logger.info("Skipping processing of port {}", port);
            return;
        } 
        
        // Port-channel ports are accepted here and in isPortsOnlyLine, so a wrapped line holding
        // one continues the previous row.
        if(!CiscoUtils.isMgmtInterface(port)
                 && !CiscoUtils.isEthernetInterface(port)
                 && !CiscoUtils.isCiscoPortChannelPort(port)) {
            logger.error(
                    "Error in parsing line {} unsupported port id {}",
                    line, port);
            return;
        }
        
        // Ports are keyed by entity id, and the VLANs from CiscoUtils.getVlans are appended with
        // no duplicate check, so a port listed twice under one VLAN gets that VLAN twice.
        String portId = getPortEntityId(port);
        List<Vlan> vlans = portVlansMap.get(portId);
        
        if (vlans == null) {
            vlans = new ArrayList<>();
            portVlansMap.put(portId, vlans);
        }
        
        vlans.addAll(CiscoUtils.getVlans(vlan));
    }
    
    
    
    /**
     * True only when every field, after its first comma is removed, is a PEt or PPo member or a
     * management, ethernet or port-channel port; a single other field makes the line a full row.
     */
    private boolean isPortsOnlyLine(String[] fields) {

        for(String field : fields) {
            String port = field.replaceFirst(",", "");
            
            if (port.startsWith("PEt") || port.startsWith("PPo")) {
                continue;
            }
            
            
            if(CiscoUtils.isMgmtInterface(port)
                     || CiscoUtils.isEthernetInterface(port)
                     || CiscoUtils.isCiscoPortChannelPort(port)) {
               continue;
            }
            
            return false;
        }

        return true;
    }

    private String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    private boolean isHeaderLine(String[] fields) {
        // The header must be exactly the four fields VLAN, Name, Status and Ports, in that case
        // and order.
        if (fields.length != 4) {
            return false;
        }
        return "VLAN".equals(fields[0]) && "Name".equals(fields[1])
                && "Status".equals(fields[2]) && "Ports".equals(fields[3]);
    }

}
