/*
 * Supplies the port-name conversion and the line parser used to fill in a SwitchPort from
 * switchport status text. getTextProcessor returns a processor bound to one SwitchPort, and its
 * single rule writes the port's mode as lines are read. Building the processor sets nothing, so
 * the mode changes only when the caller runs it on content.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceSwitchPortMapper;
import com.pelvanix.storage.session.ISession;

public class EthernetInterfaceSwitchPortMapper extends AbstractEthernetInterfaceSwitchPortMapper {

    public EthernetInterfaceSwitchPortMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }   

    @Override
    protected TextProcessor getTextProcessor(final SwitchPort sp) {
        TextProcessor tp = new TextProcessorBuilder()
                /**
                 * 'Switchport: Enabled
                    Administrative Mode: trunk
                    Operational Mode: down
                    Administrative Trunking Encapsulation: isl
                    Negotiation of Trunking: On
                    Access Mode VLAN: unassigned
                    Trunking Native Mode VLAN: 1 (default)
                    Voice VLAN: none' 
                 */
                .rule(new TextProcessorBuilder.Rule().pattern("Operational Mode").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // The whole line is searched case-insensitively, and "trunk" is tested
                        // first, so a line mentioning both words yields TRUNK. "Operational Mode:
                        // down" matches neither word, so it only logs a warning and leaves the
                        // mode as it was.
                        if (LINE.toLowerCase().contains("trunk")) {
                            sp.setMode(SwitchPortMode.TRUNK);
                        } else if (LINE.toLowerCase().contains("access")) {
                            sp.setMode(SwitchPortMode.ACCESS);
                        } else {
                            logger.warn("Got {} for sp {} ", LINE, sp.getModelKey().getKey());
                        }

                    }

                }))
                .build();
        return tp;

    }
}
