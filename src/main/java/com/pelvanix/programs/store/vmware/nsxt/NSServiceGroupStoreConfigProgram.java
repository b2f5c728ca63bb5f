/*
 * Turns one NSX-T NSServiceGroup, held as JSON, into the canonical NSServiceGroup from the
 * modelnew package. transform parses the JSON with its own Jackson mapper, then fetches or creates
 * the canonical object under a guid built from vendor id and manager hostname. It copies the name,
 * manager and ids, and map resolves the members to service references. Audit logs are attached
 * last. The customerId field is set by transform and read by processMember.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.vmware.nsx.model.NSServiceGroup;
import com.vmware.nsx.model.ResourceReference;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.programs.store.vmware.nsx.utils.NSXCustomNameStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NSServiceGroupStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

	private int customerId;

	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {

		List<IEntity> ret = new ArrayList<>();
		NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
		logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
		this.customerId = customerId;
		// A new mapper per call, with the NSX naming strategy, that ignores JSON fields
		// NSServiceGroup lacks instead of failing.
		ObjectMapper mapper = new ObjectMapper();
		mapper.setPropertyNamingStrategy(new NSXCustomNameStrategy());
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		NSServiceGroup vendorObject;
		// A parse failure is logged without the exception and rethrown unchecked, before any guid
		// or object is built.
		try {
			vendorObject = mapper.readValue(nsxtEntity.getEntityData(), NSServiceGroup.class);
		} catch (Exception e) {
			this.logger.warn("Unable to parse NSServiceGroup from JSON data");

			throw Throwables.propagate(e);
		}

		String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
		String sgGuid = (new GenericGuid((String) vendorObject.getId(), managerId)).getGuid();
		try {
			com.pelvanix.modelnew.core.NSServiceGroup nsServiceGroup = (com.pelvanix.modelnew.core.NSServiceGroup)this.sessionUtils.getOrCreateObject(customerId, sgGuid, ObjectType.NSSERVICE_GROUP, BaseCoreEntity.PropertyName._canonical.name());

			nsServiceGroup.setObjectGuid(sgGuid);
			nsServiceGroup.setName((String) vendorObject.getDisplayName());
			nsServiceGroup.setManager(getManagerRef(newObj, customerId));
			nsServiceGroup.setVendorId((String) vendorObject.getId());
			nsServiceGroup.setAssetIdentifier((String) vendorObject.getDisplayName());
			map(nsServiceGroup, vendorObject, managerId);
			this.setAuditLogs(nsServiceGroup, vendorObject);
			ret.add(nsServiceGroup);
		} catch (Exception e) {
			this.logger.error("Error in mapping NSServiceGroup", e);
			throw Throwables.propagate(e);
		}

		return ret;

	}

	/**
	 * @param dataObj
	 * @param vendorObj
	 * @throws Exception
	 */
	private void map(com.pelvanix.modelnew.core.NSServiceGroup dataObj, NSServiceGroup vendorObj, String managerId)
			throws Exception {
		logger.info("Mapping data from vendor object {} type {} ", dataObj.getObjectGuid(), dataObj.getEntityType());
		// Members are cleared first, so only members resolved in this run remain.
		dataObj.setMembers(new HashSet<Reference>());
		List<ResourceReference> memberList = vendorObj.getMembers();
		if (memberList != null) {
			for (ResourceReference resourceReference : vendorObj.getMembers()) {
				Reference canonicalRef = processMember(dataObj, resourceReference, managerId);
				if (canonicalRef != null) {
					// The referenced service is loaded from the session, and the reference is kept
					// only when a non-null service comes back.
					NSService nsservice = (NSService)session.get(canonicalRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
					if(nsservice != null) {
					dataObj.addMember(canonicalRef);
					}
				}
			}
		}
	}

	/**
	 * @param dataObj
	 * @param resourceReference
	 * @return
	 */
	private Reference processMember(com.pelvanix.modelnew.core.NSServiceGroup dataObj, ResourceReference resourceReference, String managerId) {
		String type = resourceReference.getTargetType();
		String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
		// The member guid comes from the target id and manager id, so it points at the service
		// stored under that manager.
		String guid = VMwareModelUtils.getObjectGuid(resourceReference.getTargetId(), managerId);
		logger.debug("Adding entity {} to NSServiceGroup {} name {}", guid, dataObj.getObjectGuid(), dataObj.getName());
		// The reference's object type is found by mapping the NSX-T target type to a canonical
		// type and then to an ObjectType.
		return this.sessionUtils.createRef(customerId, guid, ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType)));
	}
	
	private void setAuditLogs(com.pelvanix.modelnew.core.NSServiceGroup nsServiceGroup, NSServiceGroup vendorObject) {
		this.logger.info("attaching audit logs to NSXT NSServiceGroup");
		nsServiceGroup.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(), vendorObject.getCreateTime(), vendorObject.getLastModifiedUser(), vendorObject.getLastModifiedTime()));
	}

}
