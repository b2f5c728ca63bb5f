/*
 * Maps NSX security tag membership records into SecurityTagRuntime data objects, which are kept
 * under the runtime property group. A runtime object already stored for the record is reused;
 * otherwise a new one is created. doMap turns the record's object guid into an object ID and
 * builds a security tag model key from it. It sets that key on the data object and runs
 * SecurityTagRuntimeMapper only once the canonical security tag exists. postExecute re-emits each
 * security tag change event as a separate SecurityTagRuntime message.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.SecurityTag;
import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.SecurityTagRuntimeEntity;
import com.pelvanix.model.vmware.nsx.v4_0.SecurityTagMemberBasicInfoListEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.SecurityTagRuntimeMapper;

import java.util.List;

public class SecurityTagRuntimeStoreConfigProgram
		extends
		BaseNsxStoreConfigProgram<SecurityTagRuntimeEntity, SecurityTagRuntime> {

	@Override
	protected SecurityTagRuntimeEntity createCoreEntityInstance() {
		return new SecurityTagRuntimeEntity();
	}

	@Override
	protected SecurityTagRuntime getOrCreateDataEntityInstance(
			SecurityTagRuntimeEntity coreObj, int customerId) {

		// Reuses the runtime object already stored for this guid and entity type, so mapping
		// updates it instead of replacing it.
		SecurityTagRuntime obj = getOldDataObject(coreObj, customerId,
				coreObj.getEntityType());
		if (obj != null) {
			return obj;
		}

		return new SecurityTagRuntime();
	}

	@Override
	public List<SelfDescribingMessageDO> postExecute(
			List<SelfDescribingMessageDO> sdms) {

		// Input messages are all kept; one extra message is appended for each security tag change
		// payload.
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
						if (modelKey.getObjectType() == ObjectType.SECURITY_TAG
								.getNumber()) {
							// The copy carries only the matching payload, the runtime type, and
							// this class's simple name as hash key.
							retSDMs.add(SelfDescribingMessageDO
									.newBuilder()
									.mergeFrom(sdm)
									.clearPayloads()
									.addPayloads(payload)
									.setType(
											"com.pelvanix.model.change.SecurityTagRuntime")
									.setHashKey(this.getClass().getSimpleName())
									.build());
						}
					} catch (InvalidProtocolBufferException e) {
						logger.error("Invalid change proto received in sdm: "
								+ TextFormat.printToString(sdm), e);
					}
				}
			}
		}
		return retSDMs;
	}

	@Override
	protected void doMap(SecurityTagRuntimeEntity coreObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		SecurityTagRuntimeMapper mapper = new SecurityTagRuntimeMapper(coreObj,
				session, customerId, executor);
		try {
			// The record's object guid is looked up as the security tag's, so the resulting ID
			// forms the tag's model key.
			Long objectId = configStore
					.getObjectId(customerId, coreObj.getObjectGuid()).get();
			if (objectId != null) {
				ModelKey securityTagModelKey = ModelKey.create(customerId,
						ObjectType.SECURITY_TAG.getNumber(),
						objectId);

				// The model key is set even when the tag is missing and mapping is skipped below.
				coreObj.getDataObject().setModelKey(securityTagModelKey);

				SecurityTag securityTag = (SecurityTag) session
						.get(securityTagModelKey,
								BaseCoreEntity.PropertyName._canonical.name()).get();

				// Mapping waits until the canonical security tag has been created.
				if (securityTag != null) {
					mapper.map();
				} else {
					logger.info(
							"Security tag canonical object with model-key {} has not been created yet",
							securityTagModelKey);
				}

			} else {
				logger.info("Object with object-guid: {} does not exist in the db",
						coreObj.getObjectGuid());
			}

		} catch (Exception e) {
			String message = String.format(
					"Error in getting object id for [%s] Error [%s] ",
					coreObj.getObjectGuid(), e);

			logger.error(message);
			// Throwables.propagate always throws, so the exception leaves doMap even though the
			// return value is unused.
			Throwables.propagate(e);
		}
	}

	@Override
	protected String getPropertyGroup() {
		return BaseCoreEntity.PropertyName._runtime.name();
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}
	
	@Override
	protected void attachAuditLogs(List<IEntity> input,
			SecurityTagRuntimeEntity newObj) {
		// Reads the first input entity, so input must be non-empty.
		logger.info("Attaching audit logs to sec tag runtime: {}", input.get(0).getObjectGuid());
		AuditLogUtils.attachAudits(input,
				((SecurityTagMemberBasicInfoListEntity) newObj
						.getVendorObject()).getAuditLogs(),
				logger, true);
	}
}
