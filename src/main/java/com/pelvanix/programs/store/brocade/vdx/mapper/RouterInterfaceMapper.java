/*
 * Parses the CLI text for one Brocade routing interface into the RouterInterface supplied by the
 * base mapper. Each rule updates one part of the interface: status, connected flag, name, primary
 * IPv4 address or VRF membership. The skip set works as a shared flag. Once a line containing
 * "Management " appears, every later rule returns without changing anything, so that interface's
 * data is ignored. VRF names are added to the caller's vrfNames list, not to the interface.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractRouterInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Set;

public class RouterInterfaceMapper extends AbstractRouterInterfaceMapper {
    private static final String NEXT_READ_KEY = "next_read_key";
    public RouterInterfaceMapper(CiscoL3SwitchEntity coreObj,
            ISession session, int customerId,
            ListeningExecutorService executor,
            List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
    }

    /**
     * clearRouterIP runs before parsing so that addresses found by the "Primary Internet Address
     * is" rule are the only IP data produced by this pass. The processor is built for each call
     * because its rules capture this call's skip set, VRF list and interface.
     */
    @Override
    protected void processContent(String content, 
            final Set<Boolean> skip,
            final List<String> vrfNames,
            final RouterInterface routerInterface) {        
        logger.debug("Processing router interface {}", content);
        clearRouterIP(routerInterface);
        final TextProcessor tp = getTextProcessor(skip, vrfNames, routerInterface); 
        tp.process(new StringReader(content));
    }

    private TextProcessor getTextProcessor(final Set<Boolean> skip,
            final List<String> vrfNames,
            final RouterInterface routerInterface) {
        TextProcessor tp = (new TextProcessorBuilder())
            .rule((new Rule())
                    .pattern("Management ")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            RouterInterfaceMapper.this.logger.info("SKIPPING {}", LINE);
                            skip.add(true);
                        }

                    }))
            .rule((new Rule())
                    .pattern("status")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            // Each data rule first checks the flag set by the Management rule, so
                            // every line after a management interface is seen leaves the interface
                            // untouched.
                            if (skip.contains(true))
                                return;
                            if (FIELDS.length < 2) {
                                RouterInterfaceMapper.this.logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            // Administrative and operational status are always set together from
                            // field 1. A value that starts with "up" in any case, such as "up," or
                            // "UP", gives UP for both, and any other value gives DOWN for both.
                            if (FIELDS[1].toLowerCase().startsWith("up")) {
                                routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                                routerInterface.setOperationalStatus(OperationalStatus.UP);
                            } else {
                                routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                                routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                            }
                        }

                    }))
            .rule((new Rule())
                    .pattern("protocol")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            if (skip.contains(true))
                                return;
                            if (FIELDS.length < 2) {
                                RouterInterfaceMapper.this.logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            // Field 1 of the protocol line sets only the connected flag. The
                            // status fields are left alone.
                            if (FIELDS[1].toLowerCase().startsWith("up")) {
                                routerInterface.setConnected(true);
                            } else {
                                routerInterface.setConnected(false);
                            }
                        }
                    }))
            .rule((new Rule())
                    .pattern("Vlan")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            if (skip.contains(true))
                                return;
                            if (FIELDS.length < 2) {
                                RouterInterfaceMapper.this.logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            try {
                                // The two fields are joined without a space. For example, "Vlan"
                                // and "100" give "Vlan100", the same form that RoutingVrfMapper
                                // builds from "Ve 100", so routes and interfaces use the same
                                // name.
                                routerInterface.setName(FIELDS[0].trim() + FIELDS[1].trim());                                
                            } catch (NumberFormatException e) {
                                RouterInterfaceMapper.this.logger.error("Error in parsing - Line {}", LINE);
                            }
                        }

                    }))
            .rule((new Rule())
                    .pattern("Primary Internet Address is")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            if (skip.contains(true))
                                return;
                            if (FIELDS.length < 5) {
                                RouterInterfaceMapper.this.logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            try {
                                String cidr = FIELDS[4];
                                String[] parts = cidr.split("/");
                                if (parts.length == 2) {
                                    RouterInterfaceHelper.addIpAddress(parts[0], Integer.parseInt(parts[1]), routerInterface);
                                }
                            } catch (NumberFormatException e) {
                                RouterInterfaceMapper.this.logger.error("Error in parsing - Line {}", LINE);
                            }
                        }

                    }))
            .rule((new Rule())
                    .pattern("vrfName")
                    .action(new Action() {
                        @Override
                        public void execute(String[] FIELDS, String LINE,
                                int LINE_NUM) {
                            if (skip.contains(true))
                                return;
                            if (FIELDS.length < 2) {
                                RouterInterfaceMapper.this.logger.info("Unexpected fields line {}", LINE);
                                return;
                            }
                            final String quotes = "\"";
                            // Quotes are stripped, so "red" is stored as red. Each matching line
                            // adds an entry, and duplicates are kept.
                            String vrfName = FIELDS[1].replaceAll(quotes, "");
                            vrfNames.add(vrfName);
                            RouterInterfaceMapper.this.logger.info("Interface {} belongs to vrf {}", 
                                    routerInterface.getName(), vrfName);
                        }
                    }))
            .build();
        return tp;
    }
}
