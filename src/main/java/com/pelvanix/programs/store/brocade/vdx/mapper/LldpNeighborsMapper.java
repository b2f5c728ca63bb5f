/*
 * Turns a Brocade VDX neighbor report into DeviceNeighborInfo records. The report is JSON, and its
 * LldpNeighbors and ISLNeighbors entries each hold a block of CLI text. getNeighbors sends each
 * block to its own line parser and concatenates the results, LLDP first. The LLDP parser builds
 * one BrocadeDeviceNeighborInfo per interface section and keeps only sections that carry enough
 * data. Port names from both parsers become entity ids through the Catalyst port-id helper, so
 * they match ports named the same way elsewhere.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractCdpLldpNeighborsMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LldpNeighborsMapper extends AbstractCdpLldpNeighborsMapper {

    public LldpNeighborsMapper(CiscoL3SwitchEntity coreObj,
            ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor); 
    }
    
    /**
     * Either key may be absent or null, and then that block adds nothing. A report with neither
     * key yields an empty list, not an error.
     */
    @Override
    protected List<DeviceNeighborInfo> getNeighbors(String content) {
        try {
            List<DeviceNeighborInfo> neighbors = new ArrayList<>();
            // A malformed JSON body throws here, and the catch below turns it into a
            // RuntimeException whose message carries the whole content.
            Map<String, Object> info = CommonUtils.jsonObjectToHashMap(content);
            logger.debug("Mapping device info from content {}", content);
            // The cast assumes the value is a String. Any other type throws ClassCastException,
            // which the catch rethrows unchanged because it is already a RuntimeException.
            String lldp_info = (String) info.get("LldpNeighbors");
            if (lldp_info != null) {
                neighbors.addAll(getLldpNeighbors(lldp_info));
            }
            String isl_info = (String) info.get("ISLNeighbors");
            if (isl_info != null) {
                neighbors.addAll(getISLNeighbors(isl_info));
            }
            return neighbors;
        } catch (Exception e) {
            String msg = String.format("Error processing neighbor info for Brocade Switch %s", 
                     content);
             logger.error(msg);
             // Runtime exceptions are rethrown as they are. Only checked exceptions are wrapped
             // with the formatted message.
             Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }
    
    
    /**
     * Parses one ISL row per line. Each row with enough fields becomes one neighbor that has a
     * local port, a remote port and a remote device.
     */
    protected List<DeviceNeighborInfo> getISLNeighbors(String content) {
        final List<DeviceNeighborInfo> neighbors = new ArrayList<>();
        TextProcessor tp = (new TextProcessorBuilder())
            .rule((new Rule())
                    .pattern(".*")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            // Headers, separators and short lines have fewer than 10 fields and
                            // are skipped without logging.
                            if (FIELDS.length < 10)
                                return;
                            try {
                                // The port type and number sit in separate fields and are joined
                                // with a space. For example, fields 1 and 2 holding "Te" and
                                // "1/0/1" give "Te 1/0/1", which is then mapped to an entity id.
                                // Fields 4 and 5 form the remote port in the same way.
                                String localPortId = 
                                        getPortEntityId(FIELDS[1] + " " + FIELDS[2]);
                                String remotePortId = 
                                        getPortEntityId(FIELDS[4] + " " + FIELDS[5]);
                                // The remote device name may be quoted in the output, so every
                                // double quote is removed. For example, "sw2" becomes sw2.
                                String remoteDevice = FIELDS[9].replaceAll("\"", "");
                                DeviceNeighborInfo neighbor = new DeviceNeighborInfo();
                                neighbor.setLocalPortId(localPortId);
                                neighbor.setNeighborPortId(remotePortId);
                                neighbor.setDeviceId(remoteDevice);
                                neighbors.add(neighbor);
                            } catch (Exception e) {
                                // A failure on one row is logged and only that row is dropped.
                                // Parsing goes on with the next line.
                                logger.error("Exception processing ISL from {}. Exception is {}",
                                        LINE, e.getMessage());
                            }
                        }

                    }))
            .build();
        tp.process(new StringReader(content));
        return neighbors;
    }

    
    /**
     * Parses sectioned LLDP output. The three rules share the neighbors list, and each later line
     * fills in the most recently opened section. Lines that come before any section header are
     * rejected by the precondition checks.
     */
    protected List<DeviceNeighborInfo> getLldpNeighbors(String content) {
        // Partial records are collected here first. They are turned into DeviceNeighborInfo only
        // after the whole text has been read, because a section's fields arrive on separate lines.
        final List<BrocadeDeviceNeighborInfo> neighbors = new ArrayList<>();
        TextProcessor tp = (new TextProcessorBuilder())

                .rule((new Rule())
                        .pattern("Neighbors for Interface")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE,
                                    int LINE_NUM) {
                                BrocadeDeviceNeighborInfo neighbor = new BrocadeDeviceNeighborInfo();
                                neighbors.add(neighbor);
                                // Everything after the header text is the local port name. For
                                // example, "Neighbors for Interface Te 1/0/3" gives "Te 1/0/3".
                                String localPort = LINE.replace("Neighbors for Interface", "").trim();
                                neighbor.setLocalPortId(getPortEntityId(localPort));
                            }

                        }))
                .rule((new Rule())
                        .pattern("Remote Interface:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE,
                                    int LINE_NUM) {
                                try {
                                    // These checks require an open section with a local port and
                                    // no remote port yet. A second Remote Interface line in the
                                    // same section fails the last check and is logged and ignored,
                                    // so the first value is kept.
                                    Preconditions.checkState(neighbors.size() > 0);
                                    BrocadeDeviceNeighborInfo currNeighbor = 
                                            neighbors.get(neighbors.size() - 1);
                                    Preconditions.checkNotNull(currNeighbor.getLocalPortId());
                                    Preconditions.checkState(currNeighbor.getNeighborPortId() == null);
                                    String neighborPort = LINE.replace("Remote Interface:", "").trim();
                                    // The port may be followed by "(Remote Interface MAC: ...)".
                                    // The text between the brackets, with its label removed, is
                                    // stored as the MAC only if ModelUtils accepts it as a MAC
                                    // address.
                                    int openBracketIndex = neighborPort.indexOf("(");
                                    if (openBracketIndex != -1) {
                                        
                                        int closeBracketIndex = neighborPort.indexOf(")");
                                        if (closeBracketIndex != -1) {
                                            String neighborPortMac = neighborPort.substring(openBracketIndex + 1, closeBracketIndex);
                                            neighborPortMac = neighborPortMac.replace("Remote Interface MAC:", "").trim();
                                            if (ModelUtils.isMacAddress(neighborPortMac)) {
                                                currNeighbor.setNeighborPortMac(neighborPortMac);
                                            } else {
                                                logger.warn("Invalid Neighbor port mac {}", neighborPortMac);
                                            }
                                        }
                                        // Anything from "(" onward is cut off, even when there is
                                        // no ")". For example, "Te 2/0/5 (Remote Interface MAC:
                                        // ...)" leaves the port "Te 2/0/5".
                                        neighborPort = neighborPort.substring(0, openBracketIndex).trim();
                                    }
                                    currNeighbor.setNeighborPortId(getPortEntityId(neighborPort));
                                } catch (Exception e) {
                                    logger.error("Exception trying to set Remote Interface from Line {}. Exception is {}",
                                        LINE, e.getMessage());
                                }
                            }

                        }))
                .rule((new Rule())
                        .pattern("System Name:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE,
                                    int LINE_NUM) {
                                try {
                                    Preconditions.checkState(neighbors.size() > 0);
                                    BrocadeDeviceNeighborInfo currNeighbor = 
                                            neighbors.get(neighbors.size() - 1);
                                    Preconditions.checkNotNull(currNeighbor.getLocalPortId());
                                    // Only the first System Name line in a section is used. A
                                    // repeat fails this check and is logged.
                                    Preconditions.checkState(currNeighbor.getDeviceId() == null);
                                    String neighborDevice = LINE.replace("System Name:", "").trim();
                                    // A bracketed suffix after the system name is dropped. For
                                    // example, "sw3 (extra)" becomes "sw3".
                                    int bracketIndex = neighborDevice.indexOf("(");
                                    if (bracketIndex != -1) {
                                        neighborDevice = neighborDevice.substring(0, bracketIndex).trim();
                                    }
                                    currNeighbor.setDeviceId(neighborDevice);
                                } catch (Exception e) {
                                    logger.error("Exception trying to set " +
                                        "System Name from Line {}. Exception is {}",  
                                        LINE, e.getMessage());
                                }
                            }

                        }))
                .build();
        tp.process(new StringReader(content));

        // Each section is converted on its own. A section that has neither a complete record nor a
        // local port with a MAC is logged and left out.
        List<DeviceNeighborInfo> retVal = new ArrayList<>();
        for (BrocadeDeviceNeighborInfo brocadeDeviceNeighborInfo : neighbors) {
            DeviceNeighborInfo info = brocadeDeviceNeighborInfo.getDeviceNeighborInfo();
            if (null != info) {
                retVal.add(info);
            } else {
                logger.error("Ignoring Invalid Neighbor Info {}", brocadeDeviceNeighborInfo);
            }
        }
            
        return retVal;
    }

    /**
     * Shared by both parsers, so LLDP and ISL ports are mapped with the same Catalyst naming
     * rules.
     */
    private String getPortEntityId(String port) {
        String portEntityId = CiscoUtils.getCiscoCatalystPortEntityId(port);
        return portEntityId;
    }

    /**
     * Mutable holder for one LLDP section while it is being parsed. Its fields are set one line at
     * a time and may stay null.
     */
    private static class BrocadeDeviceNeighborInfo {
        private String localPortId;
        private String deviceId;
        private String neighborPortId;
        private String neighborPortMac;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getLocalPortId() {
            return localPortId;
        }

        public void setLocalPortId(String localPortId) {
            this.localPortId = localPortId;
        }

        public String getNeighborPortId() {
            return neighborPortId;
        }

        public void setNeighborPortId(String neighborPortId) {
            this.neighborPortId = neighborPortId;
        }

        public String getNeighborPortMac() {
            return neighborPortMac;
        }

        public void setNeighborPortMac(String neighborPortMac) {
            this.neighborPortMac = neighborPortMac;
        }

        /**
         * Prefers a complete record: local port, remote port and device. Failing that, a local
         * port plus a MAC gives a record whose neighbor port id is the MAC and whose device id is
         * not set. Otherwise it returns null.
         */
        public DeviceNeighborInfo getDeviceNeighborInfo() {
            if (this.localPortId != null &&
                    this.neighborPortId != null &&
                    this.deviceId != null) {
                DeviceNeighborInfo retVal = new DeviceNeighborInfo();
                retVal.setLocalPortId(this.localPortId);
                retVal.setNeighborPortId(this.neighborPortId);
                retVal.setDeviceId(this.deviceId);
                return retVal;
            } else if (this.localPortId != null &&
                    this.neighborPortMac != null) {
                DeviceNeighborInfo retVal = new DeviceNeighborInfo();
                retVal.setLocalPortId(this.localPortId);
                retVal.setNeighborPortId(this.neighborPortMac);
                return retVal;
            }  

            return null;
       }

        @Override
        public String toString() {
            return String.format("[%s]-[%s]-[%s]-[%s]", 
                    deviceId,
                    localPortId,
                    neighborPortId,
                    neighborPortMac);
        }

    }
}
