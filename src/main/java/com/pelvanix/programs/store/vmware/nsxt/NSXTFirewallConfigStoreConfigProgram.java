/*
 * Turns one NSX-T firewall configuration entity into a stored firewall config data object, and
 * stores each firewall rule, IP collection, raw service and relationship entity it refers to along
 * the way. transform sets the customerId and managerId fields, loads or creates the config object,
 * then calls map. map parses the JSON config and walks the rules in order. For each rule it
 * resolves the source, destination, service and applied-to references, stores the rule, and files
 * its reference into a standard or an edge rule set. The helpers read the two fields, so they rely
 * on transform having run first. processDiff compares the config stored just before this run with
 * the new one and queues inventory change messages for rules, IP collections and raw services.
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
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPCollectionData;
import com.pelvanix.model.core.IPCollectionRuntime;
import com.pelvanix.model.core.NSXTFirewallConfigData;
import com.pelvanix.model.core.NSXTFirewallRuleData;
import com.pelvanix.model.core.RawService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.NSXTFirewallConfig;
import com.pelvanix.model.vmware.nsxt.NSXTFirewallRule;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.FirewallAction;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.NSXRuleAppliedTo;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;
import com.pelvanix.model.vmware.vcenter.core.RulesAppliedToMap;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class NSXTFirewallConfigStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
    /**
     * Set on every transform call and read by every helper that stores or resolves objects; it is
     * never reset between calls.
     */
    private int customerId;
    /**
     * Hostname taken from the entity's manager id. It is mixed into every guid built here, so the
     * same NSX-T object id under two managers yields two distinct guids.
     */
    protected String managerId;

    /**
     * Guid of the single firewall config kept per manager, made from a fixed tag plus the manager
     * id; map reuses it for the firewall reference that both rule sets point to.
     */
    public String getObjectGuid(String managerId) {
        return VMwareModelUtils.getObjectGuid("NSXT_FIREWALL", managerId);
    }


	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {

		List<IEntity> ret = new ArrayList<IEntity>();
		NSXTEntity nsxtEntity = newObj.getVendorObject();
		logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
		// Both fields must be set before getOldDataObject and map, because the guid and every
		// reference built later depend on them.
		this.customerId = customerId;
		this.managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
		NSXTFirewallConfigData dataObj =
				getOldDataObject(getObjectGuid(this.managerId),customerId,
						"com.pelvanix.model.core.NSXTFirewallConfigData.config", NSXTFirewallConfigData.class, BaseCoreEntity.PropertyName._canonical.name());

		//create new one if there is no old one
		if (dataObj == null) {
			// A new config carries only its guid here; map sets the name, collections and rule
			// sets.
			dataObj = new NSXTFirewallConfigData();
			dataObj.setObjectGuid(getObjectGuid(this.managerId));
		}

		map(dataObj, newObj);
		ret.add(dataObj);
		return ret;
	}



	/**
	 * Rebuilds dataObj from the entity's JSON. Each rule is stored as its own entity, and dataObj
	 * keeps references to rules, IP collections, raw services and the exclusion object.
	 */
	protected void map(NSXTFirewallConfigData dataObj, BaseNsxtCoreEntity newObj) {
	    NSXTEntity nsxtEntity = newObj.getVendorObject();
		NSXTFirewallConfig fwConfig;

		try {
		    fwConfig = (NSXTFirewallConfig)CommonUtils.parseObjectFromJson(nsxtEntity.getEntityData());
        } catch (Exception e) {
		    logger.warn("Invalid FirewallConfig received in JSON");
		    // A config that cannot be parsed aborts the whole transform with an unchecked
		    // exception instead of storing a partial config.
		    throw Throwables.propagate(e);
        }

        Reference firewallRef = sessionUtils.createRefWithName(customerId,
                getObjectGuid(managerId), ObjectType.NSXT_FIREWALL, dataObj.getName());
		dataObj.setName("NSX-T Firewall");
		// The collections are replaced, not merged, so only entries found in this run remain on
		// the config.
		dataObj.setRuleSets(new HashSet<>());
		dataObj.setIpCollections(new HashSet<>());
		dataObj.setRawServices(new HashSet<>());

		// Two rule sets share the firewall reference; each stored rule joins exactly one of them,
		// chosen by its firewall type further down.
		RuleSet fwRuleSet = new RuleSet();
		fwRuleSet.setType(RuleSetType.NSX_STANDARD);
		fwRuleSet.setFirewall(firewallRef);

		RuleSet edgeRuleSet = new RuleSet();
		edgeRuleSet.setType(RuleSetType.NSXT_EDGE_FIREWALL);
		edgeRuleSet.setFirewall(firewallRef);

		NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
		Set<NSXRuleAppliedTo> nsxRuleAppliedToSet = new HashSet<>();

		NSXTFirewallRuleData nsxtRuleData;
		// Incremented at the top of each iteration, before any skip, so skipped rules still use a
		// number: if the 2nd of three rules is skipped, the third keeps sequence 3.
		int seqNumber = 0;
		// Set when a source, destination or service reference cannot be created; it is only
		// checked after the rule is fully mapped, right before storing.
		boolean skipFirewallRule;

		for (NSXTFirewallRule fwRule : fwConfig.getFwRule()) {
		    skipFirewallRule = false;
            seqNumber += 1;
		    FirewallRule vendorFWRule;
		    try {
                // Each rule carries its vendor rule as a JSON string, read here into the NSX
                // FirewallRule model; a parse failure aborts the whole config.
                vendorFWRule = mapper.readValue(fwRule.getFwRule(), FirewallRule.class);
            } catch (Exception e) {
		        logger.warn("Unable to parse FirewallRule from JSON data");
		        throw Throwables.propagate(e);
            }

			String guid = VMwareModelUtils.getObjectGuid(vendorFWRule.getId(), managerId);
			// Looks up the stored rule by guid or creates one, so a rule keeps its identity across
			// runs.
			BaseFirewallRule data = getOrCreateRule(guid, NSXTFirewallRuleData.class,
					"com.pelvanix.model.core.NSXTFirewallRuleData.config");

			data.setRuleId(vendorFWRule.getId());
			data.setDisabled(vendorFWRule.getDisabled());
			data.setSectionId(fwRule.getSectionId());
			data.setSectionName(fwRule.getSectionName());

			data.setName(vendorFWRule.getDisplayName());

			// Flags and reference sets are reset because a reused rule would otherwise keep values
			// from the last run; a flag is set to true only when the matching vendor list is null.
			data.setAnySource(false);
			data.setAnyDestination(false);
			data.setAnyService(false);

			data.setSources(Sets.<Reference>newHashSet());
			data.setDestinations(Sets.<Reference>newHashSet());
			data.setServices(Sets.<Reference>newHashSet());

			data.setManager(getManagerRef(newObj, customerId));

            ((NSXTFirewallRuleData) data).setScopeType(ScopeType.SINGLE_MANAGER);
            ((NSXTFirewallRuleData) data).updateManagerFWRuleSeqIdMap(seqNumber, data.getManager().getModelKey());
            data.setSequenceNumber(seqNumber);
			// A null source list means any source; an empty but non-null list leaves anySource
			// false with no sources.
			if (vendorFWRule.getSources() != null) {
				data.setSourceInversion(vendorFWRule.getSourcesExcluded());

				for (ResourceReference resRef : vendorFWRule.getSources()) {
				    String type = resRef.getTargetType();
                    String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
                    String srcGuid = VMwareModelUtils.getObjectGuid(resRef.getTargetId(), managerId);
                    Reference srcRef = sessionUtils.createRef(customerId,
                            srcGuid,
                            ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));

                    // An unresolvable reference ends this source loop early and marks the rule to
                    // be skipped; destinations, applied-tos and services are still mapped but the
                    // rule is not stored.
                    if (srcRef == null) {
                        logger.warn("Source {} can not be resolved, Skipping the firewall rule.", resRef.getTargetDisplayName());
                        skipFirewallRule = true;
                        break;
                    }

                    // Make sure that we are adding the Source reference in set
				    if (type.equals("IPAddress")) {
                        handleIPCollection(srcGuid, resRef.getTargetId());
                        dataObj.getIpCollections().add(srcRef);
                        data.addSrcRef(srcRef);
                    } else {
                        try {
                            // Other source types are added only if the entity exists in the store;
                            // a missing one is dropped from the rule without skipping the rule.
                            if (sessionUtils.checkEntityExistence(srcRef)) {
                                data.addSrcRef(srcRef);
                            }
                        } catch (Exception e) {
                            logger.warn("Error retrieving source NSX-T Entity (ModelKey: {})", srcRef.getModelKey());
                            throw Throwables.propagate(e);
                        }
                    }
				}
			} else {
				data.setAnySource(true);
			}

			// Destinations follow the same rules as sources: null means any, an unresolvable
			// reference skips the rule, IPAddress targets become IP collections.
			if (vendorFWRule.getDestinations() != null) {
				data.setDestInversion(vendorFWRule.getDestinationsExcluded());

				for (ResourceReference resRef : vendorFWRule.getDestinations()) {
                    String type = resRef.getTargetType();
                    String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
				    String destGuid = VMwareModelUtils.getObjectGuid(resRef.getTargetId(), managerId);
                    Reference destRef = sessionUtils.createRef(customerId,
                            destGuid,
                            ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));

                    if (destRef == null) {
                        logger.warn("Destination {} can not be resolved, Skipping the firewall rule.", resRef.getTargetDisplayName());
                        skipFirewallRule = true;
                        break;
                    }

				    if (type.equals("IPAddress")) {
				        handleIPCollection(destGuid, resRef.getTargetId());
                        dataObj.getIpCollections().add(destRef);
                        data.addDestRef(destRef);
                    } else {
                        try {
                            if (sessionUtils.checkEntityExistence(destRef)) {
                                data.addDestRef(destRef);
                            }
                        } catch (Exception e) {
                            logger.warn("Error retrieving destination NSX-T Entity (ModelKey: {})", destRef.getModelKey());
                            throw Throwables.propagate(e);
                        }
                    }
				}
			} else {
				data.setAnyDestination(true);
			}

			// A fresh set per rule, because the same set object goes into both the rule and its
			// applied-to map entry.
			nsxRuleAppliedToSet = new HashSet<>();
			nsxtRuleData = (NSXTFirewallRuleData)data;
			// A null logged flag is stored as false.
			nsxtRuleData.setLoggingEnabled(vendorFWRule.getLogged() != null ? (vendorFWRule.getLogged()) : Boolean.FALSE);
			nsxtRuleData.setFirewallType(fwRule.getFirewallType());

			if (vendorFWRule.getAppliedTos() != null) {
				for (ResourceReference resRef : vendorFWRule.getAppliedTos()) {
				    NSXRuleAppliedTo nsxRuleAppliedTo = new NSXRuleAppliedTo();
					nsxRuleAppliedTo.setName(resRef.getTargetDisplayName());
					nsxRuleAppliedTo.setIsValid(resRef.getIsValid().toString());
					nsxRuleAppliedTo.setType(resRef.getTargetType());
					nsxRuleAppliedTo.setValue(resRef.getTargetId());

                    String type = resRef.getTargetType();
					String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
					// Only types with a canonical mapping get an entity lookup; unrecognised types
					// are still recorded by name, type and id, just without an entity reference.
					if(NullOrEmpty.isFalse(modelType)) {
                        ObjectType objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType));
                        // Applied-to guids come from NSXTGuidCreator and take the object type as
                        // input, while source and destination guids use VMwareModelUtils.
                        String appToGuid = NSXTGuidCreator.createGuid(objectType, resRef.getTargetId(), managerId);

                        try{
                            IEntity entity = (IEntity) sessionUtils.get(customerId,
                                    appToGuid,
                                    objectType,
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                            // The entity reference is set only when the stored entity exists;
                            // otherwise the applied-to entry keeps just the raw NSX-T values.
                            if (entity != null) {
                                nsxRuleAppliedTo.setEntityRef(sessionUtils.createRef(customerId,
                                        appToGuid,
                                        objectType));
                            } else {
                                logger.info("NSX-T Entity doesn't exists - guid {}, objecttype {}, customerid {}", 
                                    appToGuid, objectType.getNumber(), customerId);
                            }
                        } catch(Exception e) {
                            logger.warn("Error retrieving appliedTo NSX-T Entity guid {}, objecttype {}, customerid {}"
                                , appToGuid, objectType.getNumber(), customerId);
                            throw Throwables.propagate(e);
                        }
                    } else {
					    logger.warn("Could not recognise NSX-T entity. type {} id {}", type, resRef.getTargetId());
                    }

					nsxRuleAppliedToSet.add(nsxRuleAppliedTo);
				}
			}

			nsxtRuleData.setAppliedTo(nsxRuleAppliedToSet);

			if (vendorFWRule.getServices() != null) {

				for (FirewallService service : vendorFWRule.getServices()) {
                    String type = service.getTargetType();
                    // A service with a target type points to a stored service entity; one without
                    // a target type carries an inline service definition, handled through
                    // getRawService.
                    if (type != null) {
                        String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
                        String serviceGuid = VMwareModelUtils.getObjectGuid(service.getTargetId(), managerId);
                        Reference serviceRef = sessionUtils.createRef(customerId,
                                serviceGuid,
                                ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));

                        // As with sources, an unresolvable service reference ends the service loop
                        // and marks the rule to be skipped.
                        if (serviceRef == null) {
                            logger.warn("Service {} can not be resolved, skipping the firewall rule.", service.getTargetDisplayName());
                            skipFirewallRule = true;
                            break;
                        }

                        try {
                            if (sessionUtils.checkEntityExistence(serviceRef)) {
                                data.addServiceRef(serviceRef);
                            }
                        } catch (Exception e) {
                            logger.warn("Error retrieving NSService (ModelKey: {})", serviceRef.getModelKey());
                            throw Throwables.propagate(e);
                        }
                    } else {
                        // Inline services are stored as raw services and referenced from both the
                        // rule and the config.
                        Reference serviceRef = getRawService(service.getService());
                        if (serviceRef != null) {
                            data.addServiceRef(serviceRef);
                            dataObj.getRawServices().add(serviceRef);
                        }
                    }
				}
			} else {
				data.setAnyService(true);
			}


			data.setAction(FirewallAction.getAction(vendorFWRule.getAction()));

			try {
			    // The skip check sits inside the try, so a skipped rule is neither stored nor
			    // added to a rule set. IP collections and raw services it already added stay on
			    // the config.
			    if (skipFirewallRule) {
			        continue;
                }

                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), data, debugContext);
            } catch(Exception e){
                logger.error("Failed to save firewall rule to database {}", data.getRuleId());
                // Runtime exceptions are rethrown unchanged; checked ones are wrapped, so a failed
                // store stops the whole config.
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException(e);
            }

			// The reference is built only after a successful store.
			Reference ruleRef = Reference.createCanonicalRefWithName(data);

			// Only the exact type "Edge Firewall" goes to the edge set; any other value, including
			// null, goes to the standard set.
			if ("Edge Firewall".equals(fwRule.getFirewallType())) {
				edgeRuleSet.addRule(ruleRef);
			} else {
				fwRuleSet.addRule(ruleRef);
			}

			// Disabled rules stay in their rule set but get no applied-to map entry.
			if (vendorFWRule.getDisabled() != null && vendorFWRule.getDisabled()) {
				continue;
			}

			RulesAppliedToMap rulesAppliedToMap = new RulesAppliedToMap();
			rulesAppliedToMap.setRuleRef(ruleRef);
			rulesAppliedToMap.setRuleAppliedTo(nsxRuleAppliedToSet);

			if ("Edge Firewall".equals(fwRule.getFirewallType())) {
				edgeRuleSet.addRuleMKToAppliedToMap(rulesAppliedToMap);
			} else {
				fwRuleSet.addRuleMKToAppliedToMap(rulesAppliedToMap);
			}

			logger.info("nsxRuleAppliedToSet id {}, name {}, section {}",data.getRuleId(),data.getName(),data.getSectionName());
		}

		Set<RuleSet> ruleSets = Sets.newHashSet();

		// Empty rule sets are left out, so a config with no stored rules ends up with an empty
		// rule set collection.
		if (fwRuleSet.size() != 0) {
			ruleSets.add(fwRuleSet);
		}

		if (edgeRuleSet.size() != 0) {
			ruleSets.add(edgeRuleSet);
		}

		dataObj.setRuleSets(ruleSets);
		// One exclusion reference per manager is attached to every config.
		dataObj.setFirewallExclusions(createExclusion(this.managerId));
	}

	/**
	 * Maps the vendor service structure into a RawService, derives its guid from the protocol and
	 * port text, uses the protocol as its name, stores it, and returns a GROUPING_OBJECT
	 * reference. Services with the same protocol and ports share one guid and so one stored raw
	 * service.
	 */
	private Reference getRawService(Structure serviceElement) {
	    try {
            RawService rawService = new RawService();
            ServiceMapper serviceMapper = new ServiceMapper();
            serviceMapper.map(rawService, serviceElement);
            String rawServiceValue = getRawServiceValue(rawService);
            rawService.setName(rawService.getProtocol());
            String serviceGuid = VMwareModelUtils.getObjectGuid(rawServiceValue, managerId);
            rawService.setObjectGuid(serviceGuid);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rawService, debugContext);

            return sessionUtils.createRefWithName(customerId,
                    serviceGuid,
                    ObjectType.GROUPING_OBJECT, rawService.getName());
        } catch (Exception e) {
	        logger.error("Error while processing raw service", e);
	        Throwables.propagate(e);
        }

        return null;
    }

    /**
     * Joins whichever of protocol, source ports and ports are non-null, with a leading hyphen
     * before each port part. For example, protocol TCP with a port set printing as 443 and no
     * source ports gives "TCP-443"; adding source ports printing as 1024 gives "TCP-1024-443".
     */
    private String getRawServiceValue(RawService rawService) {
	    StringBuilder rawServiceName = new StringBuilder();

	    if (rawService.getProtocol() != null) {
	        rawServiceName.append(rawService.getProtocol());
        }

        if (rawService.getSrcPortSet() != null) {
            rawServiceName.append("-" + rawService.getSrcPortSet());
        }

        if (rawService.getPortSet() != null) {
            rawServiceName.append("-" + rawService.getPortSet());
        }

        return rawServiceName.toString();
    }

    /**
     * Creates or updates the canonical IP collection for one IPAddress target, using the target id
     * as both raw value and name. It then does the same for its runtime record, which gets a
     * relationship entity the first time.
     */
    private void handleIPCollection(String ipCollectionGuid, String targetId) {
        try {
            IPCollectionData ipCollectionData = (IPCollectionData)
                    sessionUtils.getOrCreateObject(customerId, ipCollectionGuid,
                            ObjectType.IP_COLLECTION, BaseCoreEntity.PropertyName._canonical.name());

            ipCollectionData.setIpsRawValue(targetId);
            ipCollectionData.setObjectGuid(ipCollectionGuid);
            ipCollectionData.setName(targetId);
            logger.info("Storing IpcollectionData entity {}", ipCollectionData.getName());
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ipCollectionData, debugContext);

            IPCollectionRuntime ipCollectionRuntime = (IPCollectionRuntime)
                    sessionUtils.getOrCreateObject(customerId, ipCollectionGuid,
                            ObjectType.IP_COLLECTION, BaseCoreEntity.PropertyName._runtime.name());
            ipCollectionRuntime.setObjectGuid(ipCollectionGuid);
            ipCollectionRuntime.setName(targetId);

            // Update the GO_FW_RELATIONSHIP ref only when it doesn't exist
            if (ipCollectionRuntime.getGoFwRelationshipEntity() == null) {
                createAndUpdateGOFWRelationshipEntity(ipCollectionRuntime);
            }
            logger.info("Storing runtime ipcollection entity {}", ipCollectionRuntime.getName());
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), ipCollectionRuntime, debugContext);
        } catch (Exception e) {
            logger.error("Error while processing ipcollection", e);
            Throwables.propagate(e);
        }
    }

    /**
     * Builds the relationship entity, whose guid is derived from the collection's model key,
     * stores it as canonical, and sets its reference on the runtime object. The caller stores the
     * runtime object after this call, and that later store is what persists the reference.
     */
    private void createAndUpdateGOFWRelationshipEntity(IPCollectionRuntime ipCollectionRuntime) throws Exception {

        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey mk = getIPCollectionMk(ipCollectionRuntime);

        String guid = GuidUtils.getGOFWGuid(mk);
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setGoRef(Reference.createRef(mk, ipCollectionRuntime.getName()));

        ipCollectionRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(this.customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), gofwRelationshipEntity, debugContext);
    }

    /**
     * Uses the model key already on the runtime object when present; otherwise it gets or creates
     * one from the collection guid.
     */
    private ModelKey getIPCollectionMk(IPCollectionRuntime ipCollectionRuntime) {
        if(ipCollectionRuntime.getModelKey() != null) {
            return ipCollectionRuntime.getModelKey();
        } else {
            return sessionUtils.getOrCreateModelKey(customerId,
                    ipCollectionRuntime.getObjectGuid(),
                    ObjectType.IP_COLLECTION);
        }
    }

    /**
     * Returns a one-element set holding the exclusion reference for this manager, built from a
     * fixed tag plus the manager id; a failure aborts the transform.
     */
    private Set<Reference> createExclusion(String managerId) {
		Set<Reference> exclusionSet = new HashSet<>();
		try {
            String objGuid = VMwareModelUtils.getObjectGuid("NSXT_FIREWALL_EXCLUSION", managerId);
            exclusionSet.add(sessionUtils.createRefWithName(customerId, objGuid, ObjectType.FIREWALL_EXCLUSION, "NSXT_FIREWALL_EXCLUSION"));
			return exclusionSet;
		} catch (Exception e) {
			logger.error("Failed to get or create object id for NSX-T Firewall exclusion: %s", e);
			throw Throwables.propagate(e);
		}

	}

    
    
    
    /**
     * Maps the entity type string to an object type and loads or creates the canonical rule by
     * guid; an exception is logged and null is returned.
     */
    @SuppressWarnings("unchecked")
	private BaseFirewallRule getOrCreateRule(String guid, Class<? extends BaseFirewallRule> firewallClass, String entityType) {
        BaseFirewallRule vmwFWRule = null;
		try {
			vmwFWRule = (BaseFirewallRule) this.sessionUtils.getOrCreateObject(this.customerId, guid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(entityType)), BaseCoreEntity.PropertyName._canonical.name());
		} catch(Exception ex){
			logger.error("Exception occurred", ex);
		}
        return vmwFWRule;
    }

	    @Override
        protected <T extends IEntity> void processDiff(T coreEntity, int customerId, DiffResult diff, List<SelfDescribingMessageDO> sdms) {
            if (diff == null) {
		        return;
            }

        if (coreEntity == null) {
            return;
        }

        try {
            // Reading at currentTime - 1 gives the state before this run's writes; when nothing
            // was stored then, as on a first run, no message is queued.
            IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(configStore, currentTime - 1);
            NSXTFirewallConfigData oldCoreEntity = (NSXTFirewallConfigData) sessionAtOldTime.get(coreEntity.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            if (oldCoreEntity != null) {
                Set<Reference> oldRuleRefs = oldCoreEntity.getAllRules();
                Set<Reference> newRuleRefs = ((NSXTFirewallConfigData) coreEntity).getAllRules();

                SelfDescribingMessageDO sdm;
                // A message is added only when the helper returns one; the IP collection and raw
                // service comparisons below work the same way.
                sdm = inventoryUtils.getInventoryChangeSDM(oldRuleRefs, newRuleRefs, this.getClass().getName());
                if (sdm != null) {
                    sdms.add(sdm);
                }

                SelfDescribingMessageDO ipCollectionsDiffSdm = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getIpCollections(), ((NSXTFirewallConfigData) coreEntity).getIpCollections(), this.getClass().getName());
                if (ipCollectionsDiffSdm != null) {
                    sdms.add(ipCollectionsDiffSdm);
                }

                SelfDescribingMessageDO rawServicesSdm = inventoryUtils.getInventoryChangeSDM(oldCoreEntity.getRawServices(), ((NSXTFirewallConfigData) coreEntity).getRawServices(), this.getClass().getName());
                if (rawServicesSdm != null) {
                    sdms.add(rawServicesSdm);
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Error in processing diff of NSXT firewall data %s", coreEntity.getModelKey()), e);
            // Any failure while reading the old state or building messages is logged with the
            // config's model key and rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

}
