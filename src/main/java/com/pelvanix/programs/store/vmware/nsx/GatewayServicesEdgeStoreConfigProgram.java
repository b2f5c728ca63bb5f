/*
 * Stores NSX gateway services edges as EdgeDevice objects and fans logical router changes out as
 * separate trigger messages. An entity is processed only when the base checks pass and its NSX
 * manager has a paired vCenter. Mapping is handed to GatewayServicesEdgeEntityMapper together with
 * the policy manager and the Layer 3 domain helper. After execution, postExecute scans the change
 * messages and adds one extra message for each logical router change payload.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.GatewayServicesEdgeEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.GatewayServicesEdgeEntityMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;

import java.util.List;

public class GatewayServicesEdgeStoreConfigProgram extends
		BaseNsxStoreConfigProgram<GatewayServicesEdgeEntity, EdgeDevice> {
	

	
	@Override
	protected GatewayServicesEdgeEntity createCoreEntityInstance() {
		return new GatewayServicesEdgeEntity();
	}

	@Override
	protected EdgeDevice getOrCreateDataEntityInstance(
			GatewayServicesEdgeEntity coreObj, int customerId) {
		// A fresh object is always returned; no previously stored EdgeDevice is looked up here.
		return new EdgeDevice();
	}

	@Override
	protected void doMap(GatewayServicesEdgeEntity coreObj, int customerId,
			List<SelfDescribingMessageDO> sdms) {
		GatewayServicesEdgeEntityMapper mapper = new GatewayServicesEdgeEntityMapper(coreObj, session, customerId, executor, policyManager, 
				Layer3DomainHelper.getInstance(configStore), sdms);
		mapper.map();
	}
	
	@Override
	protected boolean shouldProcess(GatewayServicesEdgeEntity newObj, int customerId) {
		
		boolean continueProcessing = super.shouldProcess(newObj, customerId);
		if (!continueProcessing) {
			return false;
		}
		
		// The vendor object is read as the v4_0 GatewayServicesEdgeEntity to get the NSX manager
		// id.
		String managerId =((com.pelvanix.model.vmware.nsx.v4_0.GatewayServicesEdgeEntity) newObj.getVendorObject()).getManagerId();
		try {
			VmwareUtils vmwareUtils = new VmwareUtils(session);
			// Without a paired VC the entity is skipped, and a failed lookup also skips it.
			return vmwareUtils.getVCForNSX(customerId, managerId).isPresent();
		} catch (Exception ex) {
			logger.error("Failed to retrieve vc for nsx manager, returning false", ex);
			return false;
		}
	}
	
	@Override
	public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
		// The returned list keeps every original message, and extra messages are appended after
		// them.
		List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
		for (SelfDescribingMessageDO sdm : sdms) {
			if (sdm.getType().equals("com.pelvanix.model.change")) {
				for (ByteString payload : sdm.getPayloadsList()) {
					try {
						// Each payload is parsed on its own, so one that fails to parse is logged
						// and skipped while the rest are still handled.
						ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
						ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
						ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
						String sdmType = null;
						if (objectType != null) {
							switch (objectType) {
							case LOGICAL_ROUTER:
								sdmType = "com.pelvanix.model.change.LogicalRouterChange";
								break;
							default:
							}
						}
						if (sdmType != null) {
							// The new message copies the original's fields but carries only this
							// one payload, the LogicalRouterChange type and the fixed hash key
							// L3GraphTrigger. Example: a change message with three payloads, two
							// of them logical routers, yields two extra messages.
							retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm).clearPayloads().addPayloads(payload).setType(sdmType).setHashKey("L3GraphTrigger").build());
						}
					} catch (InvalidProtocolBufferException e) {
						logger.error("Invalid change proto received in sdm: " + TextFormat.printToString(sdm), e);
					}
				}
			}

		}
		return retSDMs;
	}

	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}

}
