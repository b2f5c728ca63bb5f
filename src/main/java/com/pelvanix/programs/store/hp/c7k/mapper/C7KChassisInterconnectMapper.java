/*
 * Maps an HP interconnect entity. It loads or creates the HPInterconnect, sets its manager
 * reference, and parses the text entity data for model, serial, vendor and name. For the two
 * supported models it then builds the switch ports, links the interconnect to its chassis when
 * that chassis exists, and stores it. Order matters: populateInterconnectInfo must run first,
 * because the model check and the port names both depend on values parsed from the text. A missing
 * or unsupported model logs an error and stores nothing.
 */
package com.pelvanix.programs.store.hp.c7k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;

public class C7KChassisInterconnectMapper extends C7KChassisEntityMapper<UCSEntityModel> {

    /**
     * Both values are matched as substrings of the parsed product name, so a longer name such as
     * "HP VC Flex-10/10D Module" still matches MODEL2.
     */
    public static final String MODEL1 = "HP VC FlexFabric 10Gb/24-Port";
    public static final String MODEL2 = "HP VC Flex-10/10D";

    public C7KChassisInterconnectMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                ((UCSEntity) coreObj.getVendorObject()).getEntityType());
        // The entity data is plain text with "Label: value" lines. The rule actions below cut off
        // the label by its length, so they assume a matched line starts with that label.
        String entityData = ((UCSEntity) coreObj.getVendorObject()).getEntityData();

        try {
            // Reusing the stored interconnect means repeated runs update the same object. Only a
            // newly created one needs a model key assigned.
            HPInterconnect hpInterconnect = (HPInterconnect) sessionUtils.get(customerId, coreObj.getObjectGuid(),
                    ObjectType.HP_INTERCONNECT,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hpInterconnect == null) {
                hpInterconnect = new HPInterconnect();
                hpInterconnect.setObjectGuid(coreObj.getObjectGuid());
                setModelKey(hpInterconnect);
            }

            updateManagerRef(hpInterconnect, coreObj, customerId);
            populateInterconnectInfo(hpInterconnect, entityData);
            String model = hpInterconnect.getModel();
            // The model is null when the text had no Product Name line, and that case takes the
            // error branch.
            if (model != null && (model.contains(MODEL1) || model.contains(MODEL2))) {
                populateInterconnectSwitchPorts(hpInterconnect);
                String managerId = CommonUtils.extractHostname(
                        ((UCSEntity) coreObj.getVendorObject()).getManagerId());
                String chassisGuid = CiscoUtils.getObjectGuid(managerId, managerId);
                // The chassis is looked up by a guid built from the manager hostname. If it is not
                // found, the interconnect is still stored, just without being linked to a chassis.
                HPChassis chassis = (HPChassis) sessionUtils.get(customerId, chassisGuid, ObjectType.HP_CHASSIS,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (chassis != null) {
                    chassis.addInterconnect(Reference.createCanonicalRef(hpInterconnect));
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext);
                }
                // The interconnect is stored after populateInterconnectSwitchPorts has run, so the
                // port references added there are saved with it.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpInterconnect, debugContext);
            } else {
                logger.error("Unsupported Interconnect Model {}", hpInterconnect.getModel());
            }
        } catch (Exception e) {
            logger.error("mapping chassis threw exception", e);
            throw new RuntimeException(e);
        }
    }

    private void populateInterconnectInfo(HPInterconnect hpInterconnect, String entityData) {
        // The name defaults to the object guid. A non-blank User Assigned Name replaces it: "User
        // Assigned Name: bay1" gives "[bay1]".
        hpInterconnect.setName(coreObj.getObjectGuid());

        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("Product Name:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                // For example, "Product Name: HP VC Flex-10/10D Module" sets the
                                // model to "HP VC Flex-10/10D Module".
                                hpInterconnect.setModel(LINE.substring("Product Name:".length()).trim());
                            }
                        })
                )
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("Serial Number:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                hpInterconnect.setSerial(LINE.substring("Serial Number:".length()).trim());
                            }
                        })
                )
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("Manufacturer:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                String manufacturer = LINE.substring("Manufacturer:".length()).trim();
                                VendorType vendorType = null;
                                try {
                                    // The manufacturer text is normalized and then mapped to a
                                    // VendorType. An unknown name throws IllegalArgumentException,
                                    // which is logged, and the vendor type is left as it was.
                                    vendorType = VendorType.getTypeFromVendorName(
                                            VendorType.getNormalizedVendorName(manufacturer));
                                } catch (IllegalArgumentException ex) {
                                    logger.error("Unknown Vendor {}", manufacturer);
                                }
                                if (null != vendorType)
                                    hpInterconnect.setVendorType(vendorType);

                            }
                        })
                )
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("User Assigned Name:")
                        .action(new Action() {
                            @Override
                            public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                String userAssignedName = LINE.substring("User Assigned Name:".length()).trim();
                                // A blank user-assigned name keeps the guid default set above.
                                if (NullOrEmpty.isFalse(userAssignedName)) {
                                    hpInterconnect.setName(String.format("[%s]", userAssignedName));
                                }
                            }
                        })
                )
                .build();
        // The rules fire line by line while the processor reads the whole string, so the fields
        // set above are filled in by the time this returns.
        tp.process(new StringReader(entityData));
        // This vendor id is the one the base-class constructor stamped on the data object.
        hpInterconnect.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());

    }

    /**
     * Create interconnect switchports.
     */
    private void populateInterconnectSwitchPorts(HPInterconnect hpInterconnect) {
        try {
            String model = hpInterconnect.getModel();
            if (model.contains(MODEL1) || model.contains(MODEL2)) {
                // The expected port count is 16 server ports plus 8 uplinks, giving 24, or 16 plus
                // 10, giving 26, for MODEL2.
                int numServerPorts = 16;
                int numUplinkPorts = 8;

                if (model.contains(MODEL2)) // MODEL2 has 10 uplink ports
                    numUplinkPorts = 10;

                // Ports are rebuilt only when none exist or the count differs from the expected
                // total. For example, a MODEL2 interconnect holding 24 references gives 24 != 26,
                // so the loops run.
                if (NullOrEmpty.isTrue(hpInterconnect.getSwitchPorts()) ||
                        hpInterconnect.getSwitchPorts().size() != numServerPorts + numUplinkPorts) {
                    // Server ports are numbered 1 to 16 with the uplink flag false. Their guid
                    // comes from the interconnect guid and the port number, so a rerun fetches the
                    // same ports through getORCreateSwitchPort.
                    for (int i = 1 ; i <= numServerPorts ; i++) {
                        // create server port

                        String spGuid = CiscoUtils.getHPVirtualConnectSwitchPortGuid(hpInterconnect.getObjectGuid(),
                                String.valueOf(i), false);
                        SwitchPort sp = getORCreateSwitchPort(spGuid);
                        // The port name uses the interconnect name, so a user-assigned name parsed
                        // earlier carries into the port names.
                        String spName = CiscoUtils.getHPVirtualConnectSwitchPortName(hpInterconnect.getName(),
                                String.valueOf(i), false);
                        sp.setName(spName);
                        sp.setDevice(Reference.createCanonicalRef(hpInterconnect));
                        // Each port is stored before its canonical reference is added to the
                        // interconnect.
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                        hpInterconnect.addSwitchport(Reference.createCanonicalRef(sp));
                    }
                    // Uplink numbers start again at 1. Uplink and server ports with the same
                    // number differ only in the true flag passed to the guid and name helpers.
                    for (int i = 1 ; i <= numUplinkPorts ; i++) {
                        // create uplink port
                        String spGuid = CiscoUtils.getHPVirtualConnectSwitchPortGuid(hpInterconnect.getObjectGuid(),
                                String.valueOf(i), true);
                        SwitchPort sp = getORCreateSwitchPort(spGuid);
                        String spName = CiscoUtils.getHPVirtualConnectSwitchPortName(hpInterconnect.getName(),
                                String.valueOf(i), true);
                        sp.setName(spName);
                        sp.setDevice(Reference.createCanonicalRef(hpInterconnect));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                        hpInterconnect.addSwitchport(Reference.createCanonicalRef(sp));
                    }
                }
            } else {
                logger.info("Unsupported interconnect {} ", hpInterconnect.getModel());
            }
        } catch (Exception e) {
            // Any failure here, including a failed port store, is wrapped, and map() then logs it
            // and wraps it again.
            logger.error("Got exception while trying to create Interconnect switchports", e);
            throw new RuntimeException(e);
        }
    }
}
