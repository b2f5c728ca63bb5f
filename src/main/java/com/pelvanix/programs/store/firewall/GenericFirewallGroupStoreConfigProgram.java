/*
 * Converts one generic firewall group, whose JSON data is parsed into a GenericFirewallGroup
 * protobuf, into a canonical GenericFirewallGroupData and a GenericFirewallGroupRuntime that share
 * one GUID built from the manager id and the group's vendor id. transform fills the data object
 * first (members, associated security-group ids, vendor-specific fields), then the runtime object
 * with the group's listed IPs and ranges, and adds a GO-FW relationship entity when the runtime
 * has none. IP coverage then comes from one of two sources. If the group's manager links to an NSX
 * manager, it comes from the associated security groups. Otherwise the group's own IPs are stored
 * as a numeric-range entity. When vCenter model keys are found, the translation store gets the
 * result; any other failure on the main path is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.firewall;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.firewall.GenericFirewallEntity;
import com.pelvanix.model.firewall.GenericFirewallGroup;
import com.pelvanix.model.firewall.Ref;
import com.pelvanix.model.firewall.core.GenericFirewallCoreEntity;
import com.pelvanix.model.firewall.core.GenericFirewallGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallGroupRuntime;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.util.GenericFirewallVendorTypeObjectTypeMapper;
import com.pelvanix.model.protobufs.GroupingObjectSingletonDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.GONumericRangeEntity;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GenericFirewallGroupStoreConfigProgram extends GenericBaseFirewallStoreConfigProgram {
	/**
	 * Feature key whose values become the group's associated security-group ids; each id is later
	 * paired with the linked NSX manager's id to find a security group.
	 */
	private static final String ASSOCIATE_SG_ID = "associated-sg-id";

	/**
	 * Mapping logic of {@link GenericFirewallCoreEntity} to {@link GenericFirewallGroupData} and {@link GenericFirewallGroupRuntime}
	 *
	 */
	@Override
	protected List<IEntity> transform(GenericFirewallCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);
		List<IEntity> resultEntityList = new ArrayList<>();
		GenericFirewallEntity genericFWEntity = newObj.getVendorObject();
		// Declared outside the try so the catch can log it; it stays null if parsing fails before
		// the vendor is read.
		String vendor = null;
		try {
			String managerId = genericFWEntity.getManagerId();
			GenericFirewallGroup.Builder groupBuilder = GenericFirewallGroup.newBuilder();
			// The vendor object's JSON text is merged into a fresh builder; malformed JSON throws
			// and reaches the outer catch, which rethrows.
			JsonFormat.merge(genericFWEntity.getData(), groupBuilder);
			GenericFirewallGroup group = groupBuilder.build();
			vendor = group.getVendor();
			// This GUID keys the canonical object, the runtime object and the inclusion-range
			// reference below, so all three stay tied to the same group.
			String groupGuid = generateGuid(managerId, group.getVendorId());
			String type = group.getType();
			String entityType = GenericFirewallVendorTypeObjectTypeMapper.getConfigEntityType(vendor, type,
					GenericFirewallGroupData.BASE_ENTITY_TYPE);
			GenericFirewallGroupData groupData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, groupGuid, customerId, entityType,
					GenericFirewallGroupData.class, currentTime);
			// The object may already exist from an earlier run, so its primary data is reset
			// before each field is set again from this input.
			groupData.resetPrimaryData();
			groupData.setName(group.getName());
			groupData.setVendorId(group.getVendorId());
			groupData.setType(type);
			groupData.setVendor(vendor);

			groupData.setManager(getManagerRef(newObj, customerId));
			groupData.setObjectGuid(groupGuid);
			groupData.setCreator(group.getCreator());
			groupData.setFeatures(getFeatureMultimap(group.getFeaturesList()));
			List<Ref> members = group.getMembersList();
			if (members != null) {
				// vendor is reassigned after its declaration, so it is not effectively final; the
				// lambda needs this final copy to capture it.
				String finalVendor = vendor;
				Set<Reference> grpMembers = new HashSet<>();
				members.forEach(member -> {
					String guid = generateGuid(member.getManagerId(), member.getVendorId());
					try {
						// Lookup key is vendor and member type joined by a colon, e.g. vendor
						// "acme" with member type "host" gives "acme:host".
						ObjectType memberObjectType = GenericFirewallVendorTypeObjectTypeMapper
								.getObjectTypeForVendorType(finalVendor + ":" + member.getType());
						Reference reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, memberObjectType,
								member.getName());
						// A member whose reference comes back null is left out of the member set
						// rather than failing the group.
						if (reference != null) {
							grpMembers.add(reference);
						}
					} catch (Exception e1) {
						logger.error("Error in creating reference for: " + guid, e1);
						// Rethrowing here means one bad member aborts the whole transform through
						// the outer catch.
						Throwables.propagate(e1);
					}
				});
				groupData.setMembers(grpMembers);
			}
			// Every feature is already in the feature multimap above; only values under
			// ASSOCIATE_SG_ID are also appended to the associated ids, and repeated keys all
			// contribute.
			group.getFeaturesList().forEach(feature -> {
				if (feature.getKey().equals(ASSOCIATE_SG_ID)) {
					groupData.getAssociatedSgIds().addAll(feature.getValueList());
				}
			});
			// Call processForVendor method for vendor specific code path
			processForVendor(vendor, groupData, group, customerId, managerId, session);
			resultEntityList.add(groupData);
			// Same GUID and entity type as the canonical object, but fetched under the _runtime
			// property.
			GenericFirewallGroupRuntime groupRuntime = ConfigStoreUtils.getOrCreateObject(configStore, groupGuid, customerId, entityType,
					GenericFirewallGroupRuntime.class, currentTime, BaseCoreEntity.PropertyName._runtime.name());
			groupRuntime.resetPrimaryData();
			groupRuntime.setName(group.getName());
			groupRuntime.setVendorId(group.getVendorId());
			groupRuntime.setType(group.getType());
			groupRuntime.setManager(getManagerRef(newObj, customerId));
			groupRuntime.setVendor(vendor);
			groupRuntime.setObjectGuid(groupGuid);
			// Translated members and both firewall-info fields are cleared on each run rather than
			// carried over.
			groupRuntime.setTranslatedMembers(Sets.newHashSet());
			groupRuntime.setFirewallInfo(null);
			groupRuntime.setIndirectFirewallInfo(null);
			resultEntityList.add(groupRuntime);

			// The relationship entity is built only once; a runtime that already holds a reference
			// keeps it.
			if(groupRuntime.getGoFwRelationshipEntity() == null) {
				createAndUpdateGOFWRelationshipEntity(customerId, groupRuntime, entityType, resultEntityList);
			}
			
			int objectTypeCode = ModelObjectMapper.mapObjectType(groupRuntime.getEntityType());
            Reference groupRef = sessionUtils.createRef(customerId, groupGuid, ObjectType.valueOf(objectTypeCode));
            // The inclusion-range GUID is derived from the group's model key; the non-NSX branch
            // below stores its numeric-range entity under this same key.
            Reference rangeAndIpInclusionsRef = sessionUtils.createRef(customerId, SecurityGroupRuntime.getRangeAndIpInclusionGuid(groupRef.getModelKey().getKey()), 
                        ObjectType.GO_NUMERIC_RANGE_ENTITY);
			groupRuntime.setRangeAndIpInclusions(rangeAndIpInclusionsRef);
			
			group.getMemberIpsList().forEach(ip -> {
				boolean isCidr = IpAddressUtils.isIPv4CIDR(ip);
				if (isCidr) {
					groupRuntime.addIp(IpAddress.createFromCidr(ip));
				} else {
					groupRuntime.addIp(IpAddress.create(ip, 32));
				}
			});
			group.getMemberIpRangesList().forEach(ipRange -> groupRuntime.addIpRange(IpAddressUtils.parseSingleIpRange(ipRange)));
			
			VmwareUtils vmwareUtils = new VmwareUtils(session);
            Set<IpAddress> ipAddresses = groupRuntime.getIps();
            Set<IpAddressRange> ipAddressRanges = groupRuntime.getIpRanges();
            Set<IPNumericRange> ipNumericRanges = new HashSet<>();

            // Guava's Optional.get throws if the manager is not in the session, which ends the
            // transform through the outer catch.
            BaseManager managerData =  (BaseManager) session.get(groupData.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // Null unless the manager is GenericFirewallManagerData with a linked NSX manager;
            // that null decides which of the two branches below runs.
            String nsxManagerId = getNSXManagerId(managerData);
            GOIPTranslationStore translationStore = new GOIPTranslationStore(configStore.getKeyValStore());
            Set<Reference> associatedSgs = new HashSet<>();
            // With NSX: each id plus the NSX manager id forms a security-group GUID whose
            // translated ranges feed ipNumericRanges. A failed lookup is only logged, and that
            // group is still added to associatedSgs because the add comes first.
            if (nsxManagerId != null) {
                groupData.getAssociatedSgIds().forEach(sgId -> {
                    String sgGuid = new GenericGuid(sgId, nsxManagerId).getGuid();

                    ModelKey sgModelKey = sessionUtils.getModelKey(customerId, sgGuid, ObjectType.SECURITY_GROUP);
                    associatedSgs.add(Reference.createRef(sgModelKey, null));

                    try {
                        GroupingObjectSingletonDO groupingObjectSingletonDO = translationStore.get(sgModelKey);
                        ipNumericRanges.addAll(groupingObjectSingletonDO.getIpRangeList());
                    } catch (Exception e) {
                        logger.error("error while getting info about sg {}", sgGuid, e);
                    }
                });
            } else {
                // Without NSX: the group's own IPs and ranges become numeric ranges with overlaps
                // removed and are stored under the inclusion key, pointing back at the group;
                // ipNumericRanges stays empty on this path.
                Set<IPNumericRange> nonOverlappingRanges =
                    IPRangeDiffUtils.getNonOverlappingIPNumericRanges(IpAddressUtils.getNumericRanges(ipAddressRanges, ipAddresses));

                GONumericRangeEntity ipAndRangeInclusions = new GONumericRangeEntity();
                ipAndRangeInclusions.setModelKey(rangeAndIpInclusionsRef.getModelKey());
                ipAndRangeInclusions.setSgRef(groupRef);
                ipAndRangeInclusions.setIpRanges(nonOverlappingRanges);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ipAndRangeInclusions, debugContext);
            }
            // Stays empty when no NSX manager is linked.
            groupData.setAssociatedSg(associatedSgs);

            if (managerData != null) {
                try {
                    // Translation is stored only when vCenter model keys are found; any failure
                    // here is logged and not rethrown, so the entity list is still returned.
                    Optional<Set<ModelKey>> vcManagerMkOptional = vmwareUtils.getVCMKsForGenericFirewall(groupData);

                    if (vcManagerMkOptional.isPresent()) {
                        Set<ModelKey> vcMks = vcManagerMkOptional.get();
                        SessionUtils sessionUtils = new SessionUtils(session);
                        ModelKey goMk;
                        // Reuses the runtime's model key when it has one, otherwise gets or
                        // creates one from the GUID and the entity type's object type.
                        if(groupRuntime.getModelKey()!=null){
                        	goMk = groupRuntime.getModelKey();
                        } else{
                        	 goMk = sessionUtils.getOrCreateModelKey(customerId, groupGuid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(entityType)));
                        }
                        logger.info("diff, store and publish sdms for go {}", goMk);
                        // Passes the direct IPs and ranges together with any
                        // security-group-derived numeric ranges, plus the caller's sdms list.
                        translationStore.storeIPRangeData(session.getSessionInitTime(), goMk, ipAddresses, ipAddressRanges,
                            ipNumericRanges, vcMks, sdmProcessorInstanceId, sdms, false);
                    }
                } catch (Exception e) {
                    logger.error("Error while storing translation for group runtime {}", groupRuntime.getName(), e);
                }
            }

		} catch (Exception e) {
			logger.error("Error in mapping group data for vendor: {}", vendor, e);
			// Throwables.propagate wraps checked exceptions in a RuntimeException; the throw
			// keyword lets the compiler see the method ends here.
			throw Throwables.propagate(e);
		}
		logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(), customerId,
				resultEntityList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
		stopwatch.stop();
		return resultEntityList;
	}
	
	/**
	 * Derives the relationship GUID from the group's model key and points the new entity back at
	 * the group. The runtime gets a reference to it, and the entity is appended to the result list
	 * so it is returned with the group objects.
	 */
	private void createAndUpdateGOFWRelationshipEntity(int customerId, SecurityGroupRuntime sgr, String entityType, List<IEntity> returnList){
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
		ModelKey sgKey = getSGMk(customerId, sgr, entityType);
		String guid = GuidUtils.getGOFWGuid(sgKey);
		gofwRelationshipEntity.setObjectGuid(guid);
		gofwRelationshipEntity.setManager(sgr.getManager());
		gofwRelationshipEntity.setGoRef(Reference.createRef(sgKey, sgr.getName()));
		sgr.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
		returnList.add(gofwRelationshipEntity);
	}
	
	/**
	 * Prefers the runtime's existing model key; otherwise it gets or creates one from the
	 * runtime's object GUID and the object type mapped from entityType.
	 */
	private ModelKey getSGMk(int customerId, SecurityGroupRuntime sgr, String entityType) {
        ModelKey sgKey = null;
        if(sgr.getModelKey() != null) {
            sgKey = sgr.getModelKey();
        }else {
            int objectTypeCode = ModelObjectMapper.mapObjectType(entityType);
            sgKey = sessionUtils.getOrCreateModelKey(customerId, sgr.getObjectGuid(), ObjectType.valueOf(objectTypeCode));
        }
        return sgKey;
    }

    /**
     * The NSX manager reference's name serves as the NSX manager id in security-group GUIDs; any
     * other manager type, a null manager or a missing reference gives null.
     */
    private String getNSXManagerId(BaseManager managerData) {
        if ((managerData != null) && managerData instanceof GenericFirewallManagerData) {
            Reference nsxManager = ((GenericFirewallManagerData) managerData).getNsxManager();

            if (nsxManager != null) {
                return nsxManager.getName();
            }
        }
        return null;
    }
}
