/*
 * Turns one generic firewall address entity, whose data is a JSON-encoded address, into
 * config-store entities: the canonical address data object, its runtime companion and, when the
 * runtime has none, a relationship entity tied to the IP set's model key. The data object is reset
 * and refilled on each run. Its previous numeric ranges are copied first so that, when compute
 * managers are found for the address, IPRangeDiffUtils can append change messages to the caller's
 * sdm list. Vendor-specific fields are filled through processForVendor. A failure in the diff step
 * is only logged, while any other failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.firewall.GenericFirewallAddress;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.core.GenericFirewallAddressData;
import com.pelvanix.model.firewall.core.GenericFirewallAddressRuntime;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GenericFirewallAddressStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

    /**
     * Returns the data object, then the relationship entity if one was created, then the runtime
     * object; change messages go into sdms rather than into the returned list.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);

        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        // Declared outside the try so the error log can name the vendor; it stays null if parsing
        // fails before the address is read.
        String vendor = null;
        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewallAddress.Builder addressBuilder = GenericFirewallAddress.newBuilder();
            // Parses the entity's data string as protobuf JSON into the builder; malformed JSON
            // throws and reaches the outer catch.
            JsonFormat.merge(genericFWEntity.getData(), addressBuilder);
            GenericFirewallAddress address = addressBuilder.build();
            vendor = address.getVendor();
            String type = address.getType();
            // Uses the same guid scheme as the base-class ref helpers, so refs to this address
            // made elsewhere resolve to the same object.
            String fwDevAddressGuid = generateGuid(managerId, address.getVendorId());
            // The config entity type is chosen from the vendor and the address type, with the base
            // address entity type as the third argument; it decides the stored object type used
            // for both objects below.
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor,
                                                                                              type,
                                                                                              GenericFirewallAddressData.BASE_ENTITY_TYPE);

            List<IPNumericRange> oldIpRangeList = new ArrayList<>();
            GenericFirewallAddressData addressData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                                                                                                 fwDevAddressGuid,
                                                                                                 customerId,
                                                                                                 entityType,
                                                                                                 GenericFirewallAddressData.class,
                                                                                                 currentTime);
            // Captured before resetPrimaryData and the setters run, so the diff below compares
            // against the ranges as they were stored before this run.
            oldIpRangeList.addAll(addressData.getNumericRanges());
            addressData.resetPrimaryData();
            addressData.setName(address.getName());
            addressData.setVendorId(address.getVendorId());
            addressData.setVendor(vendor);
            addressData.setType(address.getType());
            // Also refreshes the vendor field that getVendorType returns.
            addressData.setManager(getManagerRef(newObj, customerId));
            addressData.setCreator(address.getCreator());

            String rawIPValues = "";
            // An IP range takes precedence over a single IP address; when neither is present and
            // non-empty, the raw value stays the empty string.
            if (address.hasIpRange() && NullOrEmpty.isFalse(address.getIpRange())) {
                rawIPValues = address.getIpRange(); // RAW IP values in terms of range or subnet
            } else if (address.hasIpAddress() && NullOrEmpty.isFalse(address.getIpAddress())) {
                rawIPValues = address.getIpAddress(); // RAW IP value given by the config data.
            }

            addressData.setIpsRawValue(rawIPValues);
            addressData.setObjectGuid(fwDevAddressGuid);

            addressData.setFeatures(getFeatureMultimap(address.getFeaturesList()));

            // Vendor-specific fields are filled before the data object joins the result; vendors
            // without a processor skip this step.
            processForVendor(vendor, addressData, address, customerId, managerId, session);

            resultEntityList.add(addressData);

            // create the runtime object
            GenericFirewallAddressRuntime addressRuntime = (GenericFirewallAddressRuntime)ConfigStoreUtils.getOrCreateObject(configStore,
                                                                                                                             fwDevAddressGuid,
                                                                                                                             customerId,
                                                                                                                             entityType,
                                                                                                                             GenericFirewallAddressRuntime.class,
                                                                                                                             currentTime,
                                                                                                                             BaseCoreEntity.PropertyName._runtime.name());
            // The runtime object shares the data object's guid and entity type but is fetched
            // under the runtime property name; its descriptive fields are rewritten on every run.
            addressRuntime.setName(address.getName());
            addressRuntime.setVendorId(address.getVendorId());
            addressRuntime.setType(address.getType());
            addressRuntime.setVendor(vendor);
            addressRuntime.setManager(getManagerRef(newObj, customerId));
            addressRuntime.setObjectGuid(fwDevAddressGuid);

            // Translated members start out empty on every run.
            addressRuntime.setTranslatedMembers(Sets.newHashSet());

            // initialize the set to be nothing in case of removing the object from the firewall
            addressRuntime.setFirewallInfo(null);
            addressRuntime.setIndirectFirewallInfo(null);
            // The relationship entity is created only once per runtime. objectGuid must already be
            // set here, because getIPSetMk may derive the IP set key from it.
            if (addressRuntime.getGoFwRelationshipEntity() == null) {
                createAndUpdateGOFWRelationshipEntity(customerId, addressRuntime, entityType, resultEntityList);
            }

            resultEntityList.add(addressRuntime);

            // calculate the diff in ip range and then add in the sdm list
            Reference managerRef = addressData.getManager();

            // Errors in this block are caught and logged, so a failed diff neither fails the
            // transform nor drops the entities already built.
            try {
                VmwareUtils vmwareUtils = new VmwareUtils(session);
                Optional<Set<ModelKey>> vcManagerMkOptional = vmwareUtils.getVCMKsForGenericFirewall(addressData);
                // An absent Optional only logs; a present but empty set does nothing.
                if (vcManagerMkOptional.isPresent()) {
                    Set<ModelKey> vcMks = vcManagerMkOptional.get();
                    if (!vcMks.isEmpty()) {
                        // Set the vc manager mks
                        if (addressRuntime != null && !addressRuntime.getComputeManagerMks().equals(vcMks)) {
                            // manager changed , empty out the oldIpRangeList
                            oldIpRangeList.clear();
                            addressRuntime.setComputeManagerMks(vcMks);
                        }
                        // Prefers the data object's own model key; otherwise it gets or creates
                        // one from the guid and the object type mapped from the entity type.
                        ModelKey addressDataMk = addressData.getModelKey() != null ? addressData.getModelKey() :
                                                 new SessionUtils(session).getOrCreateModelKey(customerId,
                                                                                               fwDevAddressGuid,
                                                                                               ObjectType.valueOf(ModelObjectMapper.mapObjectType(
                                                                                                   entityType)));
                        // diff and append to sdm list
                        IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(),
                                                                addressDataMk,
                                                                vcMks,
                                                                oldIpRangeList,
                                                                addressData.getNumericRanges(),
                                                                this.getClass().getSimpleName(),
                                                                sdms);
                    }
                } else {
                    logger.info("No vc found for manager {}", managerRef);
                }
            } catch (Exception e) {
                logger.error("Error while processing diff for generic firewall address data", e);
            }
        } catch (Exception e) {
            logger.error("Error in mapping address data for vendor: {}", vendor, e);
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
            // a RuntimeException, so callers only ever see unchecked failures.
            throw Throwables.propagate(e);
        }

        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                    this.getClass(),
                    customerId,
                    resultEntityList.size(),
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }

    /**
     * Builds a relationship entity whose guid is derived from the IP set's model key, copies the
     * runtime's manager, and points its go reference at that key under the runtime's name. The
     * runtime receives a reference to the entity with the relationship object type, and the entity
     * is appended to returnList ahead of the runtime, which transform adds afterwards.
     */
    private void createAndUpdateGOFWRelationshipEntity(int customerId, IPSetRuntime addressRuntime, String entityType, List<IEntity> returnList) {
        // create the go fw relationship entity
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey sgKey = getIPSetMk(customerId, entityType, addressRuntime);
        String guid = GuidUtils.getGOFWGuid(sgKey);
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setManager(addressRuntime.getManager());
        gofwRelationshipEntity.setGoRef(Reference.createRef(sgKey, addressRuntime.getName()));

        // before we return the entities, assign the reference to the firewall ipset
        addressRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        returnList.add(gofwRelationshipEntity);
    }

    /**
     * Uses the runtime's existing model key when it is set; otherwise it gets or creates one for
     * the runtime's objectGuid, with the object type mapped from the entity type.
     */
    private ModelKey getIPSetMk(int customerId, String entityType, IPSetRuntime ipSetRuntime) {
        if (ipSetRuntime.getModelKey() != null) {
            return ipSetRuntime.getModelKey();
        }
        int ot = ModelObjectMapper.mapObjectType(entityType);
        return sessionUtils.getOrCreateModelKey(customerId, ipSetRuntime.getObjectGuid(), ObjectType.valueOf(ot));
    }
}
