/*
 * Supplies the Dell-specific parts of the shared switch-port mapper. Port names are converted with
 * the catalyst port id scheme, and a text processor reads the VLAN membership mode line into the
 * given SwitchPort.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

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

/**
 * 	 Maps whatever available from switchport detail, description etc
 */
public class EthernetInterfaceSwitchPortMapper extends AbstractEthernetInterfaceSwitchPortMapper {

    public EthernetInterfaceSwitchPortMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
        ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override protected String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    /**
     * The processor writes into the SwitchPort passed in. If several mode lines match, the last
     * one processed sets the mode.
     */
    @Override protected TextProcessor getTextProcessor(final SwitchPort sp) {
        TextProcessor tp = new TextProcessorBuilder().rule(new TextProcessorBuilder.Rule().pattern("VLAN Membership Mode:").action(new Action() {
            @Override public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                //	VLAN Membership Mode: Trunk
                //	VLAN Membership Mode: Access
                if (FIELDS.length < 4) {
                    // A line with fewer than four tokens is only logged, and the mode is left as
                    // it was.
                    logger.info("Unexpected fields line {}", LINE);
                    return;
                }

                // In the sample lines the mode word is the fourth token. Matching ignores case and
                // looks for a substring, so Trunk and TRUNK both give TRUNK, and any other word
                // gives OTHER with a warning.
                if (FIELDS[3].toLowerCase().contains("trunk")) {
                    sp.setMode(SwitchPortMode.TRUNK);
                } else if (FIELDS[3].toLowerCase().contains("access")) {
                    sp.setMode(SwitchPortMode.ACCESS);
                } else {
                    logger.warn("Got {} for sp {} ", LINE, sp.getModelKey().getKey());
                    sp.setMode(SwitchPortMode.OTHER);
                }
            }
        })).build();
        return tp;
    }

}
