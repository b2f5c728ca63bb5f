/*
 * Converts a base64-encoded VMC SDDC group protobuf into an SddcGroup entity keyed on (org id,
 * group id). It copies names, the org, and the state, deployment and provider types. It links the
 * group's L3 connectors as transit gateway references. The old and new connector sets are compared
 * through InventoryUtils, and any change message goes into the caller's sdms before the set is
 * replaced. Any exception, including a rejected type string, is logged and yields an empty list.
 */
package com.pelvanix.programs.store.vmware.policymanager.vmc;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.policyManager.VMCSDDCGroupMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.vmc.core.SddcGroup;
import com.pelvanix.model.vmware.vmc.core.VMCDeploymentType;
import com.pelvanix.model.vmware.vmc.core.VMCProviderType;
import com.pelvanix.model.vmware.vmc.core.VMCSDDCGroupConnectivityState;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kerby.util.Base64;

public class VmcSddcGroupStoreConfigProgram extends BaseNsxPolicyStoreConfigProgram {
	@Override
	protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		List<IEntity> entities = new ArrayList<>();
		try {
			final PolicyManagerEntity vendorObject = newObj.getVendorObject();
			logger.info("Transforming VMC SDDC Group SDM for groupId={} from managerId={}",
					vendorObject.getEntityId(), newObj.getVendorObject().getManagerId());

			// The payload is decoded with the kerby Base64 helper and merged into a fresh builder;
			// a bad payload throws into the catch below.
			VMCSDDCGroupMessage sddcGroupMessage = VMCSDDCGroupMessage.newBuilder().mergeFrom(
					Base64.decodeBase64(vendorObject.getEntityData())).build();

			// Keyed on org id and group id, matching the group references that the org program
			// builds.
			String sddcGroupGuid = getGuidCreator().createGuid(ObjectType.VMC_SDDC_GROUP, sddcGroupMessage.getOrgId(), sddcGroupMessage.getId());
			SddcGroup sddcGroup = (SddcGroup) sessionUtils.getOrCreateObject(customerId, sddcGroupGuid,
					ObjectType.VMC_SDDC_GROUP, BaseCoreEntity.PropertyName._canonical.name());
			sddcGroup.setVendorId(sddcGroupMessage.getId());
			sddcGroup.setName(sddcGroupMessage.getName());
			sddcGroup.setOrgId(sddcGroupMessage.getOrgId());
			sddcGroup.setOrgName(sddcGroupMessage.getOrgName());
			// The state, deployment type and provider type strings pass through valueOf. A string
			// it rejects throws, and the catch then drops the whole group.
			sddcGroup.setState(VMCSDDCGroupConnectivityState.valueOf(sddcGroupMessage.getState()));
			sddcGroup.setDeploymentType(VMCDeploymentType.valueOf(sddcGroupMessage.getDeploymentType().getDeploymentType()));
			sddcGroup.setProviderType(VMCProviderType.valueOf(sddcGroupMessage.getDeploymentType().getProviderType()));

			Set<Reference> l3ConnectorRefs = new HashSet<>();
			for(VMCSDDCGroupMessage.L3Connector l3Connector : sddcGroupMessage.getL3ConnectorsList()) {
				// Each L3 connector becomes a transit gateway reference keyed on the connector's
				// own owner account and id. This is the same shape the route table program uses
				// for its transit gateway link.
				String l3ConnectorGuid = getGuidCreator().createGuid(ObjectType.VMWARE_TRANSIT_GATEWAY, l3Connector.getOwnerAccountNumber(), l3Connector.getId());
				Reference l3ConnectorRef = sessionUtils.createRef(customerId, l3ConnectorGuid, ObjectType.VMWARE_TRANSIT_GATEWAY);
				l3ConnectorRefs.add(l3ConnectorRef);
			}

			final InventoryUtils inventoryUtils = new InventoryUtils(session);
			// The current connectors are copied before setL3Connectors runs, so the comparison
			// sees the previous set against the new one.
			final SelfDescribingMessageDO inventoryChangeSDM = inventoryUtils.getInventoryChangeSDM(new HashSet<>(sddcGroup.getL3Connectors()),
					l3ConnectorRefs, VmcSddcGroupStoreConfigProgram.class.getCanonicalName());
			if (inventoryChangeSDM != null)
				sdms.add(inventoryChangeSDM);

			sddcGroup.setL3Connectors(l3ConnectorRefs);
			// The group is added only after every step succeeds, so a failure anywhere above
			// leaves the returned list empty.
			entities.add(sddcGroup);
		} catch (Exception e) {
			CommonUtils.logException(logger, e, String.format("Exception occurred while processing VMC SDDC Group Message for groupId=%s from managerId=%s",
					newObj.getVendorObject().getEntityId(), newObj.getVendorObject().getManagerId()));
		}
		return entities;
	}
}
