/*
 * Turns the dynamic virtual-Ethernet entries of a captured MAC address table into MacAddressRow
 * objects and stores them as the MAC table of a fabric interconnect's runtime record. map()
 * resolves the interconnect GUID, gets or creates its runtime object, and replaces its table with
 * rows from processRows. processRows runs a text processor whose rules write one object per
 * accepted line into the processor context. It then reparses that text into maps and turns each
 * map into a row that references a switch port GUID.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.Actions;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FabricInterconnectSwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MacAddTableMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

    /**
     * Prefix of the port column on accepted rows; it is stripped so that only the remainder, such
     * as "702" from "Veth702", names the port.
     */
    private static final String VETH = "Veth";

    public MacAddTableMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info(
                "Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(),
                coreObj.getEntityType(),
                ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                ((UCSEntity) coreObj.getVendorObject()).getEntityType());

        try {
            String content = ((UCSEntity) coreObj.getVendorObject()).getEntityData();

            UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
            // Unlike the per-row port GUIDs in processRows, which use the raw manager id, the
            // device GUID uses the hostname extracted from the manager id.
            String deviceGuid = CiscoUtils.getObjectGuid(
                    com.pelvanix.common.utils.CommonUtils.extractHostname(vendorObject.getManagerId()),
                    CiscoUtils.getFabricInterconnectId(vendorObject.getEntityId()));

            FabricInterconnectSwitchDeviceRuntime deviceRuntime = (FabricInterconnectSwitchDeviceRuntime) sessionUtils
                    .getOrCreateObject(customerId, deviceGuid, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, BaseCoreEntity.PropertyName._runtime.name());

            // A new table is built on every run, so entries from an earlier capture are not kept
            // on the runtime object.
            MacAddressTable table = new MacAddressTable();

            List<MacAddressRow> rows = processRows(coreObj.getObjectGuid(), content);
            for (MacAddressRow row : rows)
                table.addRow(row);

            deviceRuntime.setMacAddTable(table);

            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), deviceRuntime, debugContext);

        } catch (Exception e) {
            // Runtime exceptions leave unchanged and unlogged; checked ones are logged and wrapped
            // with a message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [l3 device runtime]",
                    UCSEntity.class);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }

    }

    private List<MacAddressRow> processRows(final String guid, final String content) throws Exception {

        // Mutable holder for the in-table flag, set by the separator rule and cleared by the first
        // non-"*" line after it.
        final Boolean[] flag = new Boolean[] { false };

        TextProcessor tp = new TextProcessorBuilder()
                .begin(Actions.START_ARRAY_ACTION)
                .rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (flag[0]) { // if we are past the header separator line
                            // Blank lines inside the table are skipped without leaving it; any
                            // other line whose first field is not "*" ends the table until another
                            // separator appears.
                            if (StringUtils.isEmpty(LINE)) {
                                return;
                            } else if (FIELDS.length >= 1 && !FIELDS[0].equals("*")) { // todo we
                                // should
                                // not be
                                // assuming
                                // the
                                // first
                                // line is
                                // start
                                flag[0] = false;
                                return;
                            }

                            // Only rows with at least eight fields, "*" first, "dynamic" fourth
                            // and a Veth port eighth are kept; e.g. FIELDS[1]="10" and
                            // FIELDS[7]="Veth702" give vlanId 10 and port "702". Other rows are
                            // only logged.
                            if (FIELDS.length >= 8
                                    && FIELDS[0].equals("*")
                                    && FIELDS[3].equals("dynamic")
                                    && FIELDS[7].startsWith(VETH)) {
                                try {
                                    CONTEXT.EMITTER.writeStartObject();
                                    // A non-numeric VLAN field raises NumberFormatException, which
                                    // the IOException handler below does not catch.
                                    CONTEXT.EMITTER.writeNumberField("vlanId", Integer.parseInt(FIELDS[1]));
                                    CONTEXT.EMITTER.writeStringField("mac", FIELDS[2]);
                                    CONTEXT.EMITTER.writeStringField("port", FIELDS[7].substring(VETH.length()));
                                    CONTEXT.EMITTER.writeEndObject();
                                } catch (IOException e) {
                                    CONTEXT.reportException(e);
                                }
                            } else {
                                logger.error("Object {} Could not parse line {}", guid, LINE);
                            }
                        }
                    }
                }))
                .rule(new TextProcessorBuilder.Rule().pattern("^---------.*").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        flag[0] = true; // skip rows until we see the expected pattern
                    }
                })).end(Actions.END_ARRAY_ACTION).build();

        tp.process(new StringReader(content));

        // The context text holds the objects written by the row rule between the begin and end
        // actions, and getListOfMaps parses it back into one map per kept row.
        String s = tp.context.getText();

        List<Map> list = CommonUtils.getListOfMaps(s);
        List<MacAddressRow> rows = new ArrayList<>();

        for (Map row : list) {
            // String.valueOf turns a missing port into the text "null" rather than failing.
            String port = String.valueOf(row.get("port"));
            MacAddressRow r = new MacAddressRow();
            r.setMac((String) row.get("mac"));
            r.setVlanId((Integer) row.get("vlanId"));
            // This uses the same helper and raw manager id that NicMapper uses for a virtual
            // interface GUID, so a port equal to that interface's numeric id references that
            // switch port.
            String portGuid = CiscoUtils.getVirtualCircuitGuid(((UCSEntity) this.coreObj.getVendorObject()).getManagerId(), port);
            r.setSwitchPort(this.sessionUtils.createRef(this.customerId, portGuid, ObjectType.SWITCH_PORT));
            rows.add(r);
        }

        return rows;
    }
}
