/*
 * Builds or refreshes the canonical HPChassis record for one C7K vendor object from its text dump.
 * map() loads the stored chassis by the object's guid, or creates one with a model key. It then
 * updates the manager reference, parses the dump with populateChassisInfo and stores the result.
 * Parsing reads the name, model, serial and chassis id only from lines inside the enclosure
 * information section.
 */
package com.pelvanix.programs.store.hp.c7k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

/**
 * HP C7K to core mapper for chassis
 */
public class C7KChassisMapper extends C7KChassisEntityMapper<UCSEntityModel> {

    public C7KChassisMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /**
     * Any failure in loading, parsing or storing goes to Throwables.propagate. It rethrows
     * unchecked exceptions as they are and wraps checked ones in a RuntimeException, so the
     * chassis is not stored when an earlier step fails.
     */
    @Override
    public void map() {

        logger.debug("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());

        final String entityData = coreObj.getVendorObject().getEntityData();

        try {
            // Looks up the existing canonical chassis by this object's guid, so a repeat run
            // updates that record instead of building a new one.
            HPChassis hpChassis = sessionUtils.<HPChassis>get(customerId, coreObj.getObjectGuid(), ObjectType.HP_CHASSIS,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == hpChassis) {
                // A chassis that is not yet stored gets the vendor object's guid and a model key
                // before any parsed field is set.
                hpChassis = new HPChassis();
                hpChassis.setObjectGuid(coreObj.getObjectGuid());
                setModelKey(hpChassis);
            }

            updateManagerRef(hpChassis, coreObj, customerId);

            populateChassisInfo(hpChassis, entityData);

            // The store comes after parsing, so the record written holds the parsed fields
            // together with the vendor type and id.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpChassis, debugContext);

        } catch (Exception e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Feeds each line of the dump through the rules below. SKIP holds a single Boolean that serves
     * as a flag the anonymous actions can change; true means the current line is outside the
     * enclosure section.
     */
    private void populateChassisInfo(HPChassis hpChassis, String entityData) {
        // only lines inside the enclosure information section are used
        final Set<Boolean> SKIP = new HashSet<>();
        // Parsing starts in skip mode, so field lines before the first "Enclosure Information"
        // header are ignored.
        SKIP.add(true);
        TextProcessor tp = new TextProcessorBuilder()

                .rule(new TextProcessorBuilder.Rule().pattern("Enclosure Information").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Clearing before adding keeps exactly one value in SKIP, which the
                        // contains(true) checks depend on.
                        SKIP.clear();
                        SKIP.add(false);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Power Distribution Unit").action(new Action() {

                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // A power distribution unit header ends the enclosure section, so serial
                        // number lines under it do not overwrite the chassis serial.
                        SKIP.clear();
                        SKIP.add(true);
                    }
                }))
                
                .rule(new TextProcessorBuilder.Rule().pattern("Onboard Administrator Tray Information").action(new Action() {

                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // The onboard administrator tray header also ends the section; only a
                        // later "Enclosure Information" line turns reading back on.
                        SKIP.clear();
                        SKIP.add(true);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Enclosure Name:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (SKIP.contains(true)) {
                            return;
                        }
                        // Drops the first label-length characters, so the line must begin with the
                        // label: "Enclosure Name: enc-01" gives "enc-01". A second match inside
                        // the section overwrites the first.
                        String name = LINE.substring("Enclosure Name:".length()).trim();
                        hpChassis.setName(name);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Enclosure Type:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (SKIP.contains(true)) {
                            return;
                        }
                        String model = LINE.substring("Enclosure Type:".length()).trim();
                        hpChassis.setModel(model);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Serial Number:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (SKIP.contains(true)) {
                            return;
                        }
                        String serial = LINE.substring("Serial Number:".length()).trim();
                        hpChassis.setSerial(serial);
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("UUID:").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (SKIP.contains(true)) {
                            return;
                        }
                        String chassisId = LINE.substring("UUID:".length()).trim();
                        // The UUID value is stored as the chassis id.
                        hpChassis.setChassisId(chassisId);
                    }
                }))

                .build();
        tp.process(new StringReader(entityData));

        // Vendor type and vendor id are set after parsing whatever the dump held, including an
        // empty dump.
        hpChassis.setVendorType(VendorType.hp);
        hpChassis.setVendorId(coreObj.getDataObject().getVendorId());
    }

}
