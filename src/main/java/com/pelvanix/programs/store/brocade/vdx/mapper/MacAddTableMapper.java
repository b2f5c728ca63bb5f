/*
 * Adds a rule for Brocade MAC address table rows to the base MAC table mapper. For each dynamic
 * entry, the rule writes one JSON object with vlanId, mac and port through the shared emitter.
 * Port names are mapped to entity ids with the same Catalyst helper that the other Brocade mappers
 * use.
 */
package com.pelvanix.programs.store.brocade.vdx.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;

public class MacAddTableMapper extends AbstractMacAddTableMapper {

    public MacAddTableMapper(CiscoL3SwitchEntity coreObj,
            ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }
    
    @Override
    protected String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    @Override
    protected void addDeviceSpecificRules(TextProcessorBuilder tpBuilder) {
        tpBuilder
        .rule((new Rule())
                .pattern(".*")
                .action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE,
                            int LINE_NUM) {
                        // Rows with fewer than 6 fields are headers or noise and are skipped.
                        if (FIELDS.length < 6)
                            return;
                        // Only entries whose third field is exactly "Dynamic" are emitted. Static
                        // and other entry types are ignored.
                        if (FIELDS[2].equals("Dynamic")) {
                            try {
                                // Start and end must stay paired so that each row becomes exactly
                                // one object in the emitter's output.
                                CONTEXT.EMITTER.writeStartObject();
                                CONTEXT.EMITTER.writeNumberField("vlanId", 
                                        Integer.parseInt(FIELDS[0]));
                                CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                // The port type and number are joined with a space. For example,
                                // fields 4 and 5 holding "Te" and "1/0/7" give "Te 1/0/7".
                                CONTEXT.EMITTER.writeStringField("port", 
                                        FIELDS[4].trim() + " " + FIELDS[5].trim());
                                CONTEXT.EMITTER.writeEndObject(); // End row
                            } catch (IOException e) {
                                // Only IOException from the emitter is passed to the context here.
                                // A non-numeric VLAN makes Integer.parseInt throw
                                // NumberFormatException, which is not caught in this block.
                                CONTEXT.reportException(e);
                            }
                        }
                    }

                }));
    }

}
