/*
 * Converts one vendor firewall entity, whose data field holds a JSON-encoded section, into the
 * canonical section record kept in the config store. transform parses the JSON into a
 * GenericFirewallSection protobuf and builds a guid from the manager id and the vendor id. It
 * fetches or creates the stored record under that guid and copies name, type, creator, manager and
 * features onto it. Each applied-to entry becomes a GenericRuleAppliedToData, and entries that are
 * not "any" also get a store reference to their target. processForVendor runs last, and the record
 * is returned as the only element of the list.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallSection;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallSectionData;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for translating  GenericFirewallCoreEntity (protobuf representing firewall section) to GenericFirewallSectionData
 */
public class GenericFirewallSectionStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {
    /**
     * Any failure is logged with the vendor and rethrown unchecked, so the caller never gets a
     * partial result; the sdms list is not touched by the section transform.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", getClass(), customerId);
        List<IEntity> resultEntityList = new ArrayList<>();

        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        // The vendor is read before the try block so that the catch block can include it in the
        // error log.
        String vendor = genericFWEntity.getVendor();
        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewallSection.Builder sectionBuilder = GenericFirewallSection.newBuilder();
            // Parses the JSON text into the builder; malformed JSON throws here and is handled by
            // the outer catch.
            JsonFormat.merge(genericFWEntity.getData(), sectionBuilder);
            GenericFirewallSection section = sectionBuilder.build();

            // Applied-to targets below use the same generateGuid call with the same manager id, so
            // a target's guid is built the same way as a section's guid.
            String sectionGuid = generateGuid(managerId, section.getVendorId());

            String entityType = GenericFirewallSectionData.getEntityType(vendor);

            // Either loads the stored record for this guid or creates one stamped with
            // currentTime; the setters below then overwrite its fields in place.
            GenericFirewallSectionData sectionData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, sectionGuid, customerId, entityType, GenericFirewallSectionData.class, currentTime);
            sectionData.setName(section.getName());
            sectionData.setVendorId(section.getVendorId());
            sectionData.setVendor(vendor);
            sectionData.setType(section.getType());
            sectionData.setManager(getManagerRef(newObj, customerId));
            sectionData.setCreator(section.getCreator());

            // features
            sectionData.setFeatures(getFeatureMultimap(section.getFeaturesList()));

            // Entries go into a HashSet, so any that compare equal under
            // GenericRuleAppliedToData's equals are kept only once.
            Set<GenericRuleAppliedToData> appliedToSet = new HashSet<>();
            section.getAppliedToList().forEach((vendorAppliedTo) -> {
                GenericRuleAppliedToData appliedTo = new GenericRuleAppliedToData();
                appliedTo.setName(vendorAppliedTo.getName());
                appliedTo.setType(vendorAppliedTo.getType());
                appliedTo.setValue(vendorAppliedTo.getVendorId());
                // Every incoming entry is marked valid, stored as the string form of Boolean.TRUE.
                appliedTo.setIsValid(Boolean.TRUE.toString());
                // Entries whose name counts as "any" get no entity reference and are stored with
                // only their name, type and value.
                if (!GenericRuleAppliedToData.isAny(appliedTo.getName())) {
                    String guid = generateGuid(managerId, vendorAppliedTo.getVendorId());
                    try {
                        // The mapper key joins the vendor and the applied-to type with a colon;
                        // for example, vendor "v" and type "Host" give "v:Host".
                        ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + vendorAppliedTo.getType());
                        Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, ot, vendorAppliedTo.getName());
                        appliedTo.setEntityRef(reference);
                    } catch (Exception e) {
                        logger.error("Error in creating reference for: " + guid, e);
                        // Throwables.propagate always throws, wrapping checked exceptions in
                        // RuntimeException. The exception escapes forEach and reaches the outer
                        // catch, so one failed reference aborts the whole section.
                        Throwables.propagate(e);
                    }
                }
                appliedToSet.add(appliedTo);
            });
            sectionData.setAppliedTo(appliedToSet);
            // Runs only after the common fields and the applied-to set are in place, so the vendor
            // step sees the filled record.
            processForVendor(vendor, sectionData, section, customerId, managerId, session);
            resultEntityList.add(sectionData);
        } catch (Exception e) {
            logger.error("Error in mapping section data for vendor: {}", vendor,e);
            throw Throwables.propagate(e);
        }
        // Elapsed time is read before stop, and this log line runs only when the transform
        // succeeds.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }
}
