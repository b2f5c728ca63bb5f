/*
 * Turns an NSX IP set vendor record into a canonical IP set, plus its runtime object, and, when
 * the runtime has none yet, a GOFW relationship entity. Universal sets become multi-manager
 * UNIVERSAL_IPSET objects and the rest become single-manager IPSET objects, each keyed by a guid
 * built from the vendor id and the manager hostname. transform records the previously stored
 * numeric ranges before mapping the new raw value. When the NSX manager has associated VC model
 * keys and a directly mapped VC, it appends range-diff change messages to sdms. postExecute then
 * splits each IP set change payload into its own typed message. The customerId field is set by
 * transform and read by updateIPSetRuntime and getIPSetMk, so those helpers depend on transform
 * having run first.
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
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.UniversalIPSetRuntime;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.BaseIPSetEntity;
import com.pelvanix.model.vmware.nsx.v4_0.IPSet;
import com.pelvanix.model.vmware.nsx.v4_0.IPSetEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class IPSetStoreConfigProgram extends
		GenericStoreConfigProgram<BaseIPSetEntity> {

	/**
	 * Customer of the transform call in progress; helpers that take no customer parameter read it
	 * from here.
	 */
	private int customerId;

	@Override
	protected boolean shouldStoreVendorEntity() {
		// storeVendorEntity below is also empty, so only the entities returned by transform are
		// produced.
		return false;
	}

	@Override
	protected Reference getManagerRef(BaseIPSetEntity newObj, int customerId) {
		NSXEntity vendorObject = newObj.getVendorObject();
		// Only the hostname part of the manager id is kept, and it serves as both the reference id
		// and its display name.
		String managerId = CommonUtils.extractHostname(vendorObject
				.getManagerId());
		return sessionUtils.createRefWithName(customerId, managerId,
				ObjectType.NSX_MANAGER, managerId);
	}

	@Override
	protected void storeVendorEntity(BaseIPSetEntity entity,
			String propertyName, long timestamp, ConfigKey key) {
	}

	@Override
	protected List<IEntity> transform(BaseIPSetEntity newObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		IPSetEntity vendorObject = newObj.getVendorObject();
		logger.info("Starting transform for {} customerId {} entityId {}",
				getClass(), customerId, vendorObject.getEntityId());
		this.customerId = customerId;
		List<IEntity> ret = new ArrayList<>();
		IPSet entity = vendorObject.getEntity();
		String nsxManagerId = CommonUtils
				.extractHostname(vendorObject.getManagerId());
		// The same vendor id seen under a different manager hostname gives a different guid input.
		String entityGuid = generateGuid(vendorObject.getEntityId(),
				nsxManagerId);

		try {
			Reference managerRef = getManagerRef(newObj, customerId);
			com.pelvanix.model.core.IPSet ipSet = null;
			List<IPNumericRange> oldIpRangeList = new ArrayList<>();
			boolean isUniversal = false;
			IPSetRuntime ipSetRuntime = null;
			// isIsUniversal is a nullable Boolean; null is handled like false and takes the
			// single-manager branch.
			if (entity.isIsUniversal() != null && entity.isIsUniversal()) {
				isUniversal = true;
				ipSet = sessionUtils.getOrCreateObject(customerId, entityGuid,
						ObjectType.UNIVERSAL_IPSET,
						BaseCoreEntity.PropertyName._canonical.name());
				// The old ranges are copied into a separate list before map sets the new raw IP
				// value, so the later diff compares stored ranges with the incoming ones.
				oldIpRangeList.addAll(ipSet.getNumericRanges());
				ipSet.setObjectGuid(entityGuid);
				ipSet.setManager(getManagerRef(newObj, customerId));
				ipSet.setScopeType(ScopeType.MULTI_MANAGER);
				ipSet.setVendorId(vendorObject.getEntityId());
				map(ipSet, vendorObject);
				// Only universal sets are recorded against the NSX manager group.
				NSXManagerGroupInfoUtils.updateNSXManagerGroup(nsxManagerId,
						entityGuid, session, customerId, debugContext,
						ObjectType.UNIVERSAL_IPSET);
				ret.add(ipSet);

				ipSetRuntime = (UniversalIPSetRuntime) updateIPSetRuntime(entity.getName(),
						entity.getDescription(), vendorObject.getEntityId(),
						managerRef, entityGuid, UniversalIPSetRuntime.class,
						true);
				if (ipSetRuntime != null) {
					ret.add(ipSetRuntime);
				}
			} else {
				ipSet = sessionUtils.getOrCreateObject(customerId, entityGuid,
						ObjectType.IPSET, BaseCoreEntity.PropertyName._canonical.name());
				oldIpRangeList.addAll(ipSet.getNumericRanges());
				ipSet.setObjectGuid(entityGuid);
				ipSet.setManager(getManagerRef(newObj, customerId));
				ipSet.setScopeType(ScopeType.SINGLE_MANAGER);
				ipSet.setVendorId(vendorObject.getEntityId());
				map(ipSet, vendorObject);
				ret.add(ipSet);

				ipSetRuntime = updateIPSetRuntime(entity.getName(),
						entity.getDescription(), vendorObject.getEntityId(),
						managerRef, entityGuid, IPSetRuntime.class, false);
				if (ipSetRuntime != null) {
					ret.add(ipSetRuntime);
				}
			}
			// create GOFW Relationship entity only when the runtime entity
			// has none yet
			if (ipSetRuntime != null
					&& ipSetRuntime.getGoFwRelationshipEntity() == null) {
				// Stores the new relationship entity in ret and sets the runtime's reference to
				// it, which makes the null check above skip creation when that runtime is seen
				// again.
				createAndUpdateGOFWRelationshipEntity(customerId,
						ipSetRuntime, ret, isUniversal);
			}
			VmwareUtils vmwareUtils = new VmwareUtils(session);
			// vcMks holds every VC associated with the manager; directMappedVCMk is the single VC
			// paired with this NSX host, or null.
			Set<ModelKey> vcMks = vmwareUtils
					.getAssociatedVCModelKeys(managerRef.getModelKey());
			Optional<VCManager> vcManagerOptional = vmwareUtils
					.getVCForNSX(customerId, nsxManagerId);
			ModelKey directMappedVCMk = null;
			if (vcManagerOptional.isPresent()) {
				directMappedVCMk = vcManagerOptional.get().getModelKey();
			}
			logger.info("Mapped VC {} to nsx {}", directMappedVCMk, nsxManagerId);
			// Without both an associated VC set and a direct VC, no translation change messages
			// are appended for this set.
			if (vcMks.size() > 0 && directMappedVCMk != null) { 
				// compute managers changed: diff against an empty old range list
				if (ipSetRuntime != null
						&& !ipSetRuntime.getComputeManagerMks().equals(vcMks)) {
					oldIpRangeList = new ArrayList<>();
					// With an empty old list the diff treats every current range as new, so the
					// new VCs receive the full range set.
					ipSetRuntime.setComputeManagerMks(vcMks);
				} 
				ObjectType ipsetObjectType = isUniversal ? ObjectType.UNIVERSAL_IPSET
						: ObjectType.IPSET;
				// A newly created canonical object may not carry a model key yet, so one is built
				// from the config store's object id for the guid.
				ModelKey ipSetMk = ipSet.getModelKey() != null ? ipSet.getModelKey()
						: ModelKey.create(customerId, ipsetObjectType.getNumber(), configStore.getOrCreateObjectId(customerId, entityGuid).get()); 
				// A universal set is translated for every associated VC, and a single-manager set
				// only for the direct VC. For example, with VCs A and B associated and A direct,
				// universal diffs go to {A, B}, otherwise to {A}.
				Set<ModelKey> mappedVCMks = isUniversal ? vcMks : Sets.newHashSet(directMappedVCMk);
				logger.info("Storing translation for ipset name {}, mk {}, vcMks {}", 
						ipSet.getName(), ipSetMk, mappedVCMks);
				IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), 
						ipSetMk, 
						mappedVCMks, 
						oldIpRangeList, 
						ipSet.getNumericRanges(), this.getClass().getSimpleName(), sdms);
			} else {
				logger.info("Skipping translation diff store for ipset name {}, mk {}, vcMks {}", 
						ipSet.getName(), ipSet.getModelKey(), vcMks);
			}
			return ret;
		} catch (Exception e) {
			logger.error(
					"Failed to get or create canonical object for ipset {} at time {}: {}",
					vendorObject.getEntityId(), currentTime, e.getMessage(), e);
			// Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
			// ones in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Creates or returns the IPSetRuntime object for the given guid.
	 */
	private IPSetRuntime updateIPSetRuntime(String name, String description,
			String entityId, Reference managerRef, String entityGuid,
			Class<? extends IPSetRuntime> clazz, boolean isUniversal)
			throws Exception {
		// The Pair's left value is the object id; a missing or non-positive id leaves the runtime
		// null, and transform then adds no runtime and skips the relationship step.
		Pair<Long, Boolean> ids = configStore.getOrCreateObjectIdWithStatus(
				this.customerId, entityGuid).get();

		IPSetRuntime ipSetRuntime = null;
		if (ids != null && ids.getLeft() != null && ids.getLeft() > 0) {
			int ot = isUniversal ? ObjectType.UNIVERSAL_IPSET.getNumber()
					: ObjectType.IPSET.getNumber();
			ModelKey mk = ModelKey.create(this.customerId, ot, ids.getLeft());
			// reuse the existing runtime object, if any
			ipSetRuntime = session.<IPSetRuntime>get(mk,
					BaseCoreEntity.PropertyName._runtime.name()).get();
			if (ipSetRuntime == null) {
				// clazz must have an accessible no-argument constructor; reflective failures
				// escape through the throws clause.
				ipSetRuntime = clazz.newInstance();
			}

			ipSetRuntime.setName(name);
			ipSetRuntime.setDescription(description);
			ipSetRuntime.setVendorId(entityId);
			ipSetRuntime.setManager(managerRef);
			ipSetRuntime.setObjectGuid(entityGuid);
			// Translated members are cleared on every run rather than merged with earlier values.
			ipSetRuntime.setTranslatedMembers(Sets.newHashSet());

			// reset firewall info and indirect firewall info
			ipSetRuntime.setFirewallInfo(null);
			ipSetRuntime.setIndirectFirewallInfo(null);
		} else {
			logger.error("Failed to get or create the object id for guid: {}",
					entityGuid);
		}

		return ipSetRuntime;
	}

	/**
	 * Creates a {@code GOFWRelationshipEntity} for the given
	 * {@code IPSetRuntime}, adds it to {@code returnList} and sets its
	 * reference on {@code ipSetRuntime}.
	 */
	private void createAndUpdateGOFWRelationshipEntity(int customerId,
			IPSetRuntime ipSetRuntime, List<IEntity> returnList,
			boolean isUniversal) {
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();

		ModelKey ipsetMk = getIPSetMk(ipSetRuntime, isUniversal);
		// The relationship guid is derived from the IP set model key, so one IP set maps to one
		// relationship guid.
		String guid = GuidUtils.getGOFWGuid(ipsetMk);
		gofwRelationshipEntity.setObjectGuid(guid);
		gofwRelationshipEntity.setManager(ipSetRuntime.getManager());
		gofwRelationshipEntity.setGoRef(Reference.createRef(ipsetMk,
				ipSetRuntime.getName()));
		ipSetRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(
				customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
		returnList.add(gofwRelationshipEntity);
	}

	/**
	 * Prefers the runtime's own model key and otherwise gets or creates one from its guid and the
	 * universal or plain IP set type, using the customerId field set by transform.
	 */
	private ModelKey getIPSetMk(IPSetRuntime ipSetRuntime, boolean isUniversal) {
		if (ipSetRuntime.getModelKey() != null) {
			return ipSetRuntime.getModelKey();
		}
		ObjectType objectType = isUniversal ? ObjectType.UNIVERSAL_IPSET
				: ObjectType.IPSET;
		return sessionUtils.getOrCreateModelKey(this.customerId,
				ipSetRuntime.getObjectGuid(), objectType);

	}

	@Override
	protected BaseIPSetEntity createCoreEntityInstance() {
		return new BaseIPSetEntity();
	}

	/**
	 * Copies the vendor name into both name and asset identifier, then sets the raw IP value.
	 * Runtime exceptions from that setter are rethrown unchanged, and checked ones are wrapped
	 * with the object guid in the message.
	 */
	public void map(com.pelvanix.model.core.IPSet dataObj, IPSetEntity vendorObj) {
		dataObj.setName(vendorObj.getEntity().getName());
		dataObj.setAssetIdentifier(vendorObj.getEntity().getName());
		String ips = vendorObj.getEntity().getValue();
		try {
			dataObj.setIpsRawValue(ips);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String message = String.format(
					"Error in processing IPSet [%s] Error [%s] ",
					dataObj.getObjectGuid(), e.getMessage());
			throw new RuntimeException(message, e);
		}

	}

	/**
	 * Keeps every input message and, for each change payload of an IPSET or UNIVERSAL_IPSET key,
	 * adds a single-payload copy typed com.pelvanix.model.change.IPSet and hashed by this class name.
	 */
	@Override
	public List<SelfDescribingMessageDO> postExecute(
			List<SelfDescribingMessageDO> sdms) {
		// Starting from a copy of the input keeps every original message; the split copies are
		// appended after them.
		List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
		for (final SelfDescribingMessageDO sdm : sdms) {
			// Only messages whose type is exactly this string are inspected; all others pass
			// through untouched.
			if (sdm.getType().equals("com.pelvanix.model.change")) {

				for (ByteString payload : sdm.getPayloadsList()) {
					try {
						ChangeEvent changeEvent = ChangeEvent.newBuilder()
								.mergeFrom(payload).build();
						ModelKey modelKey = new ModelKey(
								changeEvent.getModelKey());
						// Payloads for object types other than IPSET and UNIVERSAL_IPSET are
						// skipped without producing a copy.
						if (modelKey.getObjectType() != ObjectType.IPSET
								.getNumber()
								&& modelKey.getObjectType() != ObjectType.UNIVERSAL_IPSET
										.getNumber())
							continue;

						// Each copy keeps the source message's fields but carries just this one
						// payload. A change message with three payloads, two of them IP sets,
						// therefore adds two messages.
						retSDMs.add(SelfDescribingMessageDO.newBuilder()
								.mergeFrom(sdm).clearPayloads()
								.addPayloads(payload)
								.setType("com.pelvanix.model.change.IPSet")
								.setHashKey(getClass().getSimpleName()).build());
					} catch (InvalidProtocolBufferException e) {
						// A payload that fails to parse is logged with the whole message and
						// skipped, and the loop goes on with the remaining payloads.
						logger.error(
								"Invalid change proto received in sdm: "
										+ TextFormat.printToString(sdm), e);
					}
				}
			}
		}
		return retSDMs;
	}

	private String generateGuid(String vendorId, String managerId) {
		return new GenericGuid(vendorId, managerId).getGuid();
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}

	@Override
	protected void attachAuditLogs(List<IEntity> input, BaseIPSetEntity newObj) {
		logger.info("Attaching audit logs to ipset: {}", input.get(0).getObjectGuid());
		// The vendor object's audit logs are attached across the given entities, with false passed
		// as the last argument.
		AuditLogUtils.attachAudits(input,
				newObj.getVendorObject().getAuditLogs(), logger, false);
	}
}
