/*
 * Maps generic firewall manager entities into config-store objects by supplying the hooks a
 * GenericStoreConfigProgram subclass needs: a manager reference, the vendor type, a fresh core
 * entity, and no separate vendor-entity storage. getManagerRef records the entity's vendor in an
 * instance field that getVendorType later returns, so it must run first for each entity. Static
 * helpers turn vendor Ref records into model keys and References: each builds a guid from a
 * manager id and a vendor id, then asks the config store to get or create the object id for it.
 * Vendor-specific work is dispatched by exact vendor name to a VendorProcessor taken from a fixed
 * map, and vendors without an entry get no processing.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.SetMultimap;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.GenericFirewallAssociation;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallFeature;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Generic Base Firewall Program
 * It maps the Generic Firewall Manager data to Base Entity objects and store into config store.
 */
public abstract class GenericBaseFirewallStoreConfigProgram extends GenericStoreConfigProgram<GenericFirewallCoreEntity> {

    /**
     * Holds the vendor of the entity last passed to getManagerRef; getVendorType returns null
     * before the first call, and each later call overwrites it, so the instance carries state from
     * one call to the next.
     */
    private String vendor; // set in each program instance after getManagerRef is called

    @Override
    protected Reference getManagerRef(GenericFirewallCoreEntity newObj, int customerId) {
        GenericFirewallEntity vendorObject = newObj.getVendorObject();
        // The manager id is reduced to a host name by CommonUtils.extractHostname, and that host
        // name serves both as the guid source and as the reference name.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        // Without an explicit manager type, the mapper supplies the vendor's default type for the
        // base firewall-manager entity.
        String managerType = vendorObject.hasManagerType() ? vendorObject.getManagerType()
                : GenericFirewallVendorTypeObjectTypeMapper.getDefaultType(vendorObject.getVendor(),
                                                                           GenericFirewallManagerData.BASE_ENTITY_TYPE);
        vendor = vendorObject.getVendor();
        // The mapper is keyed by the combined "vendor:type" string, e.g. vendor "V" with manager
        // type "mgr" looks up "V:mgr".
        ObjectType objectType = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(
            vendor + ":" + managerType);
        String managerGuid = createManagerGuid(managerId, objectType);

        // The reference uses the numeric value of the object type and the host name as its display
        // name.
        Reference createRef = ProgramUtils.createRef(configStore, customerId, managerGuid, objectType.getNumber(), managerId);
        return createRef;
    }

    /**
     * Vendor entities are not stored separately here: shouldStoreVendorEntity returns false and
     * this override is empty.
     */
    @Override
    protected void storeVendorEntity(GenericFirewallCoreEntity entity, String vendorType, long timestamp, ConfigKey key) {
        // do nothing
    }

    public static String generateGuid(String managerId, String vendorId) {
        // Passes the vendor id first and the manager id second to GenericGuid; getModelKeyFromRef
        // and the address program both derive object guids through this method.
        return (new GenericGuid(vendorId, managerId)).getGuid();
    }

