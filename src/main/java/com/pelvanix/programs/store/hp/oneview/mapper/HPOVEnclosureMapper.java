/*
 * Maps an HPOV enclosure onto an HPChassis. map loads the chassis stored under the core object's
 * guid or creates one with a fresh model key, sets its manager reference, fills its fields from
 * the entity text, copies the vendor id set by the base constructor and stores it.
 * populateChassisInfo does the parsing line by line: it registers one rule per field with a text
 * processor, and each rule's action runs getVal on the matching line and sets that field only when
 * a value comes back. Any failure in map is logged with the entity's identifiers and rethrown.
 */
package com.pelvanix.programs.store.hp.oneview.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.oneview.HPOVEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

public class HPOVEnclosureMapper extends HPOVEntityMapper<UCSEntityModel> {

    public HPOVEnclosureMapper(UCSEntityModel coreObj, ISession session, int customerId,
                               ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                ((UCSEntity) coreObj.getVendorObject()).getEntityType());
        // The raw text that populateChassisInfo parses; a null value makes the StringReader
        // constructor throw NullPointerException, which the catch below logs and rethrows.
        final String entityData = ((UCSEntity) coreObj.getVendorObject()).getEntityData();

        try {
            // The chassis guid is the core object's own guid, whereas the interconnect mapper
            // derives its guids from the manager host and the entity id.
            HPChassis hpChassis = (HPChassis) sessionUtils.get(customerId, coreObj.getObjectGuid(),
                    ObjectType.HP_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hpChassis == null) {
                hpChassis = new HPChassis();
                hpChassis.setObjectGuid(coreObj.getObjectGuid());
                hpChassis.setModelKey(sessionUtils.getOrCreateModelKey(
                        customerId, coreObj.getObjectGuid(), ObjectType.HP_CHASSIS));
            }
            // Every field is set before the single store call at the end, so one store persists
            // the manager reference, the parsed fields and the vendor id together.
            updateManagerRef(hpChassis, coreObj, customerId);
            populateChassisInfo(hpChassis, entityData);
            hpChassis.setVendorId(((UCSEntityData) coreObj.getDataObject()).getVendorId());
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpChassis, debugContext);
        } catch (Exception e) {
            logger.error(
                    "Exception {} while Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                    e.getMessage(), coreObj.getObjectGuid(), coreObj.getEntityType(),
                    ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                    ((UCSEntity) coreObj.getVendorObject()).getEntityType());
            // The log line carries only e.getMessage(), so the stack trace survives only in the
            // rethrown exception.
            Throwables.propagate(e);
        }
    }

    /**
     * Static, so it needs no mapper instance; it only changes the given chassis, which the caller
     * must store.
     */
    public static void populateChassisInfo(final HPChassis hpChassis, final String entityData) {
        final Set<Boolean> SKIP = new HashSet<>();
        SKIP.add(true);
        // Each rule pairs a pattern with an action; the actions ignore the split fields and
        // reparse the whole line with getVal.
        final TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("name").action(new Action() {
                            @Override public void execute(String[] fields, String line, int lineNum) {
                                // A null value, from a line that ends at its colon, leaves the
                                // name as it was.
                                String val = getVal(line);
                                if (null != val) {
                                    hpChassis.setName(val);
                                }
                            }}))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("model").action(new Action() {
                            @Override public void execute(String[] fields, String line, int lineNum) {
                                String val = getVal(line);
                                if (null != val) {
                                    // The same value fills both model and description.
                                    hpChassis.setModel(val);
                                    hpChassis.setDescription(val);
                                }
                            }}))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("serial").action(new Action() {
                            @Override public void execute(String[] fields, String line, int lineNum) {
                                String val = getVal(line);
                                if (null != val) {
                                    hpChassis.setSerial(val);
                                }
                            }}))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("chassisId").action(new Action() {
                            @Override public void execute(String[] fields, String line, int lineNum) {
                                String val = getVal(line);
                                if (null != val) {
                                    hpChassis.setChassisId(val);
                                }
                            }}))
                .rule(new TextProcessorBuilder.Rule()
                        .pattern("assetIdentifier").action(new Action() {
                            @Override public void execute(String[] fields, String line, int lineNum) {
                                String val = getVal(line);
                                if (null != val) {
                                    hpChassis.setAssetIdentifier(val);
                                }
                            }}))
                .build();
        // The text is read fully before the method returns, so the chassis is complete when map
        // stores it.
        tp.process(new StringReader(entityData));
        // The vendor type is set to hp after processing, even if no rule matched.
        hpChassis.setVendorType(VendorType.hp);
    }
}
