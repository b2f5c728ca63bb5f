/*
 * Turns an NSX security group vendor record into a canonical security group and resolves its
 * members into references to canonical objects. The group's universal flag chooses between a
 * universal, multi-manager group and a single-manager group. transform fetches or creates the
 * canonical object, sets its guid, manager and scope, and then calls map. map finds the vCenter
 * paired with the NSX manager, sends each included and excluded member through processMember, and
 * turns dynamic membership criteria into one stored generic entity that becomes a member. map and
 * processMember read the customerId field that transform sets. postExecute re-emits group change
 * events as hierarchy messages.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.UniversalIPSet;
import com.pelvanix.model.core.UniversalSecurityGroup;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.AuditLogs;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.BaseSecurityGroupEntity;
import com.pelvanix.model.vmware.nsx.v4_0.DynamicCriteria;
import com.pelvanix.model.vmware.nsx.v4_0.DynamicMemberDefinition;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroup;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityGroupEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SecurityGroupStoreConfigProgram extends
		GenericStoreConfigProgram<BaseSecurityGroupEntity> {

	/**
	 * Set on each transform call and read by map and processMember, which take no customer
	 * argument; it is zero until transform has run.
	 */
	private int customerId;

	@Override
	protected boolean shouldStoreVendorEntity() {
		// Together with the empty storeVendorEntity below, this class persists no vendor record of
		// its own; only canonical objects and generic member entities are stored.
		return false;
	}

	@Override
	protected Reference getManagerRef(BaseSecurityGroupEntity newObj,
			int customerId) {
		NSXEntity vendorObject = (NSXEntity) newObj.getVendorObject();
		// The hostname form of the manager ID serves as both the guid and the display name of the
		// NSX manager reference.
		String managerId = CommonUtils.extractHostname(vendorObject
				.getManagerId());
		return sessionUtils.createRefWithName(customerId, managerId,
				ObjectType.NSX_MANAGER, managerId);
	}

	@Override
	protected void storeVendorEntity(BaseSecurityGroupEntity entity,
			String propertyName, long timestamp, ConfigKey key) {
		return;
	}

	/**
	 * Returns list of IEntity that are specific to enityType
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<IEntity> transform(BaseSecurityGroupEntity newObj,
			int customerId, List<SelfDescribingMessageDO> sdms) {
		SecurityGroupEntity vendorObject = (SecurityGroupEntity) newObj
				.getVendorObject();
		logger.info("Starting transform for {} customerId {} entityId {}", this
				.getClass(), customerId, vendorObject.getEntityId());

		// Must be assigned before map runs, because map and processMember use this field for every
		// session lookup and store.
		this.customerId = customerId;
		List<IEntity> ret = new ArrayList<>();

		SecurityGroup entity = vendorObject.getEntity();

		String nsxManagerId = CommonUtils.extractHostname(vendorObject
				.getManagerId());
		// Combines the vendor entity ID with the manager hostname; both branches below fetch or
		// create the canonical object under this guid.
		String entityGuid = generateGuid(vendorObject.getEntityId(),
				nsxManagerId);

		try {
			// A null universal flag is treated as false, so the group falls into the
			// single-manager branch.
			if (entity.isIsUniversal() != null && entity.isIsUniversal()) {
				UniversalSecurityGroup sg = (UniversalSecurityGroup) sessionUtils
						.getOrCreateObject(customerId, entityGuid,
								ObjectType.UNIVERSAL_SECURITY_GROUP,
								BaseCoreEntity.PropertyName._canonical.name());
				sg.setObjectGuid(entityGuid);

				sg.setManager(getManagerRef(newObj, customerId));
				sg.setScopeType(ScopeType.MULTI_MANAGER);
				sg.setVendorId(vendorObject.getEntityId());

				// Passing true makes processMember map IP set and security group members to their
				// universal types.
				map(sg, vendorObject, true);
				// Only universal groups are registered with the NSX manager group info.
				NSXManagerGroupInfoUtils.updateNSXManagerGroup(nsxManagerId,
						entityGuid, session, customerId, debugContext,
						ObjectType.UNIVERSAL_SECURITY_GROUP);
				ret.add(sg);
			} else {
				com.pelvanix.model.core.SecurityGroup sg = (com.pelvanix.model.core.SecurityGroup) sessionUtils
						.getOrCreateObject(customerId, entityGuid,
								ObjectType.SECURITY_GROUP,
								BaseCoreEntity.PropertyName._canonical.name());
				sg.setObjectGuid(entityGuid);

				sg.setManager(getManagerRef(newObj, customerId));
				sg.setScopeType(ScopeType.SINGLE_MANAGER);
				sg.setVendorId(vendorObject.getEntityId());

				map(sg, vendorObject, false);
				ret.add(sg);
			}

		} catch (Exception e) {
			logger.error(
					"Failed to get or create canonical object for security group {} at time {}: {}",
					vendorObject.getEntityId(), currentTime, e.getMessage(), e);
			// Rethrows unchecked exceptions unchanged and wraps checked ones in a
			// RuntimeException, so transform never returns a partial list.
			throw Throwables.propagate(e);
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public void map(com.pelvanix.model.core.SecurityGroup dataObj,
			SecurityGroupEntity vendorObj, boolean isUniversal) {

		logger.info("Mapping data from vendor object {} type {} ",
				dataObj.getObjectGuid(), dataObj.getEntityType());

		dataObj.setName(vendorObj.getEntity().getName());
		// The group name is used both as the display name and as the asset identifier.
		dataObj.setAssetIdentifier(vendorObj.getEntity().getName());
		dataObj.setVendorId(vendorObj.getEntityId());

		try {
			VmwareUtils vmwareUtils = new VmwareUtils(session);
			Optional<VCManager> vcOp = vmwareUtils.getVCForNSX(customerId,
					vendorObj.getManagerId());
			// Returning here leaves the member sets exactly as they were on the fetched object,
			// because the reset below has not yet happened.
			if (!vcOp.isPresent()) {
				logger.warn("No VC Manager for NSX Manager {} ",
						dataObj.getObjectGuid());
				return;
			}
			VCManager vc = vcOp.get();
			// Both sets are rebuilt from scratch so that members removed in NSX do not linger from
			// an earlier transform.
			dataObj.setMembers(Sets.<Reference> newHashSet());
			dataObj.setExcludeMembers(Sets.<Reference> newHashSet());

			List<Member> members = vendorObj.getEntity().getMember();
			for (Member member : members) {
				Reference canonicalRef = processMember(vendorObj, dataObj,
						session.getSessionInitTime(), vc, member, isUniversal);
				// Members that processMember cannot resolve return null and are dropped without
				// error.
				if (canonicalRef != null) {
					dataObj.addMember(canonicalRef);
				}
			}

			List<Member> excludeMember = vendorObj.getEntity()
					.getExcludeMember();
			// Excluded members are resolved in the same way as members, with the same universal
			// mapping.
			for (Member member : excludeMember) {
				Reference canonicalRef = processMember(vendorObj, dataObj,
						session.getSessionInitTime(), vc, member, isUniversal);
				if (canonicalRef != null) {
					dataObj.addExcludeMember(canonicalRef);
				}
			}

			DynamicMemberDefinition dynamicMemberDefinition = vendorObj
					.getEntity().getDynamicMemberDefinition();
			if (dynamicMemberDefinition != null) {
				DynamicMemberDefinition.DynamicSet dynamicSet = dynamicMemberDefinition.getDynamicSet();

				if (dynamicSet != null) {
					GenericEntity entity = new GenericEntity();
					// The guid of the dynamic-membership entity is derived from the group's vendor
					// ID and its manager ID, giving one such entity per group.
					entity.setObjectGuid(VMwareModelUtils
							.getGenericEntityGuidForDynamicMembership(
									dataObj.getVendorId(),
									vendorObj.getManagerId()));
					entity.setTypeName(DynamicMemberDefinition.class
							.getSimpleName());

					PropertyBag bag = entity.getPropertyBag();

					PropertyValue pv = new PropertyValue();
					// TYPE holds the set's operator, which joins the criteria that follow.
					pv.setPropertyValue("TYPE", dynamicSet.getOperator());
					bag.addOrUpdatePropertyValue(pv);

					StringBuilder sb = new StringBuilder();
					// Each criterion is rendered as "key criteria value" and appended with ";";
					// for example, key VM.NAME, criteria contains and value web give "VM.NAME
					// contains web;".
					for (DynamicCriteria dc : dynamicSet.getDynamicCriteria()) {
						PropertyValue prop = new PropertyValue();
						String criteria = String.format("%s %s %s",
								dc.getKey(), dc.getCriteria(), dc.getValue());
						prop.setPropertyValue("CRITERIA", criteria);
						sb.append(criteria).append(";");

						bag.addOrUpdatePropertyValue(prop);
					}
					String criteria = sb.toString();
					// When there are no criteria, the built string is empty and the entity takes
					// the group's name instead.
					if (StringUtils.isNotBlank(criteria)) {
						entity.setName(criteria);
					} else {
						entity.setName(dataObj.getName());
					}
					session.store(customerId,
							BaseCoreEntity.PropertyName._canonical.name(), entity,
							DebugContext.create(this.getClass().getName()));
					logger.debug(
							"Added dynamic membership {} for sec group {} name {}",
							bag, dataObj.getObjectGuid(), dataObj.getName());
					// The dynamic definition is always added as an included member, never as an
					// excluded one.
					dataObj.addMember(Reference.createCanonicalRefWithName(entity));
				}
			}
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped with the group
			// guid in the message.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String message = String.format(
					"Error in processing Security Group [%s] Error [%s] ",
					dataObj.getObjectGuid(), e.getMessage());

			throw new RuntimeException(message, e);
		}
	}

	private Reference processMember(SecurityGroupEntity vendorObj,
			com.pelvanix.model.core.SecurityGroup dataObj, long time, VCManager vc,
			Member member, boolean isUniversal) throws Exception {
		String type = member.getType().getTypeName();
		// Maps the member type name, together with the vCenter and NSX manager IDs, to the owning
		// manager ID (left) and the canonical model type (right).
		Pair<String, String> managerEntityTypePair = VMwareModelUtils
				.getNSXManagerModelTypePair(type, vc.getManagerId(),
						vendorObj.getManagerId());

		String managerId = managerEntityTypePair.getLeft();
		String modelType = managerEntityTypePair.getRight();

		String guid = VMwareModelUtils.getObjectGuid(member.getObjectId(),
				managerId);

		// A member of generic type is stored as a generic entity first; execution then continues,
		// so it still reaches the type checks and the final reference below.
		if (modelType.equals(GenericEntity.ENTITY_TYPE)) {
			GenericEntity entity = new GenericEntity();
			entity.setObjectGuid(guid);
			entity.setName(member.getName());
			entity.setTypeName(type);
			session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity,
					DebugContext.create(this.getClass().getName()));
			logger.debug(
					"Adding generic entity {} name {} sec group {} sec group name {}",
					guid, member.getName(), dataObj.getObjectGuid(),
					dataObj.getName());
		}

		// For VM, the member is stored as server-network-interface
		if ("Vnic".equalsIgnoreCase(type)) {
			// The object ID is split at its last dot into a VM uuid and a NIC suffix; for example,
			// "abc.000" gives uuid "abc" and nicId "4000".
			String uuidVal = member.getObjectId();
			if (NullOrEmpty.isFalse(uuidVal)) {
				int lastSepIndex = uuidVal.lastIndexOf('.');
				String uuid = uuidVal.substring(0, lastSepIndex);
				String idAssociatedGuid = IdAssociationEntity.getObjectGuid(
						uuid, ObjectType.VM, managerId);
				IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
						.get(customerId, idAssociatedGuid,
								ObjectType.ID_TO_ID_ASSOCIATION,
								BaseCoreEntity.PropertyName._canonical.name()).get();
				if (idAssociationEntity != null) {
					Set<Reference> associatedEntities = idAssociationEntity
							.getAssociatedEntities();
					if (NullOrEmpty.isFalse(associatedEntities)) {
						// Only the first associated entity and the first object guid for its ID
						// are used.
						Reference vmRef = associatedEntities.iterator().next();
						Iterable<String> vmGuids = session.getConfigStore()
								.getObjectGUIDForId(customerId,
										vmRef.getModelKey().getObjectId()).get();
						if (NullOrEmpty.isFalse(vmGuids)) {
							String vmGuid = vmGuids.iterator().next();
							String nicId = "4"
									+ uuidVal.substring(lastSepIndex + 1);
							String vnicGuid = ProgramFunctions
									.getServerNetworkInterfaceObjectGuid(vmGuid,
											nicId);
							return sessionUtils.createRef(customerId,
									vnicGuid, ObjectType.VNIC);
						}
					}
				}
			}
			// Any missing link in the VM chain yields null, so this vnic member is skipped on this
			// pass.
			return null;
		}

		logger.debug("Adding entity {} to sec group {} name {}", guid,
				dataObj.getObjectGuid(), dataObj.getName());

		if ("DistributedVirtualPortgroup".equalsIgnoreCase(type)) {
			IEntityAssociationService idEntityAssociateService = new EntityAssociationService(
					session);
			Set<Reference> dvpgRefs = idEntityAssociateService
					.getAssociatedReferences(customerId,
							member.getObjectId(), ObjectType.DVPG, managerId);

			// Exactly one DVPG reference is accepted; with none or with several, the member is
			// dropped.
			if (NullOrEmpty.isTrue(dvpgRefs)) {
				logger.info(
						"No non-deleted DVPG references found manager {} at time {}",
						managerId, time);
				return null;
			} else if (dvpgRefs.size() != 1) {
				logger.info(
						"Multiple non-deleted DVPG references {} found for dvpgId {}, manager {} at time {}",
						dvpgRefs, member.getObjectId(), managerId, time);
				return null;
			} else {
				Reference dvpgRef = dvpgRefs.iterator().next();
				return dvpgRef;
			}

		} else if ("VirtualWire".equalsIgnoreCase(type)) {
			// The VXLAN network must already be stored canonically; until it is, the member is
			// skipped.
			VxlanLayer2Network vxlan = (VxlanLayer2Network) sessionUtils
					.get(customerId, guid, ObjectType.VXLAN_L2_NETWORK,
							BaseCoreEntity.PropertyName._canonical.name()).get();
			if (vxlan != null) {
				return Reference.createCanonicalRefWithName(vxlan);
			} else {
				logger.warn("Vxlan {} has not yet arrived, skipping processing..", guid);
				return null;
			}
		} else {
			// In universal groups, IP set and security group members point to the universal
			// variants of those types.
			if (isUniversal) {
				if (modelType.equalsIgnoreCase(IPSet.ENTITY_TYPE)) {
					modelType = UniversalIPSet.ENTITY_TYPE;
				} else if (modelType
						.equalsIgnoreCase(com.pelvanix.model.core.SecurityGroup.ENTITY_TYPE)) {
					modelType = UniversalSecurityGroup.ENTITY_TYPE;
				}
			}
		}
		// ObjectType.valueOf throws IllegalArgumentException when the mapped name is not an
		// ObjectType constant.
		return sessionUtils.createRefWithName(customerId, guid,
				ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)),
				member.getName());
	}

	private String generateGuid(String vendorId, String managerId) {
		return new GenericGuid(vendorId, managerId).getGuid();
	}

	@Override
	protected BaseSecurityGroupEntity createCoreEntityInstance() {
		return new BaseSecurityGroupEntity();
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.getVendorName();
	}

	@Override
	public List<SelfDescribingMessageDO> postExecute(
			List<SelfDescribingMessageDO> sdms) {

		// The output keeps every input message; hierarchy messages are appended after them.
		List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);

		for (SelfDescribingMessageDO sdm : sdms) {
			if (sdm.getType().equals("com.pelvanix.model.change")) {
				List<ByteString> payloads = sdm.getPayloadsList();
				for (ByteString payload : payloads) {
					try {
						ChangeEvent changeEvent = ChangeEvent.newBuilder()
								.mergeFrom(payload).build();
						ModelKey modelKey = new ModelKey(
								changeEvent.getModelKey());
						// Only change events keyed on single-manager or universal security groups
						// are examined.
						if (modelKey.getObjectType() == ObjectType.SECURITY_GROUP
								.getNumber()
								|| modelKey.getObjectType() == ObjectType.UNIVERSAL_SECURITY_GROUP
										.getNumber()) {
							boolean isGO = false;
							for (PropertyChange propertyChange : changeEvent
									.getChangeList()) {
								// isGO is reassigned for each property change, so the break below
								// is what keeps a true result once any change matches.
								isGO = propertyChange
										.getAddedToCollectionList()
										.stream()
										.anyMatch(
												mkStr -> {
													int objectType = new ModelKey(
															mkStr)
															.getObjectType();
													// A match means an element with object type
													// SECURITY_GROUP_VALUE or IPSET_VALUE was added to
													// the collection.
													return objectType == ObjectType.SECURITY_GROUP_VALUE
															|| objectType == ObjectType.IPSET_VALUE;
												});
								isGO = isGO
										|| propertyChange
												.getDeletedFromCollectionList()
												.stream()
												.anyMatch(
														mkStr -> {
															int objectType = new ModelKey(
																	mkStr)
																	.getObjectType();
															return objectType == ObjectType.SECURITY_GROUP_VALUE
																	|| objectType == ObjectType.IPSET_VALUE;
														});
								if (isGO) {
									break;
								}
							}
							if (isGO) {
								// Each qualifying payload becomes its own message: a copy of the
								// original carrying only that payload, with the hierarchy type and
								// this class's simple name as hash key.
								retSDMs.add(SelfDescribingMessageDO
										.newBuilder()
										.mergeFrom(sdm)
										.clearPayloads()
										.addPayloads(payload)
										.setType(
												"com.pelvanix.model.change.SecurityGroupHierarchy")
										.setHashKey(this.getClass()
												.getSimpleName()).build());
							}
						}
					} catch (InvalidProtocolBufferException e) {
						// An unparsable payload is logged, and the remaining payloads and messages
						// are still processed.
						logger.error("Invalid change proto received in sdm: "
								+ TextFormat.printToString(sdm), e);
					}
				}
			}
		}
		return retSDMs;
	}

	@Override
	protected void attachAuditLogs(List<IEntity> input,
			BaseSecurityGroupEntity newObj) {
		logger.info("Attching audit logs to SG");
		String auditLogString = newObj.getVendorObject().getAuditLogs();
		AuditLogs auditLogs = AuditLogUtils.parse(auditLogString, logger);
		// If the audit log text parses to null, nothing is attached.
		if (auditLogs == null) {
			return;
		}

		AuditLogUtils.attachAuditLogs(input, auditLogs, false);
	}
}
