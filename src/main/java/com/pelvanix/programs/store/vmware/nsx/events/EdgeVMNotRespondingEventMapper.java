/*
 * Fills an edge-VM-not-responding event from an NSX system event, using two config store lookups
 * at the event's timestamp. The object id becomes a VM GUID scoped to the VC manager. A found VM
 * is set as the edge VM, and its logical-router role, if any, is added as a related and anchor
 * entity. The event source is then resolved to an edge device, scoped to the NSX manager that the
 * VC manager maps to. The method returns normally only when that NSX manager is found; otherwise
 * it throws AnchorMissingException, or a RuntimeException when a lookup fails.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.events.EdgeVMNotRespondingEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EdgeVMNotRespondingEventMapper extends BaseSystemEventMapper<EdgeVMNotRespondingEvent>
{
    public EdgeVMNotRespondingEventMapper(ConfigStore configStore)
    {
        super(configStore);
    }

    @Override
    protected EdgeVMNotRespondingEvent createEvent(ObjectType ot)
    {
        return new EdgeVMNotRespondingEvent();
    }

    @Override
    protected void updateEvent(EdgeVMNotRespondingEvent event, SystemEvent systemEvent, int customerId,
    		                String vcManagerId)
    {
    	// Extract Edge VM MOR
    	String objectId = systemEvent.getObjectId();
    	String eventSource = systemEvent.getEventSource();
    	
        if (NullOrEmpty.isFalse(objectId)) {
            String guid = VMwareModelUtils.getObjectGuid(objectId, vcManagerId);
            logger.info("Looking for VM with GUID {}", guid);
            try {
				// Reads the VM version valid at the event's timestamp under the VM config entity
				// type. A miss is only logged and does not stop the edge lookup below.
				Optional<VirtualMachineData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
						guid, "com.pelvanix.model.core.VirtualMachineData.config", VirtualMachineData.class,
						event.getTimestampInMs());
				if (op.isPresent()) {
					logger.info("Found VM for GUID {}", guid);
					VirtualMachineData vm = op.get();
					event.setEdgeVM(Reference.createCanonicalRef(vm));
					// The VM's roles carry a reference to the logical router it serves; when there
					// is no such role, no router is added.
					Reference routerRef = VirtualMachineDataHelper.getRole(vm.getRoles(), ObjectType.LOGICAL_ROUTER);
					if (routerRef != null) {
						event.addRelatedEntity(routerRef);
						event.addAnchorEntity(routerRef);
					}
				} else {
					logger.error("Unable to find VM with GUID {}", guid);
				}
				
				event.addRelatedEntity(event.getEdgeVM());
				event.addAnchorEntity(event.getEdgeVM());
			} catch (Exception e) {
				// Runtime exceptions pass through unchanged; checked ones are wrapped, so the
				// overriding method needs no throws clause.
				Throwables.propagateIfInstanceOf(e, RuntimeException.class);
				throw new RuntimeException(e);
			}
            
        }
        
        // Extract Edge MOR
        if (NullOrEmpty.isFalse(eventSource)) {
			// Get VC manager ref
			Long id = null;
			try {
				// The VC manager's numeric id is needed because NSX managers are looked up by the
				// VC's model key, not by its GUID.
				id = configStore.getObjectId(customerId, vcManagerId).get();
			} catch (Exception e) {
				String msg = String.format("Failed to get object id for guid %s customer %s", vcManagerId, customerId);
				logger.error(msg, e);
				// propagate always throws, so a failed lookup never reaches the id check below.
				Throwables.propagate(e);
			}
			// An id of 0 is treated like a missing one: the VC manager is not in the store and no
			// key can be built for it.
			if (id == null || id == 0) {
				String msg = String.format("Null or 0 id for guid %s customer %s", vcManagerId, customerId);
				throw new AnchorMissingException(msg);
			}

			// For example, customer 7 and id 42 give the key (7, VC_MANAGER number, 42); the same
			// key object is used below to read the result map.
			ModelKey mk = ModelKey.create(customerId, ObjectType.VC_MANAGER.getNumber(), id);
			Set<ModelKey> mks = new HashSet<>();
			mks.add(mk);
			// Fetch NSX manager corresponding to the VC manager id
			Map<ModelKey, NSXManager> nsx = null;
			try {
				VmwareUtils vmwareUtils = new VmwareUtils(
						SessionFactory.getInstance().getReadSession(configStore, Clock.instance().getCurrentTimeMillis()));
				nsx = vmwareUtils.getNSXForVC(mks);
			} catch (Exception e) {
				String msg = String.format("Failed to get NSX manager for for guid %s customer %s", vcManagerId, customerId);
				logger.error(msg, e);
				Throwables.propagate(e);
			}
			if (nsx != null && !nsx.isEmpty()) {
				// Edge MORs are scoped to the NSX manager, so this GUID uses the NSX manager id
				// instead of the VC manager id used for the VM.
				String guid = VMwareModelUtils.getObjectGuid(eventSource, nsx.get(mk).getManagerId());
	            logger.info("Looking for Edge with GUID {}", guid);
	            try {
					Optional<EdgeDevice> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore,
							guid, EdgeDevice.ENTITY_TYPE, EdgeDevice.class, event.getTimestampInMs());
					if (op.isPresent()) {
						logger.info("Found Edge for GUID {}", guid);
						EdgeDevice edge = op.get();
						event.setEdgeDevice(Reference.createCanonicalRef(edge));
						event.addRelatedEntity(event.getEdgeDevice());
					} else {
						logger.error("Unable to find Edge with GUID {}", guid);
					}
					// Returning here skips the AnchorMissingException below, even when the edge
					// itself was not found.
					return;
				} catch (Exception e) {
					Throwables.propagateIfInstanceOf(e, RuntimeException.class);
					throw new RuntimeException(e);
				}
			}
			// Reached when the NSX map is null or empty.
			String msg = String.format("No nsx manager found for vc %s customer %s", vcManagerId, customerId);
			throw new AnchorMissingException(msg);
        }
        // Reached only when the event source is empty; the method throws even if a VM anchor was
        // set above.
        throw new AnchorMissingException("EventSource is either null or empty.");
    }
}
