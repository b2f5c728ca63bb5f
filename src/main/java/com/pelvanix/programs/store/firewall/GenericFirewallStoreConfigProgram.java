/*
 * Maps one collected generic firewall record into two stored entities, a canonical
 * GenericFirewallConfigData and a GenericFirewallRuntime, both keyed by a GUID built from the
 * manager id and the firewall's vendor id. transform parses the vendor object's JSON into a
 * GenericFirewall, fills the core fields, resolves access layer references, and then builds rule
 * sets. Rule sets come either from the collector-supplied rule sets or from grouping individual
 * rules by the access layer named in their type. Access layer references are resolved first
 * because that grouping seeds one rule set per layer from them, and vendor-specific fields are
 * added last, just before the runtime object is built.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.firewall.GenericFirewall;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallConfigData;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallRuntime;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

public class GenericFirewallStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {

    @Override
    protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);
        List<IEntity> resultEntityList = new ArrayList<>();
        GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
        // Declared outside the try so the catch block can log it; it is still null if parsing
        // fails before the vendor is read.
        String vendor = null;
        try {
            String managerId = genericFWEntity.getManagerId();
            GenericFirewall.Builder firewallBuilder = GenericFirewall.newBuilder();
            // The vendor entity carries the firewall as JSON text, which is merged into a fresh
            // builder; malformed JSON throws and ends in the catch below.
            JsonFormat.merge(genericFWEntity.getData(), firewallBuilder);
            GenericFirewall firewall = firewallBuilder.build();
            vendor = firewall.getVendor();
            // The same managerId plus vendorId GUID scheme is used for access layers and rules, so
            // references built here and in the helpers line up with their stored objects.
            String firewallGuid = generateGuid(managerId, firewall.getVendorId());
            String entityType = GenericFirewallConfigData.getEntityType(vendor);
            GenericFirewallConfigData firewallConfigData = (GenericFirewallConfigData) ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, firewallGuid, customerId, entityType,
                            GenericFirewallConfigData.class, currentTime);
            // The object type is derived from the vendor-specific entity type; this reference
            // becomes the firewall owner of every rule set built below.
            Reference firewallRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, firewallGuid,
                    ObjectType.valueOf(ModelObjectMapper.mapObjectType(entityType)), firewall.getName());

            // set core fields
            firewallConfigData.setName(firewall.getName());
            firewallConfigData.setVendorId(firewall.getVendorId());
            firewallConfigData.setVendor(vendor);
            firewallConfigData.setType(firewall.getType());
            firewallConfigData.setManager(getManagerRef(newObj, customerId));
            firewallConfigData.setObjectGuid(firewallGuid);
            firewallConfigData.setCreator(firewall.getCreator());
            firewallConfigData.setFeatures(getFeatureMultimap(firewall.getFeaturesList()));
            // Must run before getRuleSets, which uses these references to seed one rule set per
            // access layer.
            Set<Reference> accessLayerRefs = getAccessLayerRefs(managerId, customerId, vendor, firewall.getSectionsList());
            firewallConfigData.setAccessLayer(accessLayerRefs);
            Set<RuleSet> ruleSets = getRuleSets(managerId, customerId, vendor, firewall, accessLayerRefs, firewallRef);
            firewallConfigData.setRuleSets(ruleSets);

            // set the vendor specific data, the core data is mapped above
            processForVendor(vendor, firewallConfigData, firewall, customerId, managerId, session);

            // store core data
            resultEntityList.add(firewallConfigData);

            // create firewall runtime object
            GenericFirewallRuntime firewallRuntime = (GenericFirewallRuntime) ConfigStoreUtils.getOrCreateObject(configStore, firewallGuid, customerId, entityType,
                    GenericFirewallRuntime.class, currentTime, BaseCoreEntity.PropertyName._runtime.name());
            // The runtime object shares the GUID and entity type of the config data but lives
            // under the _runtime property, and it copies only the identifying fields.
            firewallRuntime.setName(firewall.getName());
            firewallRuntime.setVendorId(firewall.getVendorId());
            firewallRuntime.setVendor(vendor);
            firewallRuntime.setType(firewall.getType());
            firewallRuntime.setObjectGuid(firewallGuid);
            firewallRuntime.setManager(getManagerRef(newObj, customerId));
            resultEntityList.add(firewallRuntime);
        } catch (Exception e) {
            logger.error("Error in mapping firewall data for vendor: {}", vendor, e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones, so the caller never gets a partial result list.
            throw Throwables.propagate(e);
        }

        // The elapsed time is logged only on success, because a failure leaves the method through
        // the rethrow above.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                this.getClass(), customerId, resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return resultEntityList;
    }

    private Set<Reference> getAccessLayerRefs(String managerId, int customerId, String vendor, List<Ref> accessLayerList) {
        Set<Reference> references = new HashSet<>();
        for (Ref accessLayerRef : accessLayerList) {
            String guid = generateGuid(managerId, accessLayerRef.getVendorId());
            try {
                // The object type is looked up by a "vendor:type" key, so the same section type
                // can map to different object types per vendor.
                ObjectType ot =GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" +accessLayerRef.getType());
                Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId,
                        guid, ot, accessLayerRef.getName());
                // Sections for which no reference comes back are dropped from the set, not
                // reported.
                if(reference != null) {
                    references.add(reference);
                }
            } catch (Exception e) {
                logger.error("Error in creating reference for: " + guid, e);
                // Throwables.propagate always throws, so one failing section ends the whole method
                // even without a throw keyword.
                Throwables.propagate(e);
            }
        }
        return references;
    }

    private Set<RuleSet> getRuleSets(String managerId, int customerId, String vendor, GenericFirewall firewall,
                                     Set<Reference> accessLayerRefs, Reference firewallRef) {
        // Collector-supplied rule sets win; the rule list is only used to derive rule sets when
        // the NullOrEmpty check on the rule set list fails.
        if (NullOrEmpty.isFalse(firewall.getRuleSetsList())) {
            return getVendorRuleRets(customerId, vendor, firewall.getRuleSetsList(), firewallRef, managerId);
        } else {
            return extractRuleSetsFromRules(managerId, customerId, vendor, firewall.getRulesList(), accessLayerRefs, firewallRef);
        }
    }

    /**
     * This uses the data from the collector side and populates the reference list
     */
    private Set<RuleSet> getVendorRuleRets(int customerId, String vendor, List<com.pelvanix.model.firewall.RuleSet> vendorRuleSets, Reference firewallRef,
                                           String managerId) {
        Set<RuleSet> ruleSets = new HashSet<>();

        try {
            // addAll runs only after the whole list converts, so any failure in one rule set
            // leaves the returned set empty rather than partial.
            ruleSets.addAll(transformVendorRuleSets(firewallRef, vendorRuleSets, customerId, vendor, managerId));
        } catch (Exception e) {
            logger.error("Error adding collector side populated rulsets for firewall {}", firewallRef.getModelKey(), e);
        }
        return ruleSets;
    }

    /**
     * Classifies rules from the list into access rule sets based on the rule type.
     * Rules whose type carries an access layer name go into a rule set per layer,
     * otherwise all rules go into one access rule set.
     */
    private Set<RuleSet> extractRuleSetsFromRules(String managerId, int customerId, String vendor, List<Ref> rulesList,
                                                  Set<Reference> accessLayerRefs, Reference firewallRef) {
        Set<RuleSet> ruleSets = new HashSet<>();
        Map<String, RuleSet> nameRuleSetMap = new HashMap<>();

        // the following two cases are treated differently
        // 1. if rules have an accessLayer associated with them, then create a ruleset per layer
        // 2. If there is no access layer associated with the rule, create one rule set
        RuleSet singleRuleSet = null;
        // The mode is chosen from the first rule alone: an empty list or a first type such as
        // "rule:LayerA" gives one seeded rule set per access layer, while a first type like "rule"
        // gives a single unnamed rule set.
        if (CollectionUtils.isEmpty(rulesList) || rulesList.get(0).getType().contains(":")) {
            for (Reference accessLayerRef : accessLayerRefs) {
                RuleSet ruleSet = new RuleSet();
                ruleSet.setType(RuleSetType.ACCESS_RULE);
                ruleSet.setFirewall(firewallRef);
                ruleSet.setSubType(accessLayerRef.getName());
                // Keyed by layer name so that rules naming the same layer below land in the seeded
                // rule set for it.
                nameRuleSetMap.put(accessLayerRef.getName(), ruleSet);
                ruleSets.add(ruleSet);
            }
        } else {
            // create the single access ruleset
            singleRuleSet = new RuleSet();
            singleRuleSet.setType(RuleSetType.ACCESS_RULE);
            singleRuleSet.setFirewall(firewallRef);
            ruleSets.add(singleRuleSet);
        }

        for (Ref ruleRef : rulesList) {
            String guid = generateGuid(managerId, ruleRef.getVendorId());
            try {
                String ruleType = ruleRef.getType();
                // For "rule:LayerA" the parts are "rule" and "LayerA"; only the first part feeds
                // the object-type lookup.
                String[] ruleTypeParts = ruleType.split(":");
                String accessRuleType = ruleTypeParts[0];
                ObjectType ot =GenericFirewallVendorTypeObjectTypeMapper.getObjectTypeForVendorType(vendor + ":" +accessRuleType);
                Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId,
                        guid, ot, ruleRef.getName());
                if (ruleTypeParts.length > 1) {
                    String accessLayerName = ruleTypeParts[1];
                    // A layer named by a rule but absent from the access layer references gets a
                    // new rule set here, which is added to the result as well.
                    nameRuleSetMap.computeIfAbsent(accessLayerName, k -> {
                        RuleSet ruleSet = new RuleSet();
                        ruleSet.setType(RuleSetType.ACCESS_RULE);
                        ruleSet.setFirewall(firewallRef);
                        ruleSet.setSubType(k);
                        ruleSets.add(ruleSet);
                        return ruleSet;
                    }).getRules().add(reference);
                } else {
                    // singleRuleSet is null when the first rule carried a layer but this one does
                    // not; such rules are logged and left out of every rule set.
                    if (singleRuleSet == null || singleRuleSet.getRules() == null) {
                        logger.error("Invalid singleRuleSet [{}]", singleRuleSet);
                    } else {
                        singleRuleSet.getRules().add(reference);
                    }
                }
            } catch (Exception e) {
                logger.error("Error in creating reference for: " + guid, e);
                // As in getAccessLayerRefs, this always throws, so a failing rule aborts the
                // grouping and transform.
                Throwables.propagate(e);
            }
        }
        return ruleSets;
    }

    // converts the collector side rule sets into core rule sets
    private List<RuleSet> transformVendorRuleSets(Reference firewallRef, List<com.pelvanix.model.firewall.RuleSet> firewallRulesets, int customerId, String vendor, String managerId) throws Exception {
        List<RuleSet> returnValues = new ArrayList<>();
        for (com.pelvanix.model.firewall.RuleSet firewallRuleset : firewallRulesets) {
            RuleSet convertedValue = new RuleSet();
            Set<Reference> rules = new HashSet<>();
            for (Ref ruleRef : firewallRuleset.getRulesList()) {
                // Any exception from building a rule reference propagates out of the whole
                // conversion.
                rules.add(getReferenceFromRef(ruleRef, customerId, vendor, configStore, managerId));
            }
            convertedValue.setRules(rules);
            convertedValue.setFirewall(firewallRef);
            String ruleSetType = firewallRuleset.getType();
            // The collector's type string is mapped per vendor to a core RuleSetType; no subtype
            // is set on these rule sets.
            convertedValue.setType(GenericFirewallVendorTypeObjectTypeMapper.getRuleSetType(vendor, ruleSetType));
            returnValues.add(convertedValue);
        }
        return returnValues;
    }
}
