package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.ManagedEntity;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.BaseVcEntity;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.session.ISession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * VMware vCenter object mapper base class, provides routines to map from vendor object to core objects
 * Logger class, some utility routines 
 */
public abstract class VcObjectMapper <T extends BaseVcEntity<? extends ManagedEntity, ? extends BaseDataEntity>> extends AbstractModelObjectMapper<T> {
	/**
	 * The logger name uses the concrete subclass, for example
	 * "com.pelvanix.model.vmware.vcenter.mapper.NetworkMapper".
	 */
	public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.vmware.vcenter.mapper." + this.getClass().getSimpleName());

	protected boolean dumpMemory = false;

	/**
	 * The vendor object and its MOR must be non-null, otherwise construction fails before any
	 * mapping.
	 */
	protected VcObjectMapper(T coreObj, ISession session, int customerId, boolean dumpMemory, ListeningExecutorService executor) {
		super(coreObj, session, customerId, executor);
		// vendor id is the managed object reference value of the vendor object
		coreObj.getDataObject().setVendorId(coreObj.getVendorObject().getMor().getValue());
		this.dumpMemory = dumpMemory;
	}

	// Mapper concrete entity class implement abstract method doMap()
	// ensures groups are set appropriately
	@Override
	public void map() {
		// doMap runs before group processing. Its exceptions pass straight through, so a failed
		// doMap skips the folders.
		doMap();
		try {
			processFolders(coreObj.getVendorObject().getParent());
		} catch (Exception e) {
			// Runtime exceptions are rethrown as they are. Checked ones are logged and wrapped
			// with the entity guid.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			String msg = String.format("Error in processing groups for entity [%s], error [%s]", coreObj.getDataObject().getObjectGuid(), e.getMessage());
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}		
	}
	
	public abstract void doMap();
	

	// function to check if vendor object "path" is null
	protected final boolean objIsNull(Object object, String path) {
		ManagedEntity me = coreObj.getVendorObject();
		if (object == null) {
			String message = logPathMessage(path, me);
			logger.info(message); 
			return true;
		}
		return false;
	}

	// function to check if vendor Object "path" is null
	// throws IllegalArgumentException
	protected final void checkObjNullEx(Object object, String path) {
		ManagedEntity me = coreObj.getVendorObject();
		if (object == null) {
			String message = logPathMessage(path, me);
			logger.info(message);
			throw new IllegalArgumentException("Error : " + message);
		}
	}

	private String logPathMessage(String path, ManagedEntity vendorObj) {
		String message = String.format("Path [%s] is unspecified for vendor object [%s]", path, getObjectIdentifierString(vendorObj.getManagerId(), vendorObj.getMor(), vendorObj.getName()));
		return message;
	}

	// Helper function for logging objects
	private String getObjectIdentifierString(String managerId, ManagedObjectReference mor, String name) {
		// For example: "Manager m1 MOR vm-12 Type VirtualMachine Name web".
		return String.format("Manager %s MOR %s Type %s Name %s", managerId, mor.getValue(), mor.getType(), name);
	}
	
	// Helper function sets the parent folder as the group of the data object
	protected void processFolders(ManagedObjectReference parent) throws Exception {
		// With no parent, the existing groups are left unchanged.
		if (parent == null)
			return;
		String guid = VMwareModelUtils.getObjectGuid(parent.getValue(), coreObj.getVendorObject().getManagerId());
		// A folder parent replaces the groups with a one-element set. Other parent types leave the
		// groups unchanged.
		if (ProgramFunctions.isFolderType(parent.getType())) { 
			Reference groupRef = sessionUtils.createRef(customerId, guid, ObjectType.GROUP);
			logger.debug("Adding group {} to entity {}", groupRef.getObjectGuid(), coreObj.getDataObject().getObjectGuid());
			coreObj.getDataObject().setGroups((Sets.newHashSet(groupRef)));
		}
	}

}
