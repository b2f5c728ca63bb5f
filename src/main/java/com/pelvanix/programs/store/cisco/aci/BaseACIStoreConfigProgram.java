/*
 * Shared base for ACI store programs that turns ACI vendor identifiers into canonical GUIDs and
 * Reference objects in configStore. Entity GUIDs are built as a GenericGuid of an entity id plus
 * the manager id after CommonUtils.extractHostname, so references from an ACIReference and objects
 * stored under generateGuid are built the same way. getRef picks the canonical entity type from
 * the ACIReference's type name. For switch ports and port channels it first rewrites the port
 * segment of the id through CiscoUtils. Vendor entities are not stored: the store hook is empty
 * and shouldStoreVendorEntity returns false.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.aci.ACIApplicationProfile;
import com.pelvanix.model.cisco.aci.ACIBase;
import com.pelvanix.model.cisco.aci.ACIBridgeDomain;
import com.pelvanix.model.cisco.aci.ACIContext;
import com.pelvanix.model.cisco.aci.ACIEndpointGroup;
import com.pelvanix.model.cisco.aci.ACIFabric;
import com.pelvanix.model.cisco.aci.ACINode;
import com.pelvanix.model.cisco.aci.ACIReference;
import com.pelvanix.model.cisco.aci.ACIRoute;
import com.pelvanix.model.cisco.aci.ACIRouterInterface;
import com.pelvanix.model.cisco.aci.ACISwitchPort;
import com.pelvanix.model.cisco.aci.ACITenant;
import com.pelvanix.model.cisco.aci.core.ACIPortChannel;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseACIStoreConfigProgram<E extends BaseACICoreEntity<?>> extends GenericStoreConfigProgram<E> {

	@Override
	protected Reference getManagerRef(E newObj, int customerID) {
		ACIBase vendorObject = newObj.getVendorObject();

		String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
		// The manager id is reduced through extractHostname before it feeds both the GUID and the
		// last argument, so managers with the same extracted part share one reference.
		return ProgramUtils.createCanonicalRef(configStore, customerID, getManagerGuid(managerId), "com.pelvanix.model.core.ACIManager.config", managerId);
	}
	
	String getManagerGuid(String managerId) {
		// The manager GUID is the id wrapped in brackets, e.g. host1 becomes [host1].
		return String.format("[%s]", managerId);
	}
	
	@Override
	protected void storeVendorEntity(E entity, String propertyName, long timestamp, ConfigKey key) {
		// ignore vendor entity
	}
	
	protected String generateGuid(String managerId, String vendorId) {
		return new GenericGuid(vendorId, CommonUtils.extractHostname(managerId)).getGuid();
	}
	
	@Override
	protected String getVendorType() {
		return VendorType.cisco.getVendorName();
	}
	
	@Override
	protected boolean shouldStoreVendorEntity() {
		return false;
	}
	
	protected Set<Reference> getRefs(Collection<ACIReference> aciRefs, int customerId) {
		Set<Reference> retVal = new HashSet<>();
		// Empty input gives an empty set; refs equal under Reference.equals collapse into one.
		for(ACIReference aciRef: aciRefs) {
			retVal.add(getRef(aciRef, customerId));
		}
		return retVal;
	}

	/**
	 * Method returns the Canonical ref for the input ACIReference
	 */
	protected Reference getRef(ACIReference aciRef, int customerId) {

		// If the type matches none of the branches below, entityType stays null and is passed on
		// as null, with the id unchanged.
		String entityType = null;
		String entityId = aciRef.getId();

		if (ACIFabric.class.getName().equals(aciRef.getType())) {
	        entityType = "com.pelvanix.model.core.ACILogicalFabric.config";
		} else if(ACITenant.class.getName().equals(aciRef.getType())) {
	        entityType = "com.pelvanix.model.core.ACITenantData.config";
		} else if(ACIApplicationProfile.class.getName().equals(aciRef.getType())) {
			entityType = "com.pelvanix.model.core.ACIApplicationProfileData.config";
		} else if(ACIBridgeDomain.class.getName().equals(aciRef.getType())) {
			entityType = "com.pelvanix.model.core.ACILayer2Bridge.config";
		} else if(ACIEndpointGroup.class.getName().equals(aciRef.getType())) {
			entityType = "com.pelvanix.model.core.ACIEndPointGroupData.config";
		} else if(ACIContext.class.getName().equals(aciRef.getType())) {
			entityType = LogicalRouter.ENTITY_TYPE;
		} else if(ACIRoute.class.getName().equals(aciRef.getType())) {
			entityType = Route.ENTITY_TYPE;
		}else if(ACIRouterInterface.class.getName().equals(aciRef.getType())) {
			entityType = "com.pelvanix.model.core.RouterInterface.config";
		} else if (ACISwitchPort.class.getName().equals(aciRef.getType())) {
			entityType = SwitchPort.ENTITY_TYPE;
			// Only switch port and port channel ids get their port segment rewritten before the
			// GUID is built.
			entityId = getSwitchPortId(entityId);
		} else if (ACIPortChannel.class.getName().equals(aciRef.getType())) {
			entityType = BundledSwitchPort.ENTITY_TYPE;
			entityId = getPortChannelId(entityId);
		} 
		
		// The manager comes from the ref itself, not from the object being transformed.
		String managerId = CommonUtils.extractHostname(aciRef.getManagerId());
		return ProgramUtils.createCanonicalRef(configStore, customerId, new GenericGuid(entityId, managerId).getGuid(),
								entityType);
	}


	/**
	 * The greedy .* runs to the last ] after phys-[, so the match spans the whole bracketed part.
	 */
	final static Pattern portPattern = Pattern.compile("phys-\\[.*\\]");
	public static String getSwitchPortId(String spVendorId) {
		Matcher nodeMatcher = portPattern.matcher(spVendorId);
		boolean found = nodeMatcher.find();
		// Ids without a phys-[...] segment are returned unchanged.
		if(!found) {
			return spVendorId;
		}

		// Strips the prefix and every ], e.g. a match of phys-[eth1/1] gives eth1/1.
		String originalPortId = nodeMatcher.group().replace("phys-[", "").replace("]", "");
		String portId = CiscoUtils.getCiscoCatalystPortEntityId(originalPortId);
		// String.replace swaps every occurrence of the port text in the full id, not only the one
		// inside the brackets.
		return spVendorId.replace(originalPortId, portId);
	}
	
	final static Pattern portChannelPattern = Pattern.compile("aggr-\\[.*\\]");
	/**
	 * Same steps as getSwitchPortId with the aggr-[ prefix, e.g. a match of aggr-[po1] yields po1
	 * for conversion.
	 */
	public static String getPortChannelId(String spVendorId) {
		Matcher nodeMatcher = portChannelPattern.matcher(spVendorId);
		boolean found = nodeMatcher.find();
		if (!found) {
			return spVendorId;
		}

		String originalPortId = nodeMatcher.group().replace("aggr-[", "").replace("]", "");
		String portId = CiscoUtils.getCiscoCatalystPortEntityId(originalPortId);
		return spVendorId.replace(originalPortId, portId);
	}

	protected Reference getACISwitchRef(ACIReference aciRef, int customerId) {

		// Throws IllegalArgumentException unless the ref's type is ACINode's class name.
		Preconditions.checkArgument(ACINode.class.getName().equals(aciRef.getType()));
		
		String managerId = CommonUtils.extractHostname(aciRef.getManagerId());
		// The GUID matches the one ACISwitchStoreConfigProgram builds with generateGuid for the
		// same node id and manager.
		return ProgramUtils.createCanonicalRef(configStore, customerId, new GenericGuid(aciRef.getId(), managerId).getGuid()
				, "com.pelvanix.model.core.ACISwitch.config");
	}
	
	protected Reference getACIControllerDeviceRef(ACIReference aciRef, int customerId) {

		// Same node id and GUID as getACISwitchRef but a different entity type, so one node can be
		// referenced both as a switch and as a controller device.
		Preconditions.checkArgument(ACINode.class.getName().equals(aciRef.getType()));
		
		String managerId = CommonUtils.extractHostname(aciRef.getManagerId());
		return ProgramUtils.createCanonicalRef(configStore, customerId, new GenericGuid(aciRef.getId(), managerId).getGuid()
				, "com.pelvanix.model.core.ACIControllerDevice.config");
	}
}
