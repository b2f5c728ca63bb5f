package com.pelvanix.programs.store.cloud;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudSGExtended;
import com.pelvanix.model.cloud.core.CloudSecurityGroup;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;

import java.util.List;
import java.util.Set;

/**
 * Store config processor for the Cloud Security Group (security group for VMs/NICs).
 * This parses the properties of the security group from the CloudSGExtended proto object,
 * and converts these to CloudSecurityGroup entity (canonical).
 */
public class CloudSecurityGroupStoreConfigProgram extends BaseCloudStoreConfigProgram {


	@Override
	protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		logger.info("Invoked transform for CloudSecurityGroupStoreConfigProgram cid: {}", customerId);

		// Populating the base canonical (generic) entity attributes
		// with attributes from the Cloud Config NG entity.
		BaseEntity cloudSgVendorObj = newObj.getVendorObject();
		// A local variable here, unlike the network program, which keeps vendorType in a field.
		String vendorType = cloudSgVendorObj.getVendorType();

		try {
			List<IEntity> entities = Lists.newArrayList();
			String securityGroupGuid = getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SECURITY_GROUP, cloudSgVendorObj.getEntityId());
			// Convert the byte string model from the Config store to the corresponding
			// proto entity.
			CloudSGExtended sgExt = getCloudUtils().getCloudSecurityGroup(cloudSgVendorObj.getEntityData());

			// Get or create the Canonical Cloud Security Group entity to store the info
			// from the proto object.
			CloudSecurityGroup cloudSg = (CloudSecurityGroup) sessionUtils.getOrCreateObject(
					customerId, securityGroupGuid,
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SECURITY_GROUP, vendorType), CANONICAL);
			cloudSg.setVendorId(sgExt.getId());
			cloudSg.setManager(getManagerRef(newObj, customerId));
			cloudSg.setName(sgExt.getName());
			cloudSg.setRegion(sgExt.getRegion());
			cloudSg.setProvisionedState(sgExt.getState());
			cloudSg.setTags(convertToGenericTags(getCloudUtils().getMapfromProtoEntries(sgExt.getTagsList())));

			// attach ref to the vnet, if any
			if (NullOrEmpty.isFalse(sgExt.getVnetId())) {
				Reference vNetRef = sessionUtils.createRef(customerId,
						getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK, sgExt.getVnetId()),
						getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK, vendorType));
				cloudSg.setCloudNetwork(vNetRef);
			}

			// attach relationship to nics, if any
			if (NullOrEmpty.isFalse(sgExt.getNicIdsList())) {
				Set<Reference> nics = getNics(sgExt.getNicIdsList(), customerId, vendorType);
				cloudSg.setMembers(nics);
			}

			entities.add(cloudSg);

			// create and attach GO FW Relationship
			Reference sgRef = sessionUtils.createRef(customerId,
					getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_SECURITY_GROUP, sgExt.getId()),
					getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_SECURITY_GROUP, vendorType));
			// create the gofw entity unless it already exists
			IEntity gofw = createGOFWRelationshipEntity(sgRef, cloudSg.getManager(), customerId);
			if (gofw != null) {
				entities.add(gofw);
			}

			return entities;
		} catch (Exception e) {
			CommonUtils.logException(logger, e, String.format("Error transforming cloud security group, cid: %d", customerId));
			// The failure is rethrown unchecked, so no entities for this group are returned.
			throw Throwables.propagate(e);
		}
	}

	// return set of references for vm nics
	private Set<Reference> getNics(List<String> nicIds, int customerId, String vendorType) {
		Set<Reference> allNics = Sets.newHashSet();
		// Duplicate NIC ids collapse into one reference.
		nicIds.forEach(nicId -> allNics.add(
				sessionUtils.createRef(customerId,
						getCloudUtils().getCloudEntityGuid(vendorType, ObjectType.CLOUD_NETWORK_INTERFACE, nicId),
						getCloudObjectMapper().getCloudVendorOT(ObjectType.CLOUD_NETWORK_INTERFACE, vendorType))));
		return allNics;
	}

	// return the GO FW Relationship entity, or null if it already exists
	private IEntity createGOFWRelationshipEntity(Reference sgRef, Reference mgr, int customerId) throws Exception{
		// The guid is derived from the security group's model key, giving one relationship entity
		// per group.
		String gofwGuid = GuidUtils.getGOFWGuid(sgRef.getModelKey());
		Reference gofwRef = sessionUtils.createRef(customerId, gofwGuid, ObjectType.GO_FW_RELATIONSHIP_ENTITY);
		// An existing entity is returned as null and never updated, so a later change of manager
		// is not applied to it.
		if (sessionUtils.checkEntityExistence(gofwRef)) {
			logger.info("GO Fw entity already present {}", gofwGuid);
			return null;
		}

		// if doesn't exist, create & attach
		logger.info("Creating GO Fw entity {}", gofwGuid);
		GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
		gofwRelationshipEntity.setObjectGuid(gofwGuid);
		gofwRelationshipEntity.setManager(mgr);
		gofwRelationshipEntity.setGoRef(sgRef);

		return gofwRelationshipEntity;
	}
}
