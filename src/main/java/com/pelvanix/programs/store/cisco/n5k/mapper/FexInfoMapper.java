/*
 * Parses the detail output for one FEX from the vendor object's entity data. It picks up the
 * extender serial and the FEX number, and collects the port names on Eth lines that fall between
 * the port table header and the Logs section. Those two values rebuild the FEX GUID with the same
 * VMwareModelUtils.getObjectGuid call FexFabricMapper uses, and the stored CiscoN2KDevice receives
 * a reference to each listed port. Each port that is found also gets a reference back to the
 * device and is stored. Nothing is written when the device is absent, and runtime exceptions
 * propagate unchanged while others are wrapped.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN2KDevice;
import com.pelvanix.model.cisco.n5k.FexInfo;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class FexInfoMapper extends CiscoN5KEntityMapper<N5KEntity> {
    public FexInfoMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = (com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject();

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());
        try {
            final String content = vendorObject.getEntityData();

            // Single-element arrays let the anonymous Action classes change values shared with
            // this method, since captured locals must be effectively final.
            final Boolean[] seenHeader = new Boolean[]{false};
            // Both stay null when the output lacks an "Extender Serial" or "FEX: " line.
            final String[] fexChassisSerialNumber = new String[1];
            final String[] fexNumber = new String[1];
            final List<String> portList = new ArrayList<>();


            TextProcessor tp = new TextProcessorBuilder().
                    rule(new TextProcessorBuilder.Rule().
                            pattern("Extender Serial.*").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    logger.info("Fex serial number: {}", LINE);
                                    // The serial is taken as the last field of the line, whatever
                                    // label precedes it.
                                    fexChassisSerialNumber[0] = FIELDS[FIELDS.length - 1];
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern("FEX: ").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    logger.info("Fex number: {}", LINE);
                                    // The FEX number is the second field of the "FEX: " line.
                                    fexNumber[0] = FIELDS[1];
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern("Logs:").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    // Clearing the flag ends the port table, so Eth lines in the
                                    // log section are not taken as ports.
                                    seenHeader[0] = false;
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern("Fex Port        State  Fabric Port").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    logger.info("Found header line");
                                    // Only Eth lines after this exact header text are collected.
                                    seenHeader[0] = true;
                                }
                            })).
                    rule(new TextProcessorBuilder.Rule().
                            pattern("^\\s*Eth.*").
                            action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    if(seenHeader[0]) {
                                        logger.info("Got a port {}, adding it to the list", LINE);
                                        try {
                                            // Lines with fewer than three fields are dropped, and
                                            // only the first field, the port name, is kept.
                                            if (FIELDS.length >= 3) {
                                                portList.add(FIELDS[0]);
                                            }
                                        } catch (Exception e) {
                                            logger.error("error while populating the fex info", e);
                                        }
                                    }
                                    else{
                                        logger.info("Header not found yet, skipping");
                                    }
                                }

                            })).build();
            tp.process(new StringReader(content));

            String fexGuid = VMwareModelUtils.getObjectGuid(fexNumber[0], fexChassisSerialNumber[0]);
            // The device is looked up, not created, so this mapper depends on the device already
            // being stored by FexFabricMapper's derivation.
            CiscoN2KDevice n2KDevice = sessionUtils.<CiscoN2KDevice>get(customerId, fexGuid, ObjectType.CISCO_N2K_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(null != n2KDevice) {
                // One canonical reference is built once and reused for every port below.
                Reference n2kDeviceReference = Reference.createCanonicalRef(n2KDevice);
                for(String portName : portList) {
                    String portId = CiscoUtils.getCiscoCatalystPortEntityId(portName);
                    // The port GUID uses the same manager id and port entity id derivation as
                    // FexFabricMapper's downlink ports.
                    String portGuid = CiscoUtils.getObjectGuid(((com.pelvanix.model.cisco.n5k.N5KEntity) coreObj.getVendorObject()).getManagerId(), portId);
                    logger.info("Adding port {} with guid {} to N2K: {}", portName, portGuid, fexGuid);
                    // The reference is added to the device even when the port object itself is not
                    // found below.
                    n2KDevice.addSwitchPort(sessionUtils.createRef(customerId, portGuid, ObjectType.SWITCH_PORT));

                    logger.info("Looking up port for guid {}", portGuid);
                    SwitchPort sp = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if(sp != null) {
                        logger.info("Found port, adding reference to n2k device in it");
                        sp.setDevice(n2kDeviceReference);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                    }
                    else{
                        logger.info("Failed to find port for id {}", portGuid);
                    }
                }
                // The device is stored once, after all port references have been added.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), n2KDevice, debugContext);
            }
            else{
                logger.info("Failed to find n2k device for {}", fexGuid);
            }
            return;

        } catch (Exception e) {
            // Guava rethrows runtime exceptions as they are; any other exception falls through to
            // be wrapped with a message naming FexInfo and the N2K entity type.
            Throwables.propagateIfInstanceOf(e,RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",FexInfo.class,CiscoN2KDevice.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg,e);
        }
    }
}
