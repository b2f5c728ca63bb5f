/*
 * Converts one NSX-T firewall rule, delivered as JSON inside a vendor entity, into a stored
 * canonical rule record for a customer. transform parses the wrapper, then the vendor rule inside
 * it, and loads or creates the record by a GUID built from the rule id and the manager hostname.
 * It then fills the record field by field, using helpers that turn sources, destinations, services
 * and applied-to targets into references. Raw IPs and inline services are stored as separate
 * entities tied to the rule GUID. Those referenced before this run but not after it are passed to
 * generateDeleteSDMs. The customerId and managerId fields are set at the start of transform and
 * read by the helpers, so the helpers are only valid after that point.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.FirewallRule;
import com.vmware.nsx.model.FirewallService;
import com.vmware.nsx.model.ResourceReference;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.RawService;
import com.pelvanix.model.core.RawServiceHelper;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.NSXTFirewallRule;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.programs.utils.IPCollectionStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTFirewallRuleStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
	
	/**
	 * Overwritten on each transform call and read by every helper when it builds GUIDs, references
	 * and stores.
	 */
	private int customerId;
	/**
	 * Hostname taken from the entity's manager id; it is the second input to every GUID built by
	 * getObjectGuid and createGuid here.
	 */
	private String managerId;
	/**
	 * Produces the string that becomes both a raw service's name and the input to its raw GUID.
	 */
	private RawServiceHelper rawServiceHelper = new RawServiceHelper(); 

	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		NSXTEntity nsxtEntity = newObj.getVendorObject();
		NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
		List<IEntity> result = new ArrayList<IEntity>();
		
		this.customerId = customerId;
		this.managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
		
		
		NSXTFirewallRule fwRule = null;
		
		try {
			fwRule = (NSXTFirewallRule)CommonUtils.parseObjectFromJson(nsxtEntity.getEntityData());
		} catch (Exception e) {
			logger.warn("Invalid FirewallRule received in JSON");
			throw Throwables.propagate(e);
		}
		
		// Stays 0 when no fw_rule_seq_num key is present; if the key appears more than once, the
		// last value wins.
		int seqNumber = 0;
		for(KeyValue keyValue : nsxtEntity.getAssociatedEntities()) {
			if("fw_rule_seq_num".equals(keyValue.getKey())) {
				seqNumber = StringUtils.toInteger(keyValue.getValue());
			}
		}
				
		FirewallRule vendorFWRule = null;
		try {
			// The wrapper carries the vendor rule as a second JSON string, so it is parsed again
			// with the custom mapper into the SDK FirewallRule type.
			vendorFWRule = mapper.readValue(fwRule.getFwRule(), FirewallRule.class);
		} catch (Exception e) {
			logger.warn("Unable to parse FirewallRule from JSON data");
			throw Throwables.propagate(e);
		}
		String guid = VMwareModelUtils.getObjectGuid(vendorFWRule.getId(), managerId);
 		
		NSXTFirewallRuleData data = null;
		
		try {
			// getOrCreateObject returns an existing record with its old source, destination and
			// service references intact, and the snapshot below relies on them.
			data = (NSXTFirewallRuleData)sessionUtils.getOrCreateObject(customerId, guid , ObjectType.NSXT_FIREWALL_RULE ,BaseCoreEntity.PropertyName._canonical.name());
		} catch (Exception ex) {
			logger.error("Exception occurred", ex);
			Throwables.propagate(ex);
		}
		data.setRuleId(vendorFWRule.getId());
		data.setDisabled(vendorFWRule.getDisabled());
		data.setSectionId(fwRule.getSectionId());
		data.setSectionName(fwRule.getSectionName());
		data.setName(vendorFWRule.getDisplayName());//Rule name
		// An absent stateful flag is treated as true.
		boolean stateful = fwRule.isStateful()!=null?fwRule.isStateful(): true;//Stateful
		data.setStateful(stateful);
		// The any-flags are reset before the null checks below, so a rule that now lists sources
		// does not keep a true value from an earlier run.
		data.setAnySource(false);
		data.setAnyDestination(false);
		data.setAnyService(false);

		//Before overwriting old IPCollections and services, noting target collections and service for deletion
		// (object type 211: raw IP collections, 209: raw services)
		
		Set<Reference> oldRawIPs = new HashSet<Reference>();
		// Only references of these raw types are collected, so references to shared entities never
		// reach the delete step.
		oldRawIPs.addAll(data.getSources().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
		oldRawIPs.addAll(data.getDestinations().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.IP_COLLECTION_VALUE).collect(Collectors.toSet()));
		
		Set<Reference> oldRawServices = new HashSet<Reference>();
		oldRawServices.addAll(data.getServices().stream().filter(ref -> ref.getModelKey().getObjectType() == ObjectType.RAW_SERVICE_VALUE).collect(Collectors.toSet()));
		// The sets are cleared only after the snapshot, because clearing them first would leave
		// nothing to compare and no stale raw entities would be deleted.
		data.setSources(Sets.newHashSet());
		data.setDestinations(Sets.newHashSet());
		data.setServices(Sets.newHashSet());
		
		Set<Reference> newRawIPs = new HashSet<Reference>();
		Set<Reference> newRawServices = new HashSet<Reference>();
		//Manager
		data.setManager(getManagerRef(newObj, customerId));
		data.setScopeType(ScopeType.SINGLE_MANAGER);
		// The manager reference must be set first because its model key is read here.
		data.updateManagerFWRuleSeqIdMap(seqNumber, data.getManager().getModelKey());
		data.setSequenceNumber(seqNumber);
		//Source
		if(vendorFWRule.getSources() == null) {
			data.setAnySource(true);
		} else {
			data.setSourceInversion(vendorFWRule.getSourcesExcluded());
			data.setSources(getSrcOrDestRefs(guid, vendorFWRule.getSources(), newRawIPs));
		}
		//Destination
		if(vendorFWRule.getDestinations() == null) {
			data.setAnyDestination(true);
		} else {
			data.setDestInversion(vendorFWRule.getDestinationsExcluded());
			data.setDestinations(getSrcOrDestRefs(guid, vendorFWRule.getDestinations(), newRawIPs));
		}
		//Logging
		data.setLoggingEnabled(vendorFWRule.getLogged() != null && vendorFWRule.getLogged());
		//FirewallRuleType
		data.setFirewallType(fwRule.getFirewallType());
		//AppliedTo
		if(NullOrEmpty.isTrue(vendorFWRule.getAppliedTos())) {
			data.setAnyAppliedTo(true);
			data.setAppliedTo(new HashSet<NSXRuleAppliedTo>());
		} else {
			data.setAnyAppliedTo(false);
			data.setAppliedTo(getRuleAppliedToSet(vendorFWRule.getAppliedTos()));	
		}
		//Service
		if(vendorFWRule.getServices() == null) {
			data.setAnyService(true);
		} else {
			data.setServices(getServiceRefs(guid, vendorFWRule.getServices(), newRawServices));
		}
		//Action
		data.setAction(FirewallAction.getAction(vendorFWRule.getAction())); 
		//Direction
		data.setDirection(getFirewallRuleDirection(vendorFWRule.getDirection()));
		//Notes
		data.setNotes(vendorFWRule.getNotes());
		//Audit logs
		setAuditLogs(data,fwRule);
		
		result.add(data);
		
		//Deleting raw IPs and services no longer referenced by this rule from the target store
		Set<Reference> toBeDeletedIPs = Sets.difference(oldRawIPs, newRawIPs);
		Set<Reference> toBeDeletedRawServices = Sets.difference(oldRawServices, newRawServices);
		generateDeleteSDMs(sdms, data.getModelKey(), Sets.union(toBeDeletedIPs, toBeDeletedRawServices));
					
		return result;
	}

	private FirewallDirection getFirewallRuleDirection(String direction) {
		switch (direction){
		case "IN" : return FirewallDirection.IN;
		case "OUT": return FirewallDirection.OUT;
		default: return FirewallDirection.INOUT;  // for IN_OUT or unsupported
		}
	}
	
	/**
	 * Typed entries point at existing entities. They are resolved to references and kept only if
	 * the entity exists; a missing entity is dropped without error. Untyped entries carry an
	 * inline service definition that is stored as a raw service and also recorded in
	 * newRawServices for the deletion diff.
	 */
	private Set<Reference> getServiceRefs(String guid, List<FirewallService> services, Set<Reference> newRawServices) {
		Set<Reference> serviceRefs = new HashSet<Reference>();
		
		for(FirewallService service: services) {
			String type = service.getTargetType();
			if(type != null) {
				String modelType = (String) ModelConstants.nsxtTypeToCanonicalType.get(type);
				String serviceGuid = VMwareModelUtils.getObjectGuid(service.getTargetId(), managerId);
				Reference serviceRef = sessionUtils.createRef(customerId, serviceGuid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));
				// A reference that cannot be built aborts the whole rule rather than storing it
				// with a service missing.
				if(serviceRef == null) {
					String msg = String.format("Service %s can not be resolved, skipping the firewall rule. %s", service.getTargetDisplayName(), guid);
					logger.warn(msg);
					throw new RuntimeException(msg);
				}
				try {
					if(sessionUtils.checkEntityExistence(serviceRef)) {
						serviceRefs.add(serviceRef);	
					}
				} catch (Exception e) {
					logger.warn("Error retrieving NSService (ModelKey: {})", serviceRef.getModelKey());
					throw Throwables.propagate(e);
				}
			} else {
				// An entry with no target type carries its service inline as an SDK Structure.
				Reference serviceRef = getRawService(service.getService(), guid);
				if(serviceRef != null) {
					serviceRefs.add(serviceRef);
					newRawServices.add(serviceRef);
				}
			}
		}
		return serviceRefs;	
	}
	
	
	/**
	 * Every entry produces an applied-to item, even when its type is unmapped or its entity is not
	 * found. In those cases only the entity reference is left unset. A null list yields an empty
	 * set.
	 */
	private Set<NSXRuleAppliedTo> getRuleAppliedToSet(List<ResourceReference> appliedTos) {
		Set<NSXRuleAppliedTo> nsxRuleAppliedToSet = new HashSet<>();
		if (appliedTos != null) {
			for (ResourceReference resRef : appliedTos) {
				NSXRuleAppliedTo nsxRuleAppliedTo = new NSXRuleAppliedTo();
				nsxRuleAppliedTo.setName(resRef.getTargetDisplayName());
				nsxRuleAppliedTo.setIsValid(resRef.getIsValid().toString());
				nsxRuleAppliedTo.setType(resRef.getTargetType());
				nsxRuleAppliedTo.setValue(resRef.getTargetId());
				// Set Object Ref
				String type = resRef.getTargetType();
				String modelType = (String) ModelConstants.nsxtTypeToCanonicalType.get(type);
				// The model type is null or empty when the NSX-T target type has no canonical
				// mapping, and such entries are logged and kept without an entity reference.
				if(NullOrEmpty.isFalse(modelType)) {
					ObjectType objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType));
					String appToGuid = NSXTGuidCreator.createGuid(objectType, resRef.getTargetId(), managerId);
					IEntity entity;
					try {
						// The entity reference is attached only when the lookup returns an entity;
						// a failed lookup aborts the rule.
						entity = sessionUtils.get(customerId, appToGuid, objectType ,BaseCoreEntity.PropertyName._canonical.name()).get();
						if(entity != null) {
							nsxRuleAppliedTo.setEntityRef(sessionUtils.createRef(customerId, appToGuid, objectType));
						} else {
							logger.info("NSX-T Entity doesn't exists - guid {}, objecttype {}, customerid {}", appToGuid, objectType.getNumber(), customerId);
						}
					} catch (Exception e) {
						logger.warn("Error retrieving appliedTo NSX-T Entity guid {}, objecttype {}, customerid {}", appToGuid, objectType.getNumber(), customerId);
						throw Throwables.propagate(e);
					}
				} else {
					logger.warn("Could not recognise NSX-T entity. type {} id {}", type, resRef.getTargetId());
				}
				nsxRuleAppliedToSet.add(nsxRuleAppliedTo);
			}
		}
		return nsxRuleAppliedToSet;

	}
	
	/**
	 * Raw IP targets become IP collection entities created against the rule GUID and are also
	 * added to newRawIPs. Other targets are resolved to references and kept only if the entity
	 * exists. Any failure in resolution aborts the rule.
	 */
	private Set<Reference> getSrcOrDestRefs(String ruleGuid, List<ResourceReference> resourceReferenceList, Set<Reference> newRawIPs) {
		Set<Reference> refs = new HashSet<Reference>();
		for(ResourceReference resRef : resourceReferenceList) {
			String type = resRef.getTargetType();
			if (IPCollectionStoreUtils.isNsxtRawIp(type)) {
				Reference srcRef = IPCollectionStoreUtils.createIPCollection(ruleGuid, resRef.getTargetId(), customerId, sessionUtils, session, logger, debugContext);
				if(srcRef != null) {
					refs.add(srcRef);
					newRawIPs.add(srcRef);
				}
			} else {
				try {
					String modelType = (String) ModelConstants.nsxtTypeToCanonicalType.get(type);
					String srcGuid = VMwareModelUtils.getObjectGuid(resRef.getTargetId(), managerId);
					Reference srcRef = sessionUtils.createRef(customerId, srcGuid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));
					if(sessionUtils.checkEntityExistence(srcRef)) {
						refs.add(srcRef);
					}
				} catch (Exception e) {
					logger.warn("Error retrieving source or dest NSX-T Entity {}", resRef.getTargetId());
					throw Throwables.propagate(e);
				}
			}
		}
		return refs;
	}

	
	/**
	 * The mapped service's value serves as its name and, combined with the rule GUID, derives its
	 * GUID. The raw service is therefore tied to both the rule and its content.
	 */
	private Reference getRawService(Structure serviceElement, String ruleGuid) {
		try {
			RawService rawService = new RawService();
			ServiceMapper serviceMapper = new ServiceMapper();
			serviceMapper.map(rawService, serviceElement);
			String rawServiceValue = rawServiceHelper.getRawServiceValue(rawService);
			rawService.setName(rawServiceValue);
			String serviceGuid = NSXTGuidCreator.getRawGuid(ruleGuid, rawServiceValue);
			rawService.setObjectGuid(serviceGuid);
			// The raw service is stored before its reference is returned, so the rule never points
			// at an entity that was not written.
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rawService, debugContext);
			return sessionUtils.createRefWithName(customerId, serviceGuid, ObjectType.RAW_SERVICE, rawService.getName());
		} catch (Exception e) {
			logger.error("Error while processing raw service", e);
			Throwables.propagate(e);
		}
		return null;
	}

	/**
	 * The creation and last-modified user and time come from the wrapper object, not from the
	 * vendor rule.
	 */
	private void setAuditLogs(NSXTFirewallRuleData data, NSXTFirewallRule vendorObject) {
		logger.info("attaching audit logs to NSXT FirewallRule");
		data.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(), vendorObject.getCreateTime(),
								 vendorObject.getLastModifiedUser(), vendorObject.getLastModifiedTime()));
		
	}

	
	
	
}
