/*
 * Turns one PAN firewall inventory object into config-store records and returns them in a list: a
 * firewall config record, one policy record per rule, and a firewall runtime record. transform
 * drives the work. addRuleSet builds the pre, post and default rule sets by calling
 * getPanFirewallRuleData for each rule, which resolves sources, destinations and services into
 * references through getOrCreateMemberRefs. Members that parse as raw IPs become per-rule IP
 * collections, stored at once along with a runtime and a relationship entity. Their references are
 * gathered in one set shared by all rule sets, compared with the firewall's previous IP
 * collections to add a change message to sdms, then saved on the firewall.
 */
package com.pelvanix.programs.store.pan;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPCollectionRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.pan.PanFirewall;
import com.pelvanix.model.pan.PanFirewallEntity;
import com.pelvanix.model.pan.PanMembership;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.PanRule;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.pan.core.PANFirewallConfigData;
import com.pelvanix.model.pan.core.PANFirewallCoreEntity;
import com.pelvanix.model.pan.core.PANFirewallRuntime;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANPolicyData;
import com.pelvanix.model.pan.core.PANPolicyDataHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PANFirewallStoreConfigProgram extends BasePANStoreConfigProgram<PANFirewallCoreEntity>
{
	@Override
	protected boolean shouldStoreVendorEntity()
	{
		// Answers false to the base class hook about storing the vendor entity; the records kept
		// for this type are the ones built in transform and its helpers.
		return false;
	}

	@Override
	protected List<IEntity> transform(PANFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

		// Times the whole transform for the completion log line.
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);
		List<IEntity> ret = new ArrayList<>();
		PanFirewallEntity panFirewallEntity = newObj.getVendorObject();
		PanFirewall panFirewall = panFirewallEntity.getEntity();
		String managerId = panFirewallEntity.getManagerId();

		try {
		// create PANFirewallConfigData
		String firewallGuid = generateGuid(managerId, panFirewall.getEntityId());
		logger.info("Processing PANFirewallConfigData guid {}", firewallGuid);
		Reference managerRef = getManagerRef(newObj, customerId);
		PANFirewallConfigData firewallData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, 
				firewallGuid, customerId, PANFirewallConfigData.ENTITY_TYPE, PANFirewallConfigData.class, currentTime);
		
		PANManager panManager = null;
		// The manager lookup is optional; when no PANManager is found, panManager stays null and
		// rule records get no device group reference.
		Optional<PANManager> panManagerOpt = ConfigStoreUtils.retrieveCanonicalObject(configStore, 
				managerRef.getModelKey(), PANManager.class, currentTime);
		if(panManagerOpt.isPresent())
			panManager = panManagerOpt.get();
		
		// resetPrimaryData runs on the loaded or new record before its fields are set again from
		// the vendor object.
		firewallData.resetPrimaryData();
		firewallData.setName(panFirewall.getName());
		firewallData.setVendorId(panFirewall.getEntityId());
		firewallData.setObjectGuid(firewallGuid);
		firewallData.setManager(managerRef);
		ret.add(firewallData);
		
		// firewallRef is handed to every rule set so each RuleSet points back to this firewall.
		Reference firewallRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, 
				firewallData.getObjectGuid(), ObjectType.PAN_FIREWALL, firewallData.getName());
		
		//create device group reference
		String deviceGroupEntityId = panFirewall.getDeviceGroup().getEntityId();
		// The device group guid is built with GenericGuid from the entity id and manager id, not
		// with generateGuid as the firewall and rule guids are.
		String deviceGroupGuid = new GenericGuid(deviceGroupEntityId, managerId).getGuid();
		Reference dgRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, 
				deviceGroupGuid, ObjectType.PAN_DEVICE_GROUP, panFirewall.getDeviceGroup().getName());
		firewallData.setDeviceGroup(dgRef);
		
		//create RuleSet
		List<PanRule> preRules = panFirewall.getPreRule();
		List<PanRule> preSharedRules = panFirewall.getPreRuleShared();
		// Shared pre rules are appended to the list returned by getPreRule, so the PAN_PRE rule
		// set holds both kinds; post rules are merged the same way below.
		preRules.addAll(preSharedRules);
		List<PanRule> postRules = panFirewall.getPostRule();
		List<PanRule> postSharedRules = panFirewall.getPostRuleShared();
		postRules.addAll(postSharedRules);

		// Only the default rules are null-checked; when they are null no PAN_DEFAULT rule set is
		// added, so the firewall ends with two rule sets instead of three.
		List<PanRule> defaultRules = panFirewall.getDefaultRule();
		Set<RuleSet> ruleSets = new HashSet<>();
		
		// Collects the reference of every IP collection created for any rule in any of the three
		// rule sets.
		Set<Reference> ipCollectionSet = new HashSet<>();
		addRuleSet(newObj, customerId, ret, 
				managerId, panManager, firewallRef, preRules, ruleSets, RuleSetType.PAN_PRE, ipCollectionSet);
		addRuleSet(newObj, customerId, ret, managerId, 
				panManager, firewallRef, postRules, ruleSets, RuleSetType.PAN_POST, ipCollectionSet);
		if(defaultRules != null) {
			addRuleSet(newObj, customerId, ret, managerId, 
					panManager, firewallRef, defaultRules, ruleSets, RuleSetType.PAN_DEFAULT, ipCollectionSet);
		}
		
		// generateDeleteSDMs must run before setIpCollections, because it compares the previous
		// set still held by firewallData with the new one.
		firewallData.setRuleSets(ruleSets);
		//generate sdms after this point
		generateDeleteSDMs(firewallData.getIpCollections(), ipCollectionSet, sdms);
		
		firewallData.setIpCollections(ipCollectionSet);
		
		//update runtime
		PANFirewallRuntime firewallRuntime = ConfigStoreUtils.getOrCreateObject(configStore, firewallGuid,
				customerId, PANFirewallConfigData.ENTITY_TYPE, PANFirewallRuntime.class, currentTime, BaseCoreEntity.PropertyName._runtime.name());
		firewallRuntime.setName(panFirewall.getName());
		firewallRuntime.setVendorId(panFirewall.getEntityId());
		firewallRuntime.setObjectGuid(firewallGuid);
		firewallRuntime.setManager(managerRef);
		ret.add(firewallRuntime); 
		}
		catch(Exception e) {
			// Throwables.propagate rethrows the failure, so the completion log and the return
			// below are reached only when the transform succeeds.
			logger.error("Error in firewall store program guid: " + newObj.getObjectGuid(), e);
			Throwables.propagate(e);
		}

		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		return ret;
	}
	
	private void generateDeleteSDMs(Set<Reference> referenceOld, Set<Reference> referenceNew, 
			List<SelfDescribingMessageDO> sdms) throws Exception {
		// With no earlier IP collections there is nothing to compare, so no message is added, for
		// example on a firewall's first run.
		if (referenceOld == null || referenceOld.size() == 0) {
			return;
		}
		// Builds an inventory-change message from the old and new reference sets, tagged with this
		// class name; a null result adds nothing to sdms.
		SelfDescribingMessageDO retSDMs = ModelUtils.getInventoryChangeSDM(referenceOld, referenceNew, this.getClass().getName(), currentTime);

		if(retSDMs != null) {
			sdms.add(retSDMs);
		}

		return;
	}

	private void addRuleSet(PANFirewallCoreEntity newObj, int customerId, List<IEntity> ret, String managerId,
			PANManager panManager, Reference firewallRef, List<PanRule> panRules, Set<RuleSet> ruleSets,
			RuleSetType ruleSetType, Set<Reference> ipCollectionSet) throws Exception {
		logger.info("Processing RuleSet ruleSetType {}", ruleSetType);
		// A new RuleSet is made on each call, even for an empty rule list, which then gets an
		// empty rules set.
		RuleSet ruleSet = new RuleSet();
		ruleSet.setType(ruleSetType);
		ruleSet.setFirewall(firewallRef);

		Set<Reference> rules = new HashSet<>();
		// Each rule yields both a reference inside the rule set and the policy record itself,
		// added to ret.
		for(PanRule panRule : panRules) {
			PANPolicyData firewallRuleData = getPanFirewallRuleData(newObj, customerId, managerId, panManager, panRule, ruleSetType, ipCollectionSet);

			Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, 
					firewallRuleData.getObjectGuid(), ObjectType.PAN_POLICY, firewallRuleData.getName());
			rules.add(reference);
			ret.add(firewallRuleData);
		}
		ruleSet.setRules(rules);

		ruleSets.add(ruleSet);
	}

	private PANPolicyData getPanFirewallRuleData(PANFirewallCoreEntity newObj, int customerId, String managerId, PANManager panManager ,
			PanRule panRule, RuleSetType ruleSetType, Set<Reference> ipCollectionSet) throws Exception {
		
		String ruleGuid = generateGuid(managerId, panRule.getEntityId());
		logger.info("Processing PANPolicyData ruleGuid {}", ruleGuid);
		// Policy records are loaded or created under a fixed entity type string rather than a
		// constant on PANPolicyData.
		PANPolicyData firewallRuleData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, ruleGuid, customerId, 
				"com.pelvanix.model.core.PANPolicyData.config", PANPolicyData.class, currentTime);
		PANPolicyDataHelper.resetPrimaryData(firewallRuleData);
		
		//basics
		firewallRuleData.setName(panRule.getName());
		firewallRuleData.setVendorId(panRule.getEntityId());
		firewallRuleData.setManager(getManagerRef(newObj, customerId));
		firewallRuleData.setRuleSetType(ruleSetType);
		firewallRuleData.setSequenceNumber(panRule.getSequenceId());
		
		PanMembership sources = panRule.getSource();
		//subtle null or empty check...
		if(panRule.getSource() != null && NullOrEmpty.isFalse(sources.getMembers())) {
			
			if(containsAny(sources.getMembers())) {
				firewallRuleData.setAnySource(true);
			}
			else {
				firewallRuleData.setAnySource(false);
				
				Set<Reference> memberRefs = getOrCreateMemberRefs(customerId, managerId, sources.getMembers(), ipCollectionSet, ruleGuid);
				firewallRuleData.setSources(memberRefs);
				firewallRuleData.setSourceInversion(sources.isNegate());
			}
		}
		else {
			firewallRuleData.setAnySource(true);
		}
		firewallRuleData.setSourceUsers(Sets.newHashSet(panRule.getSourceUser()));
		
		//subtle check in case of dests are complete null
		PanMembership dests = panRule.getDestinations();
		// Destinations follow the same rule as sources: a null membership, a rejected member list
		// or an "any" member sets anyDestination.
		if(dests != null && NullOrEmpty.isFalse(dests.getMembers())) {
			
			if(containsAny(dests.getMembers())) {
				firewallRuleData.setAnyDestination(true);
			}
			else {
				firewallRuleData.setAnyDestination(false);
				Set<Reference> memberRefs = getOrCreateMemberRefs(customerId, managerId, dests.getMembers(), ipCollectionSet, ruleGuid);

				firewallRuleData.setDestinations(memberRefs);
				firewallRuleData.setDestInversion(dests.isNegate());
			}
		}
		else {
			firewallRuleData.setAnyDestination(true);
		}
		
		List<PanReference> services = panRule.getService();
		// Services have no membership wrapper or negate flag, so the list itself is checked and
		// "any" or an empty list sets anyService.
		if(NullOrEmpty.isFalse(services)) {
			
			if(containsAny(services)) {
				firewallRuleData.setAnyService(true);
			}
			else {
				firewallRuleData.setAnyService(false);
				
				Set<Reference> memberRefs = getOrCreateMemberRefs(customerId, managerId, services, ipCollectionSet, ruleGuid);
				firewallRuleData.setServices(memberRefs);
			}
		}
		else {
			firewallRuleData.setAnyService(true);
		}
		
		// A device group is set on the rule only when a PANManager record was found for the
		// manager reference.
		if(panManager != null) {
			PanReference panReference = panRule.getDeviceGroup();
			firewallRuleData.setDeviceGroup(createDeviceGroupRef(panReference, customerId, managerId));
		}
		
		firewallRuleData.setDisabled(panRule.isDisabled());
		// FirewallAction.getAction maps the vendor action onto the shared action type.
		firewallRuleData.setAction(FirewallAction.getAction(panRule.getAction()));
		firewallRuleData.setApplications(Sets.newHashSet(panRule.getApplication()));
		
		firewallRuleData.setTargets(Sets.newHashSet(panRule.getTarget()));
		firewallRuleData.setSourceUsers(Sets.newHashSet(panRule.getSourceUser()));
		firewallRuleData.setHipProfiles(Sets.newHashSet(panRule.getHipProfile()));
		firewallRuleData.setCategories(Sets.newHashSet(panRule.getCategory()));
		firewallRuleData.setFromZones(Sets.newHashSet(panRule.getFromZone()));
		firewallRuleData.setToZones(Sets.newHashSet(panRule.getToZone()));
		firewallRuleData.setTargetNegate(panRule.isTargetNegate());
		
		// The guid is set after all other fields, matching the order used for the firewall record.
		firewallRuleData.setObjectGuid(ruleGuid);
		
		// The rule is marked shared when its device group is named "shared", compared without
		// case.
		firewallRuleData.setShared("shared".equalsIgnoreCase(panRule.getDeviceGroup().getName()));
		
		logger.info("Completed processing for PANPolicyData ruleGuid {}", ruleGuid);
		return firewallRuleData;
	}
	
	private boolean containsAny(List<PanReference> members) {
		// A null list counts as not containing any.
		if(members == null) return false;
		
		for(PanReference  panReference : members) {
			if("any".equalsIgnoreCase(panReference.getName())) {
				return true;
			}
		}
		return false;
	}

	private Set<Reference> getOrCreateMemberRefs(int customerId, String managerId, 
			List<PanReference> members, Set<Reference> ipCollectionSet, String ruleGuid) throws Exception {
		Set<Reference> ret = new HashSet<>();
		for(PanReference ref: members)
		{
			// Members with no type are skipped and give no reference.
			if(ref.getType() == null) continue;
			String guid = generateGuid(managerId, ref.getEntityId());
			ObjectType objectType = null;
			// Types are matched lower-cased, so "Address-Group" maps to PAN_ADDRESS_GROUP.
			String refType = ref.getType().toLowerCase();
			switch(refType)
			{
				case "address":
					objectType = ObjectType.PAN_ADDRESS;
					break;
				case "address-group":
					objectType = ObjectType.PAN_ADDRESS_GROUP;
					break;
				case "service":
					objectType = ObjectType.PAN_SERVICE;
					break;
				case "service-group":
					objectType = ObjectType.PAN_SERVICE_GROUP;
					break;
				default:
					// Unknown types whose name parses as raw IPs become a per-rule IP collection,
					// whose guid replaces the one computed above; all others are stored as a
					// GenericEntity and logged with a warning.
					if(IPCollectionData.canParseRawIPs(ref.getName())) {
						guid = tryParseAndStoreIPCollection(customerId, ref.getEntityId(), managerId,
								ref.getName(), ipCollectionSet, ruleGuid);
						objectType = ObjectType.IP_COLLECTION;
					}
					else {
						objectType = ObjectType.GENERIC_ENTITY;

						GenericEntity entity = new GenericEntity();
						entity.setObjectGuid(new GenericGuid(ref.getEntityId(), managerId).getGuid());
						entity.setName(ref.getName());
						entity.setTypeName(objectType.name());
						logger.info("Storing generic entity {}", entity);
						ConfigStoreUtils.store(customerId, configStore, entity, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
						logger.warn("No concrete type found for: " + ref.getEntityId());
					}
					break;
			}
			// Every switch branch sets objectType, so each member that has a type yields one
			// reference.
			if(objectType != null) {
				Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, objectType, ref.getName());
				ret.add(reference);
			}
		}
		
		return ret;
	}

	private String tryParseAndStoreIPCollection(int customerId, String entityId, String managerId,
			String name, Set<Reference> ipCollectionSet, String ruleGuid) throws Exception {
		
		// The guid mixes the member's entity id with the rule guid, so the same raw-IP member used
		// in two rules gives two collections; entity "x" in rule "r1" becomes
		// generateGuid(managerId, "x-r1").
		String ipCollectionGuid = generateGuid(managerId, entityId + "-" + ruleGuid);
		IPCollectionData ipCollectionData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, 
				ipCollectionGuid, customerId, IPCollectionData.ENTITY_TYPE, IPCollectionData.class, currentTime);
		ipCollectionData.resetPrimaryData();
		ipCollectionData.setName(name);
		ipCollectionData.setVendorId(entityId);;
		ipCollectionData.setManager(getManagerRef(managerId, customerId));

		ipCollectionData.setIpsRawValue(name);
		ipCollectionData.setObjectGuid(ipCollectionGuid);

		IPCollectionRuntime ipCollectionRuntime = ConfigStoreUtils.getOrCreateObject(configStore, 
				ipCollectionGuid, customerId, IPCollectionData.ENTITY_TYPE, IPCollectionRuntime.class, currentTime, 
				BaseCoreEntity.PropertyName._runtime.name());

		ipCollectionRuntime.setName(name);
		ipCollectionRuntime.setVendorId(entityId);;
		ipCollectionRuntime.setManager(getManagerRef(managerId, customerId));
		ipCollectionRuntime.setObjectGuid(ipCollectionGuid);

		// The relationship entity is created only when the runtime has none, so later runs keep
		// the existing reference.
		if(ipCollectionRuntime.getGoFwRelationshipEntity() == null) {
			createAndUpdateGOFWRelationshipEntity(customerId, ipCollectionRuntime);
		}

		logger.info("Storing canonical ipcollection entity {}", ipCollectionData.getName());
		// Both records are stored here with change events instead of being returned in the
		// transform's list.
		ConfigStoreUtils.store(customerId, configStore, ipCollectionData, BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
		logger.info("Storing runtime generic entity {}", ipCollectionRuntime.getName());
		ConfigStoreUtils.store(customerId, configStore, ipCollectionRuntime, BaseCoreEntity.PropertyName._runtime.name(), currentTime, true, changeEventQueue);
		
		// The canonical reference joins the shared set that transform later compares and saves on
		// the firewall.
		ipCollectionSet.add(Reference.createCanonicalRef(ipCollectionData));
		return ipCollectionGuid;
	}

	private void createAndUpdateGOFWRelationshipEntity(int customerId, 
			IPCollectionRuntime ipCollectionRuntime) throws Exception {
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
		ModelKey mk = getIPCollectionMk(customerId, ipCollectionRuntime);
		// The relationship guid is derived from the IP collection's model key, and its GO
		// reference points at that same key.
		String guid = GuidUtils.getGOFWGuid(mk);
		gofwRelationshipEntity.setObjectGuid(guid);
		gofwRelationshipEntity.setGoRef(Reference.createRef(mk, ipCollectionRuntime.getName()));
		//update go to reference this object
		ipCollectionRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));       
		// The relationship entity is stored through the session under the canonical property name.
		session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
	}

	private ModelKey getIPCollectionMk(int customerId, IPCollectionRuntime ipCollectionRuntime) {
		// Reuses the runtime's model key when it has one; otherwise one is fetched or created from
		// its guid as an IP_COLLECTION.
		if(ipCollectionRuntime.getModelKey() != null) {
			return ipCollectionRuntime.getModelKey();
		}
		return sessionUtils.getOrCreateModelKey(customerId, ipCollectionRuntime.getObjectGuid(), ObjectType.IP_COLLECTION);
	}

	@Override
	protected PANFirewallCoreEntity createCoreEntityInstance()
	{
		// Supplies the empty core entity type the base program fills.
		return new PANFirewallCoreEntity();
	}

	@Override
	protected String getVendorType()
	{
		// Reports the PAN vendor name to the base program.
		return VendorType.pan.getVendorName();
	}
}
