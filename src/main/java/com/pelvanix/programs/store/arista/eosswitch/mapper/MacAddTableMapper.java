/*
 * Supplies the device-specific parts of a MAC address table parser built on
 * AbstractMacAddTableMapper: port names become entity ids through CiscoUtils, and one extra rule
 * turns each dynamic entry line into an emitted object with vlanId, mac and port.
 */
package com.pelvanix.programs.store.arista.eosswitch.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;

/**
 * Implements line parsing for Mac Address Table.
 *
 */
public class MacAddTableMapper extends AbstractMacAddTableMapper {

    public MacAddTableMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /*
     * @see
     * com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper#getPortEntityId(java.lang.String)
     */
    @Override
    protected String getPortEntityId(String port) {
        // Port name to entity id mapping is handed wholly to the shared Cisco helper.
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    @Override
    protected void addDeviceSpecificRules(TextProcessorBuilder tpBuilder) {
        tpBuilder.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
            public void execute(String[] fields, String line, int lineNum) {
                // The rule matches every line, but it emits only rows of four or more fields whose
                // third field is exactly DYNAMIC; for fields 10, aabb.cc00.0100, DYNAMIC, Et1 it
                // writes vlanId 10, mac aabb.cc00.0100 and port Et1.
                if (fields.length >= 4 && fields[2].equals("DYNAMIC")) {
                    try {
                        CONTEXT.EMITTER.writeStartObject();
                        CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(fields[0]));
                        CONTEXT.EMITTER.writeStringField("mac", fields[1]);
                        CONTEXT.EMITTER.writeStringField("port", fields[3]);
                        CONTEXT.EMITTER.writeEndObject();
                    } catch (IOException e) {
                        // Write failures go to the shared context instead of being thrown out of
                        // the action.
                        CONTEXT.reportException(e);
                    }
                }

            }
        }));
    }
}
