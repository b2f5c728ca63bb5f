/*
 * Adds one catch-all rule to a MAC address table text processor, which writes each dynamic entry
 * to the shared emitter as an object with vlanId, mac and port. The column layout depends on the
 * switch model taken from the vendor object's manager type: Catalyst 6500, Catalyst 3750, or a
 * default layout for everything else. Lines that are too short, are not dynamic, or whose first
 * field is not an integer emit nothing. Write failures are reported to the processor context
 * rather than thrown.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractMacAddTableMapper;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;

public class MacAddTableMapper extends AbstractMacAddTableMapper
{
    public MacAddTableMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected String getPortEntityId(String port){
        // Port names from the table are turned into entity IDs by the shared Catalyst helper, the
        // same one the trunk mapper uses.
        return CiscoUtils.getCiscoCatalystPortEntityId(port);
    }

    @Override
    protected void addDeviceSpecificRules(TextProcessorBuilder tpBuilder)
    {
        // Both flags are computed once, when the rule is added, and captured by the action; if
        // both were true, the 6500 layout would win because it is checked first.
        final boolean catalyst6500 = CiscoUtils.isCatalyst6500(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerType());
        final boolean catalyst3750 = CiscoUtils.isCatalyst3750(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerType());
        // The ".*" pattern hands every line to the action, so header and blank lines are filtered
        // out only by the field count and field checks inside.
        tpBuilder.rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action(){
            @Override
            public void execute(String[] FIELDS, String LINE, int LINE_NUM)
            {   
                if (catalyst6500) {
                    // 6500 layout: a line with fields "10 0011.2233.4455 dynamic Yes 5 Gi1/1"
                    // passes the exact, case-sensitive "dynamic" test and emits vlanId 10, mac
                    // "0011.2233.4455" and port "Gi1/1" from the sixth field.
                    if (FIELDS.length >= 6) {
                        if (!FIELDS[2].equals("dynamic")) {
                            return;
                        }

                        try {
                            // A non-numeric first field, such as a header word, is logged at info
                            // level and skipped before parseInt can fail.
                            if (StringUtils.isInteger(FIELDS[0])) {
                                CONTEXT.EMITTER.writeStartObject();
                                CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(FIELDS[0]));
                                CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                CONTEXT.EMITTER.writeStringField("port", FIELDS[5]);
                                CONTEXT.EMITTER.writeEndObject();
                            } else {
                                logger.info("Skip LINE: {} as vlanId is not an integer", LINE);
                            }
                        } catch (IOException e) {
                            CONTEXT.reportException(e);
                        }
                    }

                } else if (catalyst3750) {
                    // Using 3750 dialect
                    if (FIELDS.length >= 4) {
                        // 3750 layout: only four fields are needed, the type test ignores case,
                        // and the port comes from the fourth field.
                        if (!FIELDS[2].equalsIgnoreCase("dynamic")) {
                            return;
                        }

                        try {
                            if (StringUtils.isInteger(FIELDS[0])) {
                                CONTEXT.EMITTER.writeStartObject();
                                CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(FIELDS[0]));
                                CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                CONTEXT.EMITTER.writeStringField("port", FIELDS[3]);
                                CONTEXT.EMITTER.writeEndObject();
                            } else {
                                logger.info("Skip LINE: {} as vlanId is not an integer", LINE);
                            }
                        } catch (IOException e) {
                            CONTEXT.reportException(e);
                        }
                    }
                } else {
                    if (FIELDS.length >= 5) {
                        
                        // The default layout keeps only ports whose name starts with "Te"; every
                        // other port is dropped before the type test.
                        if(!FIELDS[4].startsWith("Te")) return;
                        
                        if (!FIELDS[2].equals("dynamic")) {
                            return;
                        }

                        try {
                            if (StringUtils.isInteger(FIELDS[0])) {
                                CONTEXT.EMITTER.writeStartObject();
                                CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(FIELDS[0]));
                                CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                // Here the port is the fifth field, so "20 aaaa.bbbb.cccc dynamic
                                // ip Te1/1" gives vlanId 20 and port "Te1/1".
                                CONTEXT.EMITTER.writeStringField("port", FIELDS[4]);
                                CONTEXT.EMITTER.writeEndObject();
                            } else {
                                logger.info("Skip LINE: {} as vlanId is not an integer", LINE);
                            }
                        } catch (IOException e) {
                            CONTEXT.reportException(e);
                        }
                    }
                }
            }
        }));
    }
 }