    @Override
    protected String getVendorType() {
        return vendor;
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected GenericFirewallCoreEntity createCoreEntityInstance() {
        return new GenericFirewallCoreEntity();
    }

    /**
     * Merges features by key: the values of features that share a key are unioned into one set,
     * and duplicates collapse. Example: [("a",[1,2]), ("a",[2,3]), ("b",[])] gives {"a":{1,2,3}},
     * and "b" is absent because the multimap keeps no key without values.
     */
    Map<String, Set<String>> getFeatureMultimap(List<GenericFirewallFeature> features) {
        Map<String, Set<String>> resultMap = new HashMap<>();
        SetMultimap<String, String> featureMultiMap = HashMultimap.create();
        features.forEach(feature ->
                             featureMultiMap.putAll(feature.getKey(), feature.getValueList())
        );
        featureMultiMap.keySet().forEach(key ->
                                             resultMap.put(key, featureMultiMap.get(key))
        );
        return resultMap;
    }


    /**
     * Resolves the Refs stored under the given association key to References and puts them on
     * dataObject under that key. Each ref costs one config-store get-or-create of an object id.
     * When nothing resolves, any existing entry for the key is left untouched.
     */
    public static void addAssociationIfExists(String key, GenericFirewallData dataObject,
            List<GenericFirewallAssociation> vendorAssociations,
            int customerId,
            String managerId,
            String vendor,
            ConfigStore configStore) {
        // Collected into a set, so refs that resolve to equal References appear only once.
        Set<Reference> associatedRefs = getAssociatedRefs(vendorAssociations, key).stream()
            .map((ref) -> new Reference(getModelKeyFromRef(ref, customerId, managerId, vendor, configStore), ref.getName()))
            .collect(Collectors.toSet());
        if (NullOrEmpty.isFalse(associatedRefs)) {
            // Put the Reference's sets into the association multi-map
            dataObject.getAssociations().put(key, associatedRefs);
        }
    }

    /**
     * Three manager object types get a guid built from the host name passed twice; every other
     * type uses the host name itself as its guid.
     */
    private String createManagerGuid(String managerId, ObjectType managerType) {
        switch (managerType) {
            case CHECKPOINT_MANAGER:
            case CHECKPOINT_MDS_MANAGER:
            case FORTINET_MANAGER:
                return (new GenericGuid(managerId, managerId)).getGuid();
            default:
                // by default the manager guid is just the managerId
                break;
        }

        return managerId;
    }


    /**
     * Only the first association whose key equals the given key is used, and later ones with the
     * same key are ignored. With no match, a new empty list is returned rather than null.
     */
    public static List<Ref> getAssociatedRefs(List<GenericFirewallAssociation> associations, String key) {
        return associations.stream()
                .filter(association -> association.getKey().equals(key))
                .findFirst()
                .map(association -> association.getValueList())
                .orElse(new ArrayList<Ref>());
    }


    // construct one denorm sdm per associated reference, keyed only by its model key
    protected List<SelfDescribingMessageDO> generateDenormSdms(List<Ref> associatedRefs,
                                                               int customerId,
                                                               String managerId,
                                                               String vendor) {
        // Uses the inherited configStore and currentTime. Each ref triggers one get-or-create of
        // its object id, and the output keeps the input order.
        return associatedRefs.stream().map(ref -> {
            ModelKey modelKey = getModelKeyFromRef(ref, customerId, managerId, vendor, configStore);
            return ProgramUtils.createDenormSdm(modelKey, currentTime);
        }).collect(Collectors.toList());

    }


    /**
     * The ModelKey combines the customer id, the numeric object type mapped from "vendor:refType",
     * and the object id the config store holds for the guid built from managerId and the ref's
     * vendor id.
     */
    public static ModelKey getModelKeyFromRef(Ref ref, int customerId, String managerId, String vendor, ConfigStore configStore) {

        // Convert the combined "vendor:type" of the reference to the ObjectType
        ObjectType objectType = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(
            vendor + ":" + ref.getType());
        String guid = generateGuid(managerId, ref.getVendorId());

        // Blocks until the store future completes, and getUnchecked rethrows a failure as
        // unchecked. Only the left element of the pair, the object id, is used.
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectIdWithStatus(customerId, guid)).getLeft();

        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }

    public static Reference getReferenceFromRef(Ref ref, int customerId, String vendor, ConfigStore configStore,
                                                String managerId) {
        // A non-null managerId argument overrides the manager id carried by the ref itself.
        String refManagerId = managerId != null ? managerId : ref.getManagerId();
        return new Reference(getModelKeyFromRef(ref, customerId, refManagerId, vendor, configStore), ref.getName());
    }

    public static Set<Reference> getReferencesFromRefs(List<Ref> refs, int customerId, String vendor,
                                                       ConfigStore configStore, String managerId) {
        // Results that are equal collapse in this HashSet, and an empty input list gives an empty
        // set.
        Set<Reference> returnVals = new HashSet<>();
        for (Ref ref: refs) {
            returnVals.add(getReferenceFromRef(ref, customerId, vendor, configStore, managerId));
        }
        return returnVals;
    }


