/*
 * Parses a Force10 switch's MAC address table text into a MacAddressTable and stores it on the
 * runtime property of the switch's L3 switch device, which is created if absent. A TextProcessor
 * turns qualifying lines into a JSON-style array of {vlanId, mac, port} objects. The array is read
 * back as a list of maps, and each map becomes a MacAddressRow that refers to a switch port by a
 * guid built from the manager id and the port name.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.Actions;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

public class Force10MacAddTableMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {
    public Force10MacAddTableMapper(Force10SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());
        try {
            String content = coreObj.getVendorObject().getEntityData();
            // The manager id is passed as both arguments, so the device guid depends only on the
            // manager id.
            String l3DeviceGuid =
                    CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(),coreObj.getVendorObject().getManagerId());
            // Only the runtime property is loaded or created; the canonical data of the device is
            // left alone.
            L3SwitchDeviceRuntime deviceRuntime =
                    (L3SwitchDeviceRuntime) sessionUtils.getOrCreateObject(customerId,l3DeviceGuid,
                            ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._runtime.name());
             // A new table is built each time and replaces the stored one, so rows from earlier
             // runs are not kept.
             MacAddressTable table = new MacAddressTable();
            // The begin and end actions wrap every object emitted by the rule in one array, so the
            // output parses as a list even when no line qualifies.
            TextProcessor tp = new TextProcessorBuilder()
                    .begin(Actions.START_ARRAY_ACTION)
                    .rule(new TextProcessorBuilder.Rule()
                            .pattern(".*")
                            .action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    // The rule matches every line; this filter keeps lines of six
                                    // or more fields and drops header lines that start with "Vlan"
                                    // or "Codes".
                                    if (FIELDS.length >= 6 && !FIELDS[0].startsWith("Vlan") && !FIELDS[0].startsWith("Codes")) {
                                        try {
                                            // A non-numeric first field throws here, before
                                            // writeStartObject, so the line is skipped without
                                            // leaving a half-written object.
                                            int vlanId = Integer.parseInt(FIELDS[0]);
                                            CONTEXT.EMITTER.writeStartObject();
                                            CONTEXT.EMITTER.writeNumberField("vlanId", vlanId);
                                            CONTEXT.EMITTER.writeStringField("mac", FIELDS[1]);
                                            // The fourth and fifth fields are joined with no
                                            // separator, so fields [10, m, t, Te, 0/1, x] give
                                            // vlan 10 and port "Te0/1".
                                            CONTEXT.EMITTER.writeStringField("port", FIELDS[3] + FIELDS[4]);
                                            CONTEXT.EMITTER.writeEndObject();
                                        } catch (Exception e) {
                                            // Per-line failures are logged and swallowed, so one
                                            // bad line does not abort the table.
                                            Force10MacAddTableMapper.this.logger.error("Error processing mac address line '{}' --- {}", LINE, e.getMessage());
                                        }
                                    }
                                }
                            }))
                    .end(Actions.END_ARRAY_ACTION).build();
            tp.process(new StringReader(content));
            String s = tp.context.getText();
            // Each map carries the keys written by the emitter above: vlanId, mac and port.
            List<Map> list = CommonUtils.getListOfMaps(s);
            for (Map row : list) {
                String port = (String) row.get("port");
                MacAddressRow r = new MacAddressRow();
                r.setMac((String) row.get("mac"));
                r.setVlanId((Integer) row.get("vlanId"));
                // The port guid is built the same way as the device guid, but with the port name
                // in place of the second manager id; only a reference is created, and the port
                // object is not loaded.
                String portGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), port);
                r.setSwitchPort(sessionUtils.createRef(customerId, portGuid, ObjectType.SWITCH_PORT));
                table.addRow(r);
            }
            // Replaces the runtime's MAC table wholesale, then stores only the runtime property.
            deviceRuntime.setMacAddTable(table);
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), deviceRuntime, debugContext);
        } catch (Exception e) {
            // RuntimeExceptions are rethrown unchanged; checked exceptions are wrapped with a
            // message naming the vendor type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format(
                    "Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }
}
