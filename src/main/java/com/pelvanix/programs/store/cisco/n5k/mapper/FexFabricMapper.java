/*
 * Reads a FEX listing table from the N5K vendor object's entity data. For each row after the
 * dashed separator whose state column reads active, it creates or updates an uplink SwitchPort and
 * its CiscoN2KDevice and links them to each other. When the switch's downlink port is already
 * stored, it also links that port and the uplink to each other, and each processed row is stored
 * through the session at once. Uplink references are gathered per FEX GUID while parsing; after
 * all the text is processed, removeStaleUplinks compares them with each device's stored uplinks
 * and queues any change message on the shared sdms list. Exceptions inside map's try block are
 * logged rather than rethrown.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FexFabricMapper extends CiscoN5KEntityMapper<N5KEntity> {
    InventoryUtils inventoryUtils;

    /**
     * The caller's list, kept by reference, so change messages added by removeStaleUplinks are
     * visible to whoever passed it in.
     */
    final List<SelfDescribingMessageDO> sdms;

    public FexFabricMapper(N5KEntity coreObj, ISession session,
                           int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        inventoryUtils = new InventoryUtils(session);
        this.sdms = sdms;
    }

    @Override
    public void map() {
        // The cast runs before the try block, so a vendor object of another type throws here
        // instead of being logged by the catch below.
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = (com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject();

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());
        try {
            final String content = coreObj.getVendorObject().getEntityData();
            String entityId = coreObj.getVendorObject().getEntityId();

            // When isEmpty reports no usable content, nothing is stored and no change messages are
            // produced.
            if (isEmpty(content, coreObj.getVendorObject().getEntityType(), entityId)) {
                return;
            }

            // Data rows are only parsed once the dashed separator line has been seen
            final Boolean[] seenHeader = new Boolean[]{false};
            // Keyed by FEX GUID, each value holds the uplink port references seen for that FEX
            // during this run; it is filled by the row action and read only after parsing
            // finishes.
            final Map<String, Set<Reference>> fexToUplinksMap = new HashMap<>();


            TextProcessor tp = new TextProcessorBuilder().
                    rule(new TextProcessorBuilder.Rule().
                            pattern("--------.*").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    // The flag is never reset, so every line after the first
                                    // dashed line is a candidate data row.
                                    seenHeader[0] = true;
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern(".*").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    if (seenHeader[0]) {
                                        try {
                                            // FIELDS[5] is the highest index read, so a row needs
                                            // at least six fields; shorter lines after the
                                            // separator are skipped without a log entry.
                                            if (FIELDS.length > 5) {
                                                logger.info("Processing line {}", LINE);
                                                // The match ignores case, so "Active" and "active"
                                                // both count; rows in any other state create
                                                // nothing.
                                                if (FIELDS[2].equalsIgnoreCase("active")) {
                                                    String fexNumber = FIELDS[0];
                                                    String switchDownlinkPort = FIELDS[1];
                                                    String fexUplinkPort = FIELDS[3];
                                                    String fexChassisSerial = FIELDS[5];
                                                    // The FEX GUID comes from both the FEX number and
                                                    // the chassis serial, so the same FEX number on a
                                                    // different chassis yields a different device.
                                                    String fexGuid = VMwareModelUtils.getObjectGuid(fexNumber, fexChassisSerial);

                                                    // Scoping the uplink GUID to the FEX GUID keeps
                                                    // equal port names on different FEXes apart.
                                                    String uplinkPortGuid = VMwareModelUtils.getObjectGuid(fexUplinkPort, fexGuid);

                                                    SwitchPort uplinkPort = sessionUtils.<SwitchPort>getOrCreateObject(customerId, uplinkPortGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name());

                                                    uplinkPort.setName("Uplink-" + fexUplinkPort);
                                                    uplinkPort.setAdministrativeStatus(AdministrativeStatus.UP);
                                                    uplinkPort.setOperationalStatus(OperationalStatus.ENABLED);
                                                    // With FIELDS[3] equal to "Eth1/1", the name becomes
                                                    // "Uplink-Eth1/1" and the vendor id becomes the
                                                    // manager id, an underscore, then "Uplink-Eth1/1".
                                                    uplinkPort.setVendorId(vendorObject.getManagerId() + "_" + uplinkPort.getName());

                                                    CiscoN2KDevice n2KDevice = sessionUtils.<CiscoN2KDevice>getOrCreateObject(customerId, fexGuid, ObjectType.CISCO_N2K_DEVICE, BaseCoreEntity.PropertyName._canonical.name());
                                                    // The device points to the uplink here, and the
                                                    // uplink points back to the device below, so each
                                                    // side can be reached from the other.
                                                    n2KDevice.addUplinkPort(sessionUtils.createRef(customerId, uplinkPortGuid, ObjectType.SWITCH_PORT));

                                                    uplinkPort.setDevice(sessionUtils.createRef(customerId, fexGuid, ObjectType.CISCO_N2K_DEVICE));
                                                    // The set for a FEX is created on its first active
                                                    // row, and later rows for the same FEX add to it.
                                                    if (fexToUplinksMap.get(fexGuid) == null) {
                                                        fexToUplinksMap.put(fexGuid, new HashSet<Reference>());
                                                    }
                                                    fexToUplinksMap.get(fexGuid).add(sessionUtils.createRef(customerId, uplinkPortGuid, ObjectType.SWITCH_PORT));

                                                    String portId = CiscoUtils.getCiscoCatalystPortEntityId(switchDownlinkPort);
                                                    // The downlink GUID is built from the switch's
                                                    // manager id and the port entity id of FIELDS[1], so
                                                    // the lookup below succeeds only for a port stored
                                                    // under that same derivation.
                                                    String downlinkPortGuid = CiscoUtils.getObjectGuid(((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getManagerId(), portId);

                                                    // This is a plain lookup, not get-or-create, so an
                                                    // unknown downlink port is only logged and the row
                                                    // still stores the uplink and the device.
                                                    SwitchPort downlinkSwitchPort = sessionUtils.<SwitchPort>get(customerId, downlinkPortGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                                                    if (downlinkSwitchPort == null) {
                                                        logger.info("Didnt find downlink switchport for {}", downlinkPortGuid);
                                                    } else {
                                                        logger.info("Found the downlink port {}, updating references and storing", downlinkPortGuid);
                                                        // Each port records the other as its switchPortBase,
                                                        // pairing the switch's downlink with the FEX uplink.
                                                        downlinkSwitchPort.setSwitchPortBase(sessionUtils.createRef(customerId, uplinkPortGuid, ObjectType.SWITCH_PORT));
                                                        uplinkPort.setSwitchPortBase(sessionUtils.createRef(customerId, downlinkPortGuid, ObjectType.SWITCH_PORT));
                                                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), downlinkSwitchPort, DebugContext.create(this.getClass().getSimpleName()));
                                                    }
                                                    // The uplink and the device are stored for every
                                                    // active row, whether or not the downlink was found.
                                                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), uplinkPort, DebugContext.create(this.getClass().getSimpleName()));
                                                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), n2KDevice, DebugContext.create(this.getClass().getSimpleName()));
                                                }

                                            }
                                        } catch (Exception e) {
                                            // A failure on one row is logged and parsing continues
                                            // with the next line.
                                            logger.error("error while populating the fex info", e);
                                        }
                                    }
                                }

                            })).build();
            // The row actions fire during this call, so fexToUplinksMap is complete only once it
            // returns.
            tp.process(new StringReader(content));
            // This must follow process, since it reads the map that parsing fills.
            removeStaleUplinks(fexToUplinksMap);
        } catch (Exception e) {
            logger.error("Exception in fex fabric mapper", e);
        }
    }

    /**
     * For each FEX seen in this run, loads the stored device, passes its current uplink references
     * and the set gathered during parsing to getInventoryChangeSDM, and appends any non-null
     * result to sdms. A failure for one FEX is logged and the loop moves on to the next.
     */
    public void removeStaleUplinks(Map<String, Set<Reference>> fexToUplinksMap){
        InventoryUtils inventoryUtils = new InventoryUtils(session);
        for(String fexGuid : CollectionUtils.emptyIfNull(fexToUplinksMap.keySet())){
            try{
                CiscoN2KDevice n2KDevice = sessionUtils.<CiscoN2KDevice>get(customerId, fexGuid, ObjectType.CISCO_N2K_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
                // A device that is missing, or has no stored uplinks, produces no change message.
                if(n2KDevice != null && NullOrEmpty.isFalse(n2KDevice.getUplinkPorts())){
                    Set<Reference> existingUplinksRef = n2KDevice.getUplinkPorts();
                    Set<Reference> newUplinksRef = fexToUplinksMap.get(fexGuid);
                    // The stored set is passed first, the freshly parsed set second, and this
                    // class's name is passed as the third argument.
                    SelfDescribingMessageDO changeSDM = inventoryUtils.getInventoryChangeSDM(existingUplinksRef, newUplinksRef, getClass().getName());
                    if(changeSDM != null){
                        sdms.add(changeSDM);
                    }
                }
            }
            catch(Exception ex){
                CommonUtils.logException(logger, ex, "Error while removing uplinks of " + fexGuid);
            }

        }
    }

}
