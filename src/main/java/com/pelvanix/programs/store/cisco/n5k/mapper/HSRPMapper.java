/*
 * Reads the HSRP status text held in an N5K vendor object's entity data and passes each usable
 * group row to a LoadbalanceStateAndIpHandler as HSRP load-balancing state. A TextProcessor runs
 * two rules over the text. One sets a shared flag when a line matching "Interface" is met. The
 * other parses every later line into interface, state, virtual IP and optional secondary IP. Once
 * an interface has an Active row, its later non-Active rows are dropped, and rows whose virtual IP
 * is present but not IPv4 are logged and ignored.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class HSRPMapper extends CiscoN5KEntityMapper<N5KEntity> {

    /**
     * Injected by the constructor and the only destination for parsed rows; each accepted row
     * becomes one process call on it.
     */
    private final LoadbalanceStateAndIpHandler lbHandler;

    public HSRPMapper(
            N5KEntity coreObj,
            ISession session,
            int customerId,
            ListeningExecutorService executor,
            LoadbalanceStateAndIpHandler lbHandler) {
        super(coreObj, session, customerId, executor);
        this.lbHandler = lbHandler;
    }

    @Override
    public void map() {

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

        String content = coreObj.getVendorObject().getEntityData();
        final String managerId = coreObj.getVendorObject().getManagerId();
        // Interfaces that have already produced an Active row during this call; it is local, so it
        // starts empty for every map() run.
        List<String> activeInterfaceList = new ArrayList<>();
        try {
            // A one-element array so the anonymous actions can both read and change the flag; it
            // stays false until a line matching "Interface" is processed, which keeps that header
            // and any text above it out of parsing.
            final Boolean[] seenHeader = new Boolean[]{false};
            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                        @Override
                        public void execute(String[] fields, String line, int lineNum) {
                            // Only lines after the "Interface" header are data rows
                            if(seenHeader[0]) {
                                // A leading "#" or "*" marker shifts the remaining columns by one
                                int offSet = 0;

                                // Rows with six or fewer fields are not parsed and are only logged
                                // as a warning below.
                                if (fields.length > 6) {
                                    if ("#".equals(fields[0]) || "*".equals(fields[0])) {
                                        offSet++;
                                    }
                                    String vlanIf = fields[0+offSet];
                                    String bridgedVlanIf = VlanBridgingService.getBridgedVlanInterfaceName(vlanIf,
                                            managerId);

                                    // The NIC guid is built from the bridged interface name, while
                                    // the Active bookkeeping below uses the raw vlanIf.
                                    String routerNicGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIf);
                                    // Preempt is OK if not present, incrementing offset to keep things simple
                                    boolean preemptSet = fields[3+offSet].equalsIgnoreCase("P");
                                    if (preemptSet) {
                                        offSet++;
                                    }
                                    String state = fields[3+offSet];
                                    String virtualIp = null;
                                    String secondaryIP = null;
                                    boolean skip = false;
                                    if (fields.length > 6+offSet) {
                                        virtualIp = fields[6+offSet];
                                    }
                                    // Checked from the end of the row regardless of offSet, so a
                                    // row ending in "(conf)" followed by an address sends that
                                    // address as the secondary IP.
                                    if (fields[fields.length-2].equalsIgnoreCase("(conf)")) {
                                        // This is the secondary IP case
                                        secondaryIP = fields[fields.length-1];
                                    }

                                    // Row order matters: a non-Active row is skipped only if its
                                    // interface's Active row came earlier; non-Active rows seen
                                    // before it are still processed.
                                    if (state.equals("Active")) {
                                        activeInterfaceList.add(vlanIf);
                                    } else {
                                        if (activeInterfaceList.contains(vlanIf)) {
                                            skip = true;
                                        }
                                    }
                                    if (skip) {
                                        logger.info(" Skipping group addr {} for {} as one active one was saved earlier", virtualIp, vlanIf);
                                    } else if (virtualIp == null || IpAddressUtils.isIPv4Address(virtualIp)) {
                                        // A failure for one row is logged with the raw line and
                                        // does not stop the remaining rows.
                                        try {
                                            if (secondaryIP == null) {
                                                lbHandler.process(customerId, routerNicGuid, state, virtualIp,
                                                        LoadBalancedProtocol.HSRP);
                                            } else {
                                                logger.info("Setting secondary IP with HSRP {}", secondaryIP);
                                                lbHandler.process(customerId, routerNicGuid, state, virtualIp,
                                                        secondaryIP, LoadBalancedProtocol.HSRP);
                                            }
                                        } catch (Exception e) {
                                            String msg = String.format("Error in processing HSRP [%s]", line);
                                            logger.error(msg, e);
                                        }
                                    } else {
                                        // Rough check for IP address to filter out IPv6
                                        // We will not deal with IPv6 for now, skip and continue
                                        logger.error("Junk value (or IPv6) for load balance IP in LINE {}, leaving RI {} unchanged",
                                                line, vlanIf);
                                    }
                                } else {
                                    logger.warn("Error in HSRP line {}", line);
                                }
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
            // The rules fire while the reader is consumed, so every handler call happens inside
            // this call.
            tp.process(new StringReader(content));
        } catch (Exception e) {
            // Any failure from building or running the processor leaves map() as an unchecked
            // exception; Throwables.propagate wraps checked ones in a RuntimeException.
            Throwables.propagate(e);
        }
    }
}