    // Reads the associations of a vendor object via reflection
    public static List<GenericFirewallAssociation> getVendorObjectAssociations(Object vendorObject) throws Exception {
        // Looks up a getAssociationsList method declared directly on the object's runtime class,
        // not an inherited one, and invokes it. The result is cast without checking its element
        // types, and reflection failures propagate to the caller.
        List<GenericFirewallAssociation> associations = new ArrayList<>();
        Method getAssociationsMethod;
        Class vendorClass = vendorObject.getClass();
        getAssociationsMethod = vendorClass.getDeclaredMethod("getAssociationsList");


        if (getAssociationsMethod != null) {
            associations = (List)getAssociationsMethod.invoke(vendorObject);
        }
        return associations;

    }

    /**
     * This class encapsulates the operations related to various firewall vendors. The methods are implemented
     * by each of vendor specific processor classes.
     */
    public static abstract class VendorProcessor {
        /**
         * Vendor name this processor was constructed with.
         */
        protected final String vendor;
        public VendorProcessor(String vendor) {
            this.vendor = vendor;
        }
        /**
         * Vendor specific processing to handle objects that are specific to the vendor.
         * @param dataObject GenericFirewall data
         * @param vendorObject vendor specific object
         * @param customerId
         * @param managerId
         * @param session
         * @throws Exception
         */
        abstract void process(GenericFirewallData dataObject, Object vendorObject, int customerId, String managerId, ISession session)
            throws Exception;
        /**
         * Vendor specific processing of NAT rules.
         * @param session
         * @param vendorObject
         * @param layer3DomainHelper
         * @param disableRefFlowRuleNat
         * @param customerId
         * @param firewallRouter
         * @param riRefMap
         * @return
         */
        abstract List<SelfDescribingMessageDO> processNatRules(ISession session, Object vendorObject, Layer3DomainHelper layer3DomainHelper,
                                                               boolean disableRefFlowRuleNat, int customerId,
                                                               LogicalRouter firewallRouter,
                                                               Map<String, Reference> riRefMap);
    }

    /** Factory class that maps a vendor to a vendor specific processor */
    private static class VendorProcessorFactory {
        // Maps from the vendor name to the implementation of the VendorProcessor
        private static Map<String, VendorProcessor> vendorProcessorMap= ImmutableMap.of(
            "Check Point", new CheckPointVendorProcessor("Check Point"),
            "Fortinet", new FortinetVendorProcessor("Fortinet"));

        /**
         * Looks up a processor by exact vendor string in an immutable two-entry map that is built
         * once, when the factory class is initialised. Any other string, including the same name
         * in different case, yields null.
         */
        static VendorProcessor getProcessor(String vendor) {
            return vendorProcessorMap.get(vendor);
        }
    }

    /**
     * Runs the vendor's processor on dataObject. For a vendor without a processor it does nothing,
     * leaving dataObject as the caller built it.
     */
    protected void processForVendor(String vendor, GenericFirewallData dataObject, Object vendorObject, int customerId, String managerId,
                                    ISession session)
            throws Exception {
        VendorProcessor processor = VendorProcessorFactory.getProcessor(vendor);
        if (processor != null) {
            processor.process(dataObject, vendorObject, customerId, managerId, session);
        }
    }

    /**
     * Delegates NAT rule processing to the vendor's processor and returns its messages. A vendor
     * without a processor yields a new empty list.
     */
    protected List<SelfDescribingMessageDO> processNatRules(String vendor, ISession session, Object vendorObject, Layer3DomainHelper layer3DomainHelper,
                                                            boolean disableRefFlowRuleNat, int customerId,
                                                            LogicalRouter firewallRouter, Map<String, Reference> riRefMap) throws Exception {
        VendorProcessor processor = VendorProcessorFactory.getProcessor(vendor);
        if (processor != null) {
            return processor.processNatRules(session, vendorObject, layer3DomainHelper, disableRefFlowRuleNat, customerId, firewallRouter, riRefMap);
        }
        return new ArrayList<>();
    }
}
