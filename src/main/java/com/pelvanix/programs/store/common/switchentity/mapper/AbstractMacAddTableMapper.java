/*
 * Turns a switch's raw MAC address table text into the runtime object of its L3 switch device.
 * map() parses the text into row maps through processContent and keeps each row whose port a
 * subclass can map to a port entity id. Each kept row is linked to its switch port, and the
 * rebuilt table is stored. Rows that carry an active source also add remote MAC metadata to the
 * same runtime object, and that list is cleared at the start of each run. Subclasses supply the
 * parsing rules, the port mapping and, optionally, a row filter.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._runtime;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Actions;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.RemoteMacMetaData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

public abstract class AbstractMacAddTableMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {
    /**
     * Key under which a parsed row may carry its active source text. Rows without this key add no
     * remote MAC metadata.
     */
    public static final String ACTIVE_SOURCE_KEY = "activeSource";

    public AbstractMacAddTableMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }
   
    @SuppressWarnings("unchecked")
    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());
        
        try {
            String content = coreObj.getVendorObject().getEntityData();
            // Empty content ends the run before anything is loaded or stored, so the previous
            // table and metadata stay as they were.
            if (isEmpty(content, coreObj.getVendorObject().getEntityType(), coreObj.getVendorObject().getEntityId())) {
                return;
            }
            // The device guid is built from the manager id used twice, so every table from one
            // manager updates the same runtime object, which is created if it does not exist yet.
            String l3DeviceGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), coreObj.getVendorObject().getManagerId());
            L3SwitchDeviceRuntime deviceRuntime = (L3SwitchDeviceRuntime) sessionUtils.getOrCreateObject(customerId, l3DeviceGuid, ObjectType.CISCO_L3SWITCH_DEVICE, _runtime.name());
            // Clearing first stops metadata from earlier runs from piling up, since
            // setActiveSourceIfPresent only appends.
            if (deviceRuntime.getRemoteMacMetaDataList() != null) {
                deviceRuntime.getRemoteMacMetaDataList().clear();
            }

            // A new table replaces the stored one wholesale, so MACs that are no longer reported
            // disappear.
            MacAddressTable table = new MacAddressTable();
            List<Map> macAddressTableRows = processContent(content);
            for (Map row: macAddressTableRows) {
                String port = (String)row.get("port");
                MacAddressRow r = new MacAddressRow();
                r.setMac(((String)(row.get("mac"))));
                // Each parsed row must hold vlanId as an Integer and mac and port as Strings, or
                // the casts throw and the whole run fails.
                Integer vlanId  = (Integer)row.get("vlanId");
                r.setVlanId(vlanId);
                String portEntityId = getPortEntityId(port);
                // A port the subclass cannot map skips the whole row, including its active source.
                // A row refused by shouldAddMacRow is left out of the table but still records its
                // active source.
                if (portEntityId == null) {
                    logger.error("Unaccepted port type {} ... not processing ", port);
                    continue;
                } else {
                    boolean shouldAddMacRow = shouldAddMacRow(portEntityId);
                    if (shouldAddMacRow) {
                        // The port guid combines the manager id with the port entity id, so the
                        // reference points to a port on this same switch.
                        String portGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portEntityId);
                        r.setSwitchPort(sessionUtils.createRef(customerId, portGuid, ObjectType.SWITCH_PORT));
                        table.addRow(r);
                    }
                }
                setActiveSourceIfPresent(deviceRuntime, row, vlanId);
            }
            deviceRuntime.setMacAddTable(table);
            session.store(customerId, _runtime.name(), deviceRuntime, debugContext);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Entries are only appended here; map() clears the list before each run.
     */
    private void setActiveSourceIfPresent(L3SwitchDeviceRuntime deviceRuntime, Map row, Integer vlanId) {
        if (row.get(ACTIVE_SOURCE_KEY) == null) {
            return;
        }
        String activeSource = (String) row.get(ACTIVE_SOURCE_KEY);
        String mac = (String) row.get("mac");
        // An active source made only of whitespace is logged and dropped. For example, a row with
        // activeSource " " and vlanId 10 adds no metadata entry.
        if (activeSource.trim().isEmpty()) {
            logger.warn("Ignoring for mac={} vlan={}", mac, vlanId);
        } else {
            List<RemoteMacMetaData> remoteMacMetaDataList = deviceRuntime.getRemoteMacMetaDataList();
            if (remoteMacMetaDataList == null) {
                remoteMacMetaDataList = Lists.newArrayList();
                deviceRuntime.setRemoteMacMetaDataList(remoteMacMetaDataList);
            }
            RemoteMacMetaData value = new RemoteMacMetaData();
            value.setActiveSource(activeSource);
            value.setVlanId(vlanId);
            value.setMacAddress(mac);
            remoteMacMetaDataList.add(value);
        }
    }

    /**
     * The default keeps every row whose port can be mapped. Subclasses may override this to filter
     * by port entity id.
     */
    protected boolean shouldAddMacRow(String portEntityId) {
        return true;
    }

    /**
     * Maps a parsed port name to its port entity id, or returns null when the port type is not
     * accepted.
     */
    protected abstract String getPortEntityId(String port);

    /**
     * Runs the text processor over the content and reads its text output as a list of row maps. A
     * failure is logged and rethrown, with the raw content as the message.
     */
    protected List<Map> processContent(String content) throws Exception {
        TextProcessor tp = getTextProcessor();
        try {
            tp.process(new StringReader(content));
            String s = tp.context.getText();

            List<Map> macAddressTableRows = CommonUtils.getListOfMaps(s);
            return macAddressTableRows;
        } catch (Exception e) {
            logger.error("Error processing content {}", content);
            throw new RuntimeException(content, e);
        }

    }

    /**
     * A new processor is built on each call, with the subclass rules placed between the
     * start-array and end-array actions.
     */
    private TextProcessor getTextProcessor() {
        TextProcessorBuilder tpBuilder = new TextProcessorBuilder();
        tpBuilder.begin(Actions.START_ARRAY_ACTION);
        addDeviceSpecificRules(tpBuilder);
        tpBuilder.end(Actions.END_ARRAY_ACTION);
        return tpBuilder.build();
    }

    protected abstract void addDeviceSpecificRules(TextProcessorBuilder tpBuilder);

}
