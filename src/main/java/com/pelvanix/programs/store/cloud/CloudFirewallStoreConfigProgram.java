/*
 * Maps one cloud firewall vendor record to a CloudFirewall entity and stores its rules, IP sets
 * and services on the way. transform fills the firewall's manager, region, subnet and NIC
 * references and tags, then builds a standard and a default RuleSet, where each rule is stored and
 * then referenced from its set. The firewall's earlier rules are compared with the new ones
 * through inventoryUtils, and any resulting message is appended to sdms. The fields customerId,
 * vendorType and managerRef are set at the start of transform and read by every helper, so the
 * helpers only work inside a transform call.
 */
package com.pelvanix.programs.store.cloud;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudFirewallExtended;
import com.pelvanix.model.cloud.CloudFirewallRuleDataExtended;
import com.pelvanix.model.cloud.core.CloudFirewall;
import com.pelvanix.model.cloud.core.CloudFirewallRuleData;
import com.pelvanix.model.cloud.core.CloudIPSet;
import com.pelvanix.model.cloud.core.CloudService;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.utils.IPSetHelper;
import com.pelvanix.model.firewall.core.GenericRuleAppliedToData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloudFirewallStoreConfigProgram extends
		BaseCloudStoreConfigProgram {
	/**
	 * Set on each transform call and used by the helpers for references and log lines.
	 */
	private int customerId;
	/**
	 * An IP entry or protocol equal to this sets the rule's matching any-flag instead of creating
	 * an object.
	 */
	private static final String ANY = "*";
	private static final String SRC = "src";
	private static final String DEST = "dest";
	private static final String COMMA = ",";
	private String vendorType;
	/**
	 * Assigned in transform before any rule is mapped; rules, IP sets and services all get this
	 * manager.
	 */
	private Reference managerRef=null;
	
	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		this.customerId = customerId;
		logger.info("Invoked transform for CloudFirewallStoreConfigProgram {}",
				customerId);
		BaseEntity cloudFirewallVendorObj = newObj.getVendorObject();
		vendorType = cloudFirewallVendorObj.getVendorType();
		try {
			List<IEntity> entities = Lists.newArrayList();
			// Entities
			String firewallGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_FIREWALL,
					cloudFirewallVendorObj.getEntityId());
			CloudFirewallExtended cloudFirewallExtended = getCloudUtils().getCloudFirewall(cloudFirewallVendorObj
					.getEntityData());
			// Loads the existing firewall when present, so its earlier rules are still available
			// for the comparison before setRuleSets.
			CloudFirewall cloudFirewall = (CloudFirewall) sessionUtils.getOrCreateObject(customerId, firewallGuid,
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_FIREWALL, vendorType), CANONICAL);
			// Also sets managerRef for the helpers and the base class vendor type, so this call
			// must come before mapAllFirewallRules.
			managerRef=getManagerRef(newObj, customerId);
			cloudFirewall.setManager(managerRef);
			cloudFirewall.setName(cloudFirewallExtended.getName());
			cloudFirewall.setVendorId(cloudFirewallExtended.getId());
			cloudFirewall.setRegion(cloudFirewallExtended.getRegion());
			cloudFirewall.setProvisionedState(cloudFirewallExtended.getState());
			// Collected in a HashSet, so duplicate subnet ids collapse to one reference.
			Set<Reference> subnetRefs = new HashSet<>();
			for (String subnetId : cloudFirewallExtended.getSubnetsList()) {
				subnetRefs.add(sessionUtils.createRef(customerId,
						getCloudUtils().getCloudEntityGuid(vendorType,ObjectType.CLOUD_SUBNET, subnetId),
						getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SUBNET, vendorType))); 
			}
			cloudFirewall.setAssociatedSubnets(subnetRefs);
			Set<Reference> nicRefs = new HashSet<>();
			for (String nicId : cloudFirewallExtended.getNetworkInterfacesList()) {
				nicRefs.add(sessionUtils.createRef(customerId,
						getCloudUtils().getCloudEntityGuid(vendorType,ObjectType.CLOUD_NETWORK_INTERFACE, nicId),
						getCloudObjectMapper().getCloudVendorOT(
								ObjectType.CLOUD_NETWORK_INTERFACE, vendorType)));
			}
			cloudFirewall.setAssociatedNics(nicRefs);
			// Map tags
			cloudFirewall.setTags(convertToGenericTags(getCloudUtils()
					.getMapfromProtoEntries(cloudFirewallExtended
							.getTagsList())));
			// Receives the NIC and subnet sets just assigned; every rule is applied to all of
			// them.
			Set<RuleSet> fwRuleSets = mapAllFirewallRules(cloudFirewallExtended,
							sessionUtils.createRef(
									customerId,
									firewallGuid,
									getCloudObjectMapper().getCloudVendorOT(
											ObjectType.CLOUD_FIREWALL,
											vendorType)),
							cloudFirewall.getAssociatedNics(),
							cloudFirewall.getAssociatedSubnets());
			Set<Reference> rules = Sets.newHashSet();
			fwRuleSets.forEach(t-> rules.addAll(t.getRules()));
			// Must come before setRuleSets, because getAllRules still returns the earlier rules,
			// which are compared with the new references.
			generateDeleteSDMs(cloudFirewall.getAllRules(),rules,firewallGuid,sdms);
			cloudFirewall.setRuleSets(fwRuleSets);
			logger.info("FW Rule count {} for FW {}, cid {}",rules.size(),firewallGuid,customerId);
			entities.add(cloudFirewall);
			return entities;
		} catch (Exception e) {
			CommonUtils.logException(logger, e,
					"Error mapping cloud firewall " + customerId);
			// Any failure aborts the whole firewall: it is logged, then rethrown as an unchecked
			// exception through Throwables.propagate.
			throw Throwables.propagate(e);
		}
	}
	/**
	 * Always builds two sets, standard then default, even when a rule list is empty.
	 */
	private Set<RuleSet> mapAllFirewallRules(CloudFirewallExtended fwExtended, Reference firewall,
			Set<Reference> associatedVnics, Set<Reference> associatedSubnets) {
		Set<RuleSet> fwRuleSets = Sets.newHashSet();
		RuleSet fwRuleSet = mapFirewallRules(fwExtended, firewall, associatedVnics, associatedSubnets, "standard");
		fwRuleSets.add(fwRuleSet);
		RuleSet defaultRuleSet = mapFirewallRules(fwExtended, firewall, associatedVnics, associatedSubnets, "default");
		fwRuleSets.add(defaultRuleSet);
		return fwRuleSets;
	}
	private RuleSet mapFirewallRules(CloudFirewallExtended fwExtended, Reference firewall,
			Set<Reference> associatedVnics, Set<Reference> associatedSubnets, String ruleSetType) {
		RuleSet fwRuleSet = new RuleSet();
		fwRuleSet.setFirewall(firewall);
		List<CloudFirewallRuleDataExtended> fwRulesExt = Lists.newArrayList();
		// The set's type comes from the vendor and label. The switch then picks which list in the
		// record feeds the set, and an unknown label logs an error and leaves the set empty.
		fwRuleSet.setType(getCloudUtils().getRuleSetType(vendorType,ruleSetType));
		switch (ruleSetType) {
		case "default":
			fwRulesExt.addAll(fwExtended.getDefaultFwRulesList());
			break;
		case "standard":
			fwRulesExt.addAll(fwExtended.getFirewallRulesList());
			break;
		default:
			logger.error("Unsupported ruleset type {}, fwid {}",ruleSetType, firewall.getObjectGuid());
			break;
		}
		// A failing rule is logged and left out, while the other rules still join the set.
		fwRulesExt.forEach(t -> {
			try {
				fwRuleSet.addRule(mapFirewallRule(t, associatedVnics, associatedSubnets));
			} catch (Exception ex) {
				CommonUtils.logException(logger, ex,
						"Error mapping firewall rule " + t.getId() + " " + customerId);
			}
		});
		return fwRuleSet;
	}
	/**
	 * Creates or updates one rule object, stores it and returns a reference to it. A thrown
	 * exception is caught by mapFirewallRules.
	 */
	private Reference mapFirewallRule(CloudFirewallRuleDataExtended fwRuleExt, Set<Reference> associatedVnics,
			Set<Reference> associatedSubnets) throws Exception {
		String fwRuleGuid = getCloudUtils().getCloudEntityGuid(
				vendorType, ObjectType.CLOUD_FIREWALL_RULE, fwRuleExt.getId()); 
		CloudFirewallRuleData fwRule = (CloudFirewallRuleData) sessionUtils
				.getOrCreateObject(customerId, fwRuleGuid, 
						getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_FIREWALL_RULE,
								vendorType),CANONICAL);
		
		// The direction is upper-cased to match an enum constant name; an unmatched value throws
		// and the rule is skipped.
		fwRule.setDirection(FirewallRuleDirection.valueOf(fwRuleExt.getDirection().toUpperCase()));
		
		fwRule.setVendorId(fwRuleExt.getId());
		fwRule.setManager(managerRef);
		fwRule.setAction(FirewallAction.getAction(fwRuleExt.getAction()));
		fwRule.setName(fwRuleExt.getName());
		fwRule.setDescription(fwRuleExt.getDescription());
		// The vendor priority is kept as the sequence number.
		fwRule.setSequenceNumber(fwRuleExt.getPriority());
		fwRule.setProvisionedState(fwRuleExt.getState());

		// Map Source & Destination
		fwRule.setSources(mapSourceDest(fwRuleExt.getId(), fwRuleExt.getSourceIpAddressesList(),
				fwRuleExt.getSourceSecurityGroupsList(), fwRuleExt.getSourceServiceTag(), true, fwRule));
		// Same mapping with isSrc false, so a "*" entry sets the destination flag instead.
		fwRule.setDestinations(mapSourceDest(fwRuleExt.getId(), fwRuleExt.getDestinationIpAddressesList(),
				fwRuleExt.getDestinationSecurityGroupsList(), fwRuleExt.getDestinationServiceTag(), false, fwRule));

		Set<GenericRuleAppliedToData> appiledTo =Sets.newHashSet();
		// Never changed here, so it stays false and the rule is applied only to the listed NICs
		// and subnets.
		boolean anyAppliedTo = false;
		// Entries are typed with the vendor-specific NIC type name, then the subnet type name.
		appiledTo.addAll(appliedToFwRule(associatedVnics, getCloudObjectMapper()
				.getCloudVendorOT(ObjectType.CLOUD_NETWORK_INTERFACE, vendorType).name()));
 		appiledTo.addAll(appliedToFwRule(associatedSubnets, getCloudObjectMapper()
				.getCloudVendorOT(ObjectType.CLOUD_SUBNET, vendorType).name()));
		fwRule.setAppliedTo(appiledTo);
		fwRule.setAnyAppliedTo(anyAppliedTo);
		mapService(fwRuleExt.getId(), fwRuleExt.getSourcePortsList(), fwRuleExt.getDestinationPortsList(),
				fwRuleExt.getProtocol(), fwRule);
		// The rule is stored before its reference is returned to the rule set.
		session.store(customerId, CANONICAL, fwRule, debugContext);
		return sessionUtils.createRef(customerId, fwRuleGuid, 
				getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_FIREWALL_RULE, vendorType));
	}

	private Set<Reference> mapSourceDest(String fwRuleId, List<String> ipAddresses, List<String> securityGroups,
			String serviceTag, boolean isSrc, CloudFirewallRuleData fwRule) {
		String affix = isSrc ? SRC : DEST;
		Set<Reference> references = Sets.newHashSet();
		if (NullOrEmpty.isFalse(ipAddresses)) {
			ipAddresses.forEach(ip -> {
				if (ip.equals(ANY)) {
					if (isSrc) {
						fwRule.setAnySource(true);
					} else {
						fwRule.setAnyDestination(true);
					}
					logger.info("Setting any IP for FW Rule {}, {}, cid {}", fwRuleId, affix, customerId);
				} else {
					try {
						// The IP set id is derived from the rule id, the src or dest affix and the
						// address.
						String ipEntityId = getCloudUtils().getIPSetId(fwRuleId, affix, ip);
						String ipsetGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SERVICE,
								ipEntityId);
						CloudIPSet ipSet = (CloudIPSet) sessionUtils.getOrCreateObject(customerId, ipsetGuid,
								getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_IPSET, vendorType),
								CANONICAL);
						ipSet.setManager(managerRef);
						ipSet.setName(ip);
						IPSetHelper.setIpsRawValue(ipSet, ip);
						session.store(customerId, CANONICAL, ipSet, debugContext);
						references.add(sessionUtils.createRef(customerId, ipsetGuid,
								getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_IPSET, vendorType)));
					} catch (Exception ex) {
						CommonUtils.logException(logger, ex,
								"Error mapping IP address " + ip + " " + fwRuleId + " " + customerId);
					}
				}
			});
		}
		if (NullOrEmpty.isFalse(securityGroups)) {
			// Groups are only referenced; no group object is created or stored here.
			securityGroups.forEach(asg-> references.add(
							sessionUtils.createRef(customerId,
									getCloudUtils().getCloudEntityGuid(vendorType, 
											ObjectType.CLOUD_SECURITY_GROUP,asg),
									getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SECURITY_GROUP, 
											vendorType))));
		}
		// The tag becomes one GENERIC_ENTITY reference, and no object is stored for it.
		if (NullOrEmpty.isFalse(serviceTag)) {
			String serviceTagId = getCloudUtils().getServiceTagId(fwRuleId, affix, serviceTag);
			references.add(sessionUtils.createRef(customerId,
					getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SERVICE,serviceTagId),
					ObjectType.GENERIC_ENTITY));
		}
		logger.info("Reference count {}, Type {}, FW Rule {}, cid {}", references.size(),affix,fwRuleId,customerId);
		return references;
	}

	/**
	 * A "*" protocol only sets the any-service flag. Otherwise one CloudService per rule and
	 * protocol is created or updated, stored and added to the rule. A null protocol throws, and
	 * the rule is skipped.
	 */
	private void mapService(String fwRuleId, List<String> sourcePorts, List<String> destPorts,
			String protocol, CloudFirewallRuleData fwRule) throws Exception {
		if (protocol.equals(ANY)) {
			fwRule.setAnyService(true);
			logger.info("Setting any service for FW Rule {}, cid {}", fwRuleId, customerId);
		} else {
			String serviceId = getCloudUtils().getServiceId(fwRuleId, protocol);
			String serviceGuid = getCloudUtils().getCloudEntityGuid(vendorType, 
					ObjectType.CLOUD_SERVICE,serviceId);
			CloudService cloudService = (CloudService) sessionUtils.getOrCreateObject(customerId,
					getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SERVICE,serviceId),
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SERVICE, vendorType), CANONICAL);
			// Ports are joined with commas first, e.g. ["80", "443"] becomes "80,443". A null or
			// empty list leaves the existing port data as it was.
			if (NullOrEmpty.isFalse(destPorts)) {
				cloudService.splitAndSetTargetPortData(String.join(COMMA, destPorts));
			}
			if (NullOrEmpty.isFalse(sourcePorts)) {
				cloudService.splitAndSetSrcPortData(String.join(COMMA, sourcePorts));
			}
			cloudService.setManager(managerRef);
			cloudService.setProtocol(protocol);
			session.store(customerId, CANONICAL, cloudService, debugContext);
			fwRule.addService(sessionUtils.createRef(customerId,
					serviceGuid, 
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SERVICE, vendorType)));
			logger.info("Created Service {} for FW Rule {}, cid {}",serviceGuid,fwRuleId, customerId);
		}
	}

	/**
	 * Does nothing when the firewall had no earlier rules. Otherwise it appends the comparison
	 * message only if one is returned.
	 */
	private void generateDeleteSDMs(Set<Reference> old, Set<Reference> current, String fwGuid,
			List<SelfDescribingMessageDO> sdms) {
		if (old != null && !old.isEmpty()) {
			SelfDescribingMessageDO retSDMs = inventoryUtils.getInventoryChangeSDM(old, 
					current, this.getClass().getName());
			if (retSDMs != null) {
				sdms.add(retSDMs);
				logger.info("Generated delete SDMs for FW Rule {}, cid {}", fwGuid, customerId);
			}
		}
	}
	/**
	 * Makes one applied-to entry per reference, named after the reference and typed with OType; an
	 * empty set gives an empty result.
	 */
	private Set<GenericRuleAppliedToData> appliedToFwRule(Set<Reference> associatedRef,String OType){
		Set<GenericRuleAppliedToData> appliedToSet = new HashSet<>();
		for (Reference ref :associatedRef) {
			GenericRuleAppliedToData appliedTo = new GenericRuleAppliedToData();
			appliedTo.setName(ref.getName());
			appliedTo.setType(OType);
			appliedTo.setEntityRef(ref);
	 		appliedToSet.add(appliedTo);
		}
		return appliedToSet;
	 }
}
