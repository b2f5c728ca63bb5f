/*
 * Adds the Dell rule to the shared MAC address table mapper, which passes every line to it. The
 * rule writes each dynamic entry to the shared emitter as a JSON object with vlanId, mac and port.
 */
package com.pelvanix.programs.store.dell.powerconnect.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;

/**
 *  Mapper for the mac address table command output
 *	Base mapper delegates processing of every line to addDeviceSpecificRules() in this class.
 */
public class MacAddTableMapper extends AbstractMacAddTableMapper {

    public MacAddTableMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override protected String getPortEntityId(String port) {
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    @Override protected void addDeviceSpecificRules(TextProcessorBuilder tpBuilder) {

        // The pattern matches every line, so rows are filtered by their fields. A row ends here if
        // it has fewer than four tokens or its third token is not DYNAMIC in any case. The header,
        // whose third token is Address, the dashes, and STATIC rows such as All ... CPU are all
        // dropped before Integer.parseInt sees them.
        tpBuilder.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                //     1       0026.b9db.f16d DYNAMIC     Gi1/0/16
                //     1       4cd9.8f6d.5305 DYNAMIC     Po1(U)
                //   Vlan      Mac Address       Type        Ports
                //   ----      -----------       --------    -----
                //     1       0024.e8f5.895e DYNAMIC     Gi1/0/9
                //   1000      2c4d.5465.f3dd DYNAMIC     Gi4/0/48
                // All     0100.0ccc.cccc STATIC      CPU
                // All     0100.0ccc.cccd STATIC      CPU

                if (FIELDS.length < 4)
                    return;

                if (!FIELDS[2].equalsIgnoreCase("DYNAMIC"))
                    return;

                try {
                    CONTEXT.EMITTER.writeStartObject();

                    // For 1 0026.b9db.f16d DYNAMIC Gi1/0/16 this writes vlanId 1, mac
                    // 0026.b9db.f16d and port Gi1/0/16. The port is written as printed, so Po1(U)
                    // keeps its suffix.
                    CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(FIELDS[0]));
                    CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                    CONTEXT.EMITTER.writeStringField("port", FIELDS[3]);

                    CONTEXT.EMITTER.writeEndObject();

                } catch (IOException e) {
                    // A write failure is reported to the context rather than thrown out of the
                    // action.
                    CONTEXT.reportException(e);
                }
            }
        }));

    }

}
