/*
 * Builds a text processor that reads the allowed-and-active VLAN section of trunk output and
 * records each port's VLAN list through updatePortVlans. Three rules share one set used as an
 * on/off flag. The header line "Vlans allowed and active in management domain" turns it on and a
 * line with no fields turns it off. While it is on, each line with at least two fields is read as
 * a port and its VLAN list.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractTrunkedInterfacesMapper;
import com.pelvanix.storage.session.ISession;

import java.util.Set;

public class TrunkedInterfacesMapper extends AbstractTrunkedInterfacesMapper
{
    /**
     * The only element ever put in the flag set; its presence means the section is open.
     */
    private static final String NEXT_READ_KEY = "next_read_key";

    public TrunkedInterfacesMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected TextProcessor getTextProcessor()
    {
        // Created on each call, so each processor built here keeps its own section state. A set is
        // used because the anonymous actions can only capture an effectively final variable, but
        // they can change its contents.
        final Set<String> NEXT_READ = Sets.newHashSet();
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        // A blank line ends the section, so rows of later sections are not read as
                        // VLAN lists.
                        if (FIELDS.length == 0 && NEXT_READ.contains(NEXT_READ_KEY)) {
                            NEXT_READ.remove(NEXT_READ_KEY);
                        }
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                    {
                        if (FIELDS.length >= 2 && NEXT_READ.contains(NEXT_READ_KEY)) {
                            try {
                                // An unknown port name gives a null ID and is logged and skipped;
                                // any other error is caught per line, so one bad row does not stop
                                // the rest.
                                String portId = CiscoUtils.getCiscoCatalystPortEntityId(FIELDS[0]);
                                if (portId == null) { 
                                    logger.warn("Error in parsing line {} unsupported port id {}", LINE, FIELDS[0]);
                                } else { 
                                    updatePortVlans(portId, CiscoUtils.getVlans(FIELDS[1]));
                                }
                            } catch (Exception e) {
                                logger.error("Error in parsing line {} Error \"{}\"", LINE, e.getMessage());
                            }
                        }
                    }
                }))
                
                .rule(new TextProcessorBuilder.Rule().pattern("Vlans allowed and active in management domain")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM)
                            {
                                // Adding the key again when it is already present has no effect,
                                // so a repeated header just keeps the section open.
                                NEXT_READ.add(NEXT_READ_KEY);
                            }
                        }))
                .build();
        
        return tp;
    }
}
