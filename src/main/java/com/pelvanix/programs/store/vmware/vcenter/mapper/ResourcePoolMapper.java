/*
 * Maps a vCenter resource pool into the core ResourcePool data object. It copies the name, then
 * rebuilds references to child pools, the owner and VMs, each guid built from a managed object
 * reference value and the pool's manager id. The child pool and VM sets are emptied before being
 * refilled, while the owner is set only when it is a cluster.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.ResourcePool;
import com.pelvanix.model.vmware.vcenter.core.BaseVcEntity;
import com.pelvanix.model.vmware.vcenter.core.VcResourcePool;
import com.pelvanix.storage.session.ISession;

public class ResourcePoolMapper extends VcObjectMapper<VcResourcePool> {

	public ResourcePoolMapper(VcResourcePool coreObj, ISession session, int customerId, boolean dumpMemory, ListeningExecutorService executor) {
		super(coreObj, session, customerId, dumpMemory, executor);
	}

	@Override
	public void doMap() {
		logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
		ResourcePool vendorObj = (ResourcePool)coreObj.getVendorObject();
		com.pelvanix.model.core.ResourcePool dataObj = (com.pelvanix.model.core.ResourcePool)coreObj.getDataObject();
		dataObj.setName(vendorObj.getName());
		dataObj.setAssetIdentifier(vendorObj.getName());
		// The child pools and VMs are reset first because addChildResourcePool and addVm below only append.
		dataObj.setChildResourcePools(Sets.<Reference>newLinkedHashSet());
		dataObj.setVms(Sets.<Reference>newHashSet());
		
        try {
	        for (ManagedObjectReference mref: vendorObj.getResourcePool()) {
	        	String guid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
	        	logger.debug("Adding child resource pool {} to resource pool {}", guid, dataObj.getName()); 
	        	dataObj.addChildResourcePool(sessionUtils.createRef(customerId, guid, ObjectType.RESOURCE_POOL));
	        }
	        // objIsNull logs an info message naming the owner path and returns true for a null
	        // owner; the owner field is then left unchanged and a warning is logged.
	        if (!objIsNull(vendorObj.getOwner(), "owner")) {
		        ManagedObjectReference mref = vendorObj.getOwner();
		        String guid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
	        	logger.debug("Adding owner {} to resource pool {}", guid, dataObj.getName()); 
		        // Only an owner whose type is ClusterComputeResource becomes a CLUSTER reference;
		        // any other type leaves the owner unchanged and logs a warning.
		        if (mref.getType().equals("ClusterComputeResource")) {
		        	dataObj.setOwner(sessionUtils.createRef(customerId, guid, ObjectType.CLUSTER));
		        }
		        else
		        	logger.warn("Owner {} for ResourcePool {} unsupported ", guid, dataObj.getObjectGuid());
	        }
	        else
	        	logger.warn("Owner for ResourcePool {} missing ", dataObj.getObjectGuid());
	        
	        for (ManagedObjectReference mref: vendorObj.getVm()) {
	        	String guid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
	        	logger.debug("Adding vm {} to resource pool {}", guid, dataObj.getName()); 
	        	dataObj.addVm(sessionUtils.createRef(customerId, guid, ObjectType.VM));
	        }
        }
        catch (Exception e) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped in a
			// RuntimeException whose message names the pool's guid.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String message = String.format("Error in processing ResourcePool [%s] Error [%s] ",  dataObj.getObjectGuid(), e.getMessage()); 
			throw new RuntimeException(message, e);
        }
	}

	
}
