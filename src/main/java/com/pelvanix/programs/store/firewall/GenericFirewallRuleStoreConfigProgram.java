/*
 * Maps one generic firewall rule, carried as JSON in the vendor object, to a stored
 * GenericFirewallPolicyData. transform parses the JSON into a GenericFirewallRule and loads or
 * creates the canonical policy by a guid built from the manager id and the rule's vendor id. It
 * resets the policy's primary data and then fills every field again. Each reference list goes
 * through getReferencesWithAny, which uses containsAny to choose between an any flag and a
 * resolved reference set. Applied-to entries and the section get their own references, and
 * vendor-specific handling runs last. Any failure is logged and rethrown unchecked, so no partial
 * result list is returned.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallRule;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallPolicyData;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This program is designed to store firewall rule into
 * Generic Firewall Policy data
 */

public class GenericFirewallRuleStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

    /**
     * On success returns a list holding only the mapped policy.
     */
    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);

        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();

        // vendor is declared outside the try so the catch can log it. It is still null there if
        // parsing fails before the vendor is read.
        String vendor = null;
        try {
            /** Common fields between every generic firewall entity **/
            String managerId = genericFWEntity.getManagerId();

            /** Generic Firewall Policy object **/
            GenericFirewallRule.Builder ruleBuilder = GenericFirewallRule.newBuilder();
            // Fills the builder from the JSON text; malformed data throws and reaches the outer
            // catch.
            JsonFormat.merge(genericFWEntity.getData(), ruleBuilder);
            GenericFirewallRule rule = ruleBuilder.build();

            /** Set base fields **/
            vendor = rule.getVendor();
            // The same rule vendor id under the same manager always yields the same guid, so a
            // re-run updates the stored policy instead of adding one.
            String ruleGuid = generateGuid(managerId, rule.getVendorId());
            String type = rule.getType();
            String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor, type, GenericFirewallPolicyData.BASE_ENTITY_TYPE);
            GenericFirewallPolicyData policyData = (GenericFirewallPolicyData) ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, ruleGuid, customerId,
                            entityType, GenericFirewallPolicyData.class, currentTime);

            /* Clearing all references */
            policyData.resetPrimaryData();
            policyData.setName(rule.getName());
            policyData.setVendorId(rule.getVendorId());
            policyData.setVendor(vendor);
            policyData.setType(type);
            policyData.setManager(getManagerRef(newObj, customerId));
            policyData.setAction(FirewallAction.getAction(rule.getAction()));

            String finalVendor = vendor;
            /** Set source object reference **/
            Pair<Boolean, Set<Reference>> sourcesWithAny = getReferencesWithAny(rule.getSourceList(), null, finalVendor, customerId);
            // A source list that is empty or names "any" gives anySource true and an empty source
            // set.
            policyData.setAnySource(sourcesWithAny.getLeft());
            policyData.setSources(sourcesWithAny.getRight());
            /** Set source negate **/
            policyData.setSourceInversion(rule.getSourceNegate());

            /** Set destination object reference **/
            Pair<Boolean, Set<Reference>> dstWithAny = getReferencesWithAny(rule.getDestinationList(), null, finalVendor, customerId);
            policyData.setAnyDestination(dstWithAny.getLeft());
            policyData.setDestinations(dstWithAny.getRight());
            /** Set destination negate **/
            policyData.setDestInversion(rule.getDestNegate());

            /** Set service object reference **/
            Pair<Boolean, Set<Reference>> svcWithAny = getReferencesWithAny(rule.getServiceList(), managerId, finalVendor, customerId);
            policyData.setAnyService(svcWithAny.getLeft());
            policyData.setServices(svcWithAny.getRight());

            /** Set device reference **/
            Pair<Boolean, Set<Reference>> deviceWithAny = getReferencesWithAny(rule.getDevicesList(), managerId, finalVendor, customerId);
            policyData.setAnyDevice(deviceWithAny.getLeft());
            policyData.setDevices(deviceWithAny.getRight());

            /** Set source interface reference **/
            Pair<Boolean, Set<Reference>> srcIntfWithAny = getReferencesWithAny(rule.getSrcInterfaceList(), managerId, finalVendor, customerId);
            policyData.setAnySrcInterface(srcIntfWithAny.getLeft());
            policyData.setSrcInterfaces(srcIntfWithAny.getRight());

            /** Set destination interface reference **/
            Pair<Boolean, Set<Reference>> dstIntfWithAny = getReferencesWithAny(rule.getDestInterfaceList(), managerId, finalVendor, customerId);
            policyData.setAnyDstInterface(dstIntfWithAny.getLeft());
            policyData.setDstInterfaces(dstIntfWithAny.getRight());

            /** Set applied to **/
            Set<GenericRuleAppliedToData> appliedToSet = new HashSet<>();
            // anyAppliedTo stays true until some entry that is not any receives a reference, so an
            // empty applied-to list means any. Every entry is kept in appliedToSet, but only
            // non-any entries get an entity reference.
            boolean anyAppliedTo = true;
            for (com.pelvanix.model.firewall.Ref vendorAppliedTo : rule.getAppliedToList()) {
                GenericRuleAppliedToData appliedTo = new GenericRuleAppliedToData();
                appliedTo.setName(vendorAppliedTo.getName());
                appliedTo.setType(vendorAppliedTo.getType());
                appliedTo.setValue(vendorAppliedTo.getVendorId());
                appliedTo.setIsValid("true");

                if (!GenericRuleAppliedToData.isAny(appliedTo.getName())) {
                    String guid = generateGuid(managerId, vendorAppliedTo.getVendorId());
                    try {
                        // The lookup key is the vendor, a colon and the entry's vendor type.
                        ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(finalVendor + ":" + vendorAppliedTo.getType());
                        Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId,
                                guid, ot, vendorAppliedTo.getName());
                        appliedTo.setEntityRef(reference);
                        anyAppliedTo = false;
                    } catch (Exception e) {
                        logger.error("Error in creating reference for: " + guid, e);
                        // The rethrown error reaches the outer catch, which logs it a second time
                        // and rethrows again.
                        throw Throwables.propagate(e);
                    }
                }
                appliedToSet.add(appliedTo);
            }
            policyData.setAppliedTo(appliedToSet);
            policyData.setAnyAppliedTo(anyAppliedTo);

            /** Set other values **/
            policyData.setSequenceNumber(rule.getRuleNumber());
            // The stored disabled flag is the inverse of the rule's enabled flag.
            policyData.setDisabled(!rule.getEnabled());
            policyData.setObjectGuid(ruleGuid);

            // Without a section, neither the section name nor the section reference is set here.
            if (rule.hasSection()) {
                com.pelvanix.model.firewall.Ref section = rule.getSection();
                ObjectType ot = GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" + section.getType());
                Reference sectionRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId,
                        generateGuid(managerId, section.getVendorId()), ot,
                        section.getName());
                policyData.setSectionName(rule.getSectionName());
                policyData.setSection(sectionRef);
            }

            policyData.setCreator(rule.getCreator());
            policyData.setFeatures(getFeatureMultimap(rule.getFeaturesList()));
            policyData.setSourceInversion(rule.getSourceNegate());
            policyData.setDestInversion(rule.getDestNegate());
            if (rule.hasDirection()) {
                policyData.setDirection(FirewallDirection.getDirection(rule.getDirection()));
            }

            // Runs after all common fields are set, just before the policy is added to the result.
            processForVendor(vendor, policyData, rule, customerId, managerId, session);

            resultEntityList.add(policyData);

        } catch (Exception e) {
            // vendor is null here when the failure came before the rule was parsed.
            logger.error("Error in mapping policy data for vendor: {}", vendor, e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                this.getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();

        return resultEntityList;
    }

    /**
     * Get references to use further with any check
     */
    private Pair<Boolean, Set<Reference>> getReferencesWithAny(List<com.pelvanix.model.firewall.Ref> refs, String managerId, String vendor, int customerId) {
        Set<Reference> references = new HashSet<>();
        boolean isAny;

        if (containsAny(refs)) {
            isAny = true;
        } else {
            isAny = false;
            try {
                references = getReferencesFromRefs(refs, customerId, vendor, configStore, managerId);
            } catch (Exception e) {
                logger.error("Error in converting references ", e);
                throw Throwables.propagate(e);
            }
        }
        return Pair.of(isAny, references);
    }

    /**
     * Checks for any/all keyword
     */
    private boolean containsAny(List<com.pelvanix.model.firewall.Ref> members) {
        // A null or empty list counts as any.
        if (NullOrEmpty.isTrue(members)) {
            return true;
        }

        for (com.pelvanix.model.firewall.Ref reference : members) {
            // The whole lower-cased name must equal "any" or "all", so "ANY" and "All" match,
            // while "any-host" does not.
            if (reference.getName().toLowerCase().matches("any|all")) {
                return true;
            }
        }
        return false;
    }
}
