/*
 * Turns one NSX-T NSGroup, held as JSON on the vendor entity, into the canonical NSGroup for a
 * customer. transform parses the JSON and fetches or creates the canonical object under a guid
 * built from the vendor id and the manager hostname. It gives the object a model key if it has
 * none, then map fills in members, the dynamic-membership entity and tags. Audit logs and
 * policy-associated security group references are attached last. The customerId field is written
 * by transform and read by the helpers, so they rely on transform having run first for the current
 * record.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.vmware.nsx.model.NSGroup;
import com.vmware.nsx.model.NSGroupComplexExpression;
import com.vmware.nsx.model.NSGroupSimpleExpression;
import com.vmware.nsx.model.NSGroupTagExpression;
import com.vmware.vapi.bindings.Structure;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.DynamicMemberDefinition;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class NSGroupStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity>{

	/**
	 * Set at the start of every transform call; processMember and processVmVnic read it instead of
	 * taking it as a parameter.
	 */
	private int customerId;

	private static final String EXTERNAL_ID_KEY = "external_id";

	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

		List<IEntity> ret = new ArrayList<>();

		// This cast is outside the try block, so a vendor object of another type fails here
		// without the mapping error log.
		NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
		logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
		this.customerId = customerId;
		NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
		try {
			NSGroup vendorObject = mapper.readValue(nsxtEntity.getEntityData(), NSGroup.class);
			String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
			// The manager hostname is part of the guid, so the same vendor id under two managers
			// gives two separate canonical groups.
			String sgGuid = (new GenericGuid((String) vendorObject.getId(), managerId)).getGuid();
			com.pelvanix.model.core.NSGroup nsg = (com.pelvanix.model.core.NSGroup)this.sessionUtils.getOrCreateObject(customerId, sgGuid, ObjectType.NSGROUP, BaseCoreEntity.PropertyName._canonical.name());
			Reference nsgRef = this.sessionUtils.createRef(customerId, sgGuid, ObjectType.NSGROUP);
			nsg.setObjectGuid(sgGuid);
			nsg.setName((String)vendorObject.getDisplayName());
			nsg.setManager(getManagerRef(newObj, customerId));
			nsg.setVendorId((String)vendorObject.getId());
			nsg.setAssetIdentifier((String)vendorObject.getDisplayName());
			// Only an object with no model key gets one; its id is the left element of the pair
			// from the config store. This must happen before map, because map passes the model key
			// to the SDM helper.
			if (null == nsg.getModelKey()) {
				ModelKey nsgMK = ModelKey.create(customerId, ObjectType.NSGROUP.getNumber(), ((Long)((Pair) this.configStore.getOrCreateObjectIdWithStatus(customerId, sgGuid).get()).getLeft()).longValue());
				nsg.setModelKey(nsgMK);
			}
			map(nsg, vendorObject, managerId , sdms);
			this.setAuditLogs(nsg, vendorObject);
			
			// The group's own reference and its tags select which policy-associated references are
			// added to the associated security groups.
			Set<Reference> policyAssociatedRefs = getAssociatedPolicyRefs(customerId, managerId, vendorObject.getTags(), nsgRef,"associatedSecurityGoups", nsxtEntity.getHashKey(), sdms);
			nsg.getAssociatedSecurityGroups().addAll(policyAssociatedRefs);
			
			ret.add(nsg);
		} catch (Exception e) {
			this.logger.error("Error in mapping NSGroup", e);
			// Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
			// in a RuntimeException.
			throw Throwables.propagate(e);
		}

		return ret;

	}

	/**
	 * @param dataObj
	 * @param vendorObj
	 * @throws Exception
	 */
	private void map(com.pelvanix.model.core.NSGroup dataObj, NSGroup vendorObj, String managerId, List<SelfDescribingMessageDO> sdms) throws Exception {
		logger.info("Mapping data from vendor object {} type {} ", dataObj.getObjectGuid(), dataObj.getEntityType());
		Set<Reference> allProcessedMembers = new HashSet<>();
		EntityAssociationService entityAssociationService = new EntityAssociationService(this.session);
		VmwareUtils vmwareUtils = new VmwareUtils(this.session);
		Map<String, List<String>> memberTypeToexternalIds = new HashMap<String, List<String>>();
		// Members start empty each run, so they reflect only the current vendor data; with a null
		// member list only the criteria entity can be added later.
		dataObj.setMembers(new HashSet<Reference>());
		List<NSGroupSimpleExpression> memberList = vendorObj.getMembers();
		if (memberList != null) {
			for (NSGroupSimpleExpression nsgexp : vendorObj.getMembers()) {
				// Members addressed by external id are grouped by target type and resolved later
				// in bulk; for example, two members of type T with values a and b give T -> [a,
				// b].
				if (EXTERNAL_ID_KEY.equals(nsgexp.getTargetProperty())) {
					List<String> ids = memberTypeToexternalIds.getOrDefault(nsgexp.getTargetType(), new ArrayList<>());
					ids.add(nsgexp.getValue());
					memberTypeToexternalIds.put(nsgexp.getTargetType(), ids);
				} else {
					Reference memberRef = processMember(dataObj, nsgexp, managerId, vmwareUtils);
					if (memberRef != null) {
						allProcessedMembers.add(memberRef);
					}
				}
			}

			// One processVmVnic call per target type, with all that type's external ids at once.
			for (String memberType : memberTypeToexternalIds.keySet()) {
				Set<Reference> externalProcessedMembers = processVmVnic(managerId, memberType, vmwareUtils,
						memberTypeToexternalIds.get(memberType), entityAssociationService);
				if (NullOrEmpty.isFalse(externalProcessedMembers)) {
					allProcessedMembers.addAll(externalProcessedMembers);
				}
			}

			// The set returned by the SDM helper, not allProcessedMembers itself, becomes the
			// member set.
			Set<Reference> consistentRefs = NSXTSdmUtils.generateGenericReferenceSDMIfNeeded(customerId,
					this.sessionUtils, dataObj.getModelKey(), "_members", allProcessedMembers, vendorObj.getId(),
					this.currentTime, sdms);
			dataObj.setMembers(consistentRefs);
		}
		try {
			List<Structure> membershipCriteria = vendorObj.getMembershipCriteria();
			// For dynamic members another generic entity is created which holds
			// the NSGroup membership criteria
			if(membershipCriteria != null) {
			final GenericEntity entity = new GenericEntity();
			// Dynamic membership comes from vendor id and manager id
			entity.setObjectGuid(VMwareModelUtils.getGenericEntityGuidForDynamicMembership(dataObj.getVendorId(), dataObj.getManager().getObjectGuid()));
			entity.setTypeName(DynamicMemberDefinition.class.getSimpleName());
			PropertyBag bag = entity.getPropertyBag();
			PropertyValue pv = new PropertyValue();
			// Only setting OR for now
			pv.setPropertyValue("TYPE", "OR");
			StringBuilder sb = new StringBuilder();
			// Each criterion adds its own CRITERIA property value, and sb joins them with trailing
			// semicolons, for example criteria A and B give the name "A;B;".
			for(Structure struct : membershipCriteria) {
					PropertyValue prop = new PropertyValue();
					String expression = getExpression(struct);
					prop.setPropertyValue("CRITERIA", expression);
					sb.append(expression).append(";");
					bag.addOrUpdatePropertyValue(prop);
			}
			String criteria = sb.toString();
			//Name would be the criteria as well, otherwise the NSGroup name
			if(StringUtils.isNotBlank(criteria)) {
			   entity.setName(criteria);
			}else {
			   entity.setName(dataObj.getName());
			}
			bag.addOrUpdatePropertyValue(pv);
			this.session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, DebugContext.create(getClass().getName()));
			logger.debug("Added dynamic membership {} for NSGroup {} name {}", bag, dataObj.getObjectGuid(), dataObj.getName());
			// Added after setMembers, so the criteria entity reference sits beside the static
			// members.
			dataObj.addMember(Reference.createCanonicalRefWithName(entity));
			}
		} catch (Exception e) {
			this.logger.error("Error in mapping membership criteria in NSGroup", e);
			throw Throwables.propagate(e);
		}
		dataObj.setTags(NSXTTagMapperUtils.genericTagList(vendorObj.getTags()));
	}
	
	// Builds a readable description of a membership criteria expression
	private String getExpression(Structure struct) {
		// Unrecognised expression types yield an empty string.
		String expression = "";
		if (struct instanceof NSGroupSimpleExpression) {
			expression = String.format("%s: %s %s %s",
					((NSGroupSimpleExpression) struct).getTargetType(),
					((NSGroupSimpleExpression) struct).getTargetProperty(), 
					((NSGroupSimpleExpression) struct).getOp(),
					((NSGroupSimpleExpression) struct).getValue());

		} else if (struct instanceof NSGroupComplexExpression) {
			for(Structure innerStruct : ((NSGroupComplexExpression) struct).getExpressions()) {
				// No separator is added while the text is still empty, so children X and Y give "X
				// AND Y"; nesting recurses through getExpression.
				expression += NullOrEmpty.isTrue(expression) ? "" : " AND ";
				expression += getExpression(innerStruct);
			}
		} else if (struct instanceof NSGroupTagExpression) {
			expression = String.format("%s: Tag %s %s Scope %s %s",
					((NSGroupTagExpression) struct).getTargetType(),
					((NSGroupTagExpression) struct).getTagOp(), 
					((NSGroupTagExpression) struct).getTag(),
					((NSGroupTagExpression) struct).getScopeOp(), 
					((NSGroupTagExpression) struct).getScope());

		}
		return expression;
	}

	/**
	 * @param dataObj
	 * @param nsgexp
	 * @param vmwareUtils
	 */
	private Reference processMember(com.pelvanix.model.core.NSGroup dataObj, NSGroupSimpleExpression nsgexp, String managerId,
			VmwareUtils vmwareUtils) {
		String type = nsgexp.getTargetType();
		String modelType = ModelConstants.nsxtTypeToCanonicalType.get(type);
		// A target type with no canonical mapping becomes a stored generic entity; if that fails
		// the error is logged and null is returned, so the member is dropped.
		if (NullOrEmpty.isTrue(modelType)) {
			try {
				GenericEntity genericEntity = vmwareUtils.createGenericEntity(type, nsgexp.getValue(), Collections.emptySet(), managerId, customerId);
				this.session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), genericEntity, DebugContext.create(getClass().getName()));
				return Reference.createCanonicalRefWithName(genericEntity);
			} catch (Exception e) {
				logger.error("Failed to create generic entity for {} id {}", type, nsgexp.getValue(), e);
			}
		} else {
			ObjectType objectType = ObjectType.valueOf(ModelObjectMapper.mapObjectType(modelType));
			// Mapped types get a guid from object type, value and manager id, and only a reference
			// is returned; no entity is stored here.
			String guid = NSXTGuidCreator.createGuid(objectType, nsgexp.getValue(), managerId);
			logger.debug("Adding entity {} to NSGroup {} name {}", guid, dataObj.getObjectGuid(), dataObj.getName());
			return this.sessionUtils.createRef(customerId, guid, objectType);
		}
		return null;
	}

	/**
	 * @param managerId
	 * @param memberType
	 * @param vmwareUtils
	 * @param externalIds
	 * @param entityAssociationService
	 * @throws Exception
	 */
	private Set<Reference> processVmVnic(String managerId, String memberType, VmwareUtils vmwareUtils,
			List<String> externalIds, EntityAssociationService entityAssociationService) throws Exception {
		Set<Reference> processedMemberList = new HashSet<>();
		// The NSX-T manager is looked up as of currentTime; without it, or without linked
		// vCenters, the external ids resolve to an empty set.
		Optional<NSXTManager> optionalNSXTManager = ConfigStoreUtils.retrieveObject(customerId, this.configStore,
				managerId, NSXTManager.ENTITY_TYPE, BaseCoreEntity.PropertyName._canonical.name(), NSXTManager.class,
				this.currentTime);
		if (!optionalNSXTManager.isPresent()) {
			return Collections.emptySet();
		}
		NSXTManager nsxtManager = optionalNSXTManager.get();
		Optional<Set<VCManager>> vcManagersOp = vmwareUtils.getVCsForNSXTManager(nsxtManager);
		if (!vcManagersOp.isPresent()) {
			return Collections.emptySet();
		}
		// The external ids are resolved against every linked vCenter, and the results are merged
		// into one set.
		for (VCManager vc : vcManagersOp.get()) {
			Set<Reference> processedMembers = vmwareUtils.processExternalIds(memberType, externalIds, customerId, vc, entityAssociationService, managerId, this.session);
			processedMemberList.addAll(processedMembers);
		}
		return processedMemberList;		
	}
	
	private void setAuditLogs(com.pelvanix.model.core.NSGroup nsg, NSGroup vendorObject) {
		this.logger.info("attaching audit logs to NSXT NSGroup");
		// Uses creation and last-modification user and time from the vendor object.
		nsg.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(), vendorObject.getCreateTime(), vendorObject.getLastModifiedUser(), vendorObject.getLastModifiedTime()));
	}

}
