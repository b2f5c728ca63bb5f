package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Cluster;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.GenericNSXSystemEvent;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles generic NSX system events. The affected entity (VM, host, cluster, edge or controller)
 * is resolved from the event's MOR; if it cannot be found, the NSX manager is used as anchor.
 */
public class GenericNSXSystemEventMapper extends BaseSystemEventMapper<GenericNSXSystemEvent>
{
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	private static final int LB_POOL_OR_SERVER_DOWN_EVENT_CODE_OPEN = 30302;
	private static final int LB_POOL_OR_SERVER_DOWN_EVENT_CODE_CLOSED = 30301;

	/**
	 * Keyed by the MOR prefix before the first '-'. An unlisted prefix yields null, and the event
	 * then stays anchored on the NSX manager.
	 */
	private static Map<String, ObjectType> morObjectTypeMap = new HashMap<>();
	static {
		//TODO:: Check if these all are available in event.
		morObjectTypeMap.put("vm", ObjectType.VM);
		morObjectTypeMap.put("host", ObjectType.HOST);
		morObjectTypeMap.put("domain", ObjectType.CLUSTER);
		morObjectTypeMap.put("datacenter", ObjectType.VC_DATACENTER);
		morObjectTypeMap.put("datastore", ObjectType.DATASTORE);
		morObjectTypeMap.put("edge", ObjectType.EDGE_DEVICE);
		morObjectTypeMap.put("controller", ObjectType.NSX_CONTROLLER);
	}
	
    public GenericNSXSystemEventMapper(ConfigStore configStore)
    {
        super(configStore);
    }

    @Override
    protected GenericNSXSystemEvent createEvent(ObjectType objectType)
    {
        return new GenericNSXSystemEvent(objectType);
    }

    @Override
    protected void updateEvent(GenericNSXSystemEvent event, SystemEvent systemEvent, int customerId,
    		                   String vcManagerId)
    {
        String mor = systemEvent.getObjectId();
        // For load balancer pool/server down events (open and closed) the object id is not populated,
        // so the MOR is taken from the event source instead.
        if (systemEvent.getEventCode() == LB_POOL_OR_SERVER_DOWN_EVENT_CODE_OPEN
        		|| systemEvent.getEventCode() == LB_POOL_OR_SERVER_DOWN_EVENT_CODE_CLOSED) {
        	mor = systemEvent.getEventSource();
        }
        
        // The NSX manager is the fallback anchor. It is replaced only when the entity named by the
        // MOR is found in the store.
        Reference anchorEntityRef = event.getManager();
		// Stays NSX_MANAGER unless the entity lookup succeeds, so the entity type always matches
		// the anchor.
		event.setEventEntityType(ObjectType.NSX_MANAGER.name());
        if (NullOrEmpty.isFalse(mor)) {
			try {
				// Get the object type from the MOR.
				ObjectType objectType = findObjectType(mor);

				// Get the stable GUID from the MOR and NSX(Edge)/(NSC (Controller))
				String guid = null;
				// Edge GUIDs are scoped by the NSX manager name and controllers by a bracketed
				// cluster name; for a manager named "nsx1" that is "[nsx1]-[Controllers-Cluster]".
				// All other types use the VC manager id.
				if (objectType != null && objectType == ObjectType.EDGE_DEVICE) {
					guid = VMwareModelUtils.getObjectGuid(mor, event.getManager().getName());
				} else if (objectType != null && objectType == ObjectType.NSX_CONTROLLER) {
					guid = VMwareModelUtils.getNSXControllerGuid(mor,
							"[" + event.getManager().getName() + "]-[Controllers-Cluster]");
				} else {
					guid = VMwareModelUtils.getObjectGuid(mor, vcManagerId);
				}

				// Retrieve id using GUID, if id is there that means corresponding anchor entity is present on CS.
				ListenableFuture<Long> future = configStore.getObjectId(customerId, guid);

				// A null id becomes 0, which skips the lookup below.
				long objectId = future.get() == null ? 0 : future.get();
				logger.info("Looking for GUID {}, ObjectId {}, ObjectType {}", guid, objectId, objectType);
				// Both a known type and a stored object are needed before the anchor can move off
				// the manager.
				if (objectType != null && objectId > 0) {
					ModelKey mk = ModelKey.create(customerId, objectType.getNumber(), objectId);
					//Depending on what type of object it is, the object used to retrieve from CS varies.
					Class entityClazz = null;
					// Datacenter and datastore have no specific class and are read as plain
					// IEntity.
					switch (objectType) {
					case HOST:
						entityClazz = HostData.class;
						break;
					case VM:
						entityClazz = VirtualMachineData.class;
						break;
					case CLUSTER:
						entityClazz = Cluster.class;
						break;
					case EDGE_DEVICE:
						entityClazz = EdgeDevice.class;
						break;
					case NSX_CONTROLLER:
						entityClazz = NSXController.class;
						break;
					default:
						entityClazz = IEntity.class;
						break;
					}

					// Retrieve the object from CS
					Optional<IEntity> op = ConfigStoreUtils.retrieveCanonicalObject(configStore, mk,
							entityClazz, event.getTimestampInMs());
					if (op.isPresent()) {
						logger.info("Found entity for GUID {}", guid);
						
						IEntity entity = op.get();
						anchorEntityRef = Reference.createCanonicalRef(entity);
						event.setEventEntityType(objectType.name());

						// Every found type becomes the anchor. Host, VM and cluster also add
						// themselves and their parent as related entities, edges add their routing
						// context, and the remaining types add nothing.
						switch (objectType) {
						case HOST:
							HostData hostData = (HostData) entity;
							event.addRelatedEntity(anchorEntityRef);
							event.addRelatedEntity(hostData.getCluster());
							break;
						case VM:
							VirtualMachineData vmData = (VirtualMachineData) entity;
							event.addRelatedEntity(anchorEntityRef);
							event.addRelatedEntity(vmData.getHost());
							break;
						case CLUSTER:
							event.addRelatedEntity(anchorEntityRef);
							break;
						case EDGE_DEVICE:
							raiseEventForEdge(event, entity);
							break;
						default:
								break;
						}
					} else {
						logger.info("Entity not found for GUID {}", guid);
					}
				}
			} catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, RuntimeException.class);
				throw new RuntimeException(e);
			}
		}
		// Runs on every path, so the event always has an anchor: the resolved entity or the NSX
		// manager.
		event.setEventEntity(anchorEntityRef);
		event.addAnchorEntity(anchorEntityRef);
    }

    // For EDGE Device along the anchorEntity(Edge) the related entities are
    // the router Device it is related to and also the routers that the Edge connects to. 
	private void raiseEventForEdge(GenericNSXSystemEvent event, IEntity entity) throws Exception {
		EdgeDevice edge = (EdgeDevice) entity;
		Reference routerDevice = edge.getRouterDevice();
		event.addRelatedEntity(routerDevice);
		event.addRelatedEntities(edge.getServers());
		
		Optional<RouterDevice> op = ConfigStoreUtils.retrieveCanonicalObject(configStore, routerDevice.getModelKey(),
				RouterDevice.class, event.getTimestampInMs());
		if (op.isPresent()) {
			logger.info("Router Device found for GUID {}", routerDevice.getObjectGuid());
			RouterDevice routerData = op.get();
			if (NullOrEmpty.isFalse(routerData.getLogicalRouters())) {
				event.addRelatedEntities(routerData.getLogicalRouters());
			}
		}
	}
    
    // MOR is of form <objectType>-<number>. We need to find objectType from the MOR.
    private ObjectType findObjectType(String mor) {
    	// "vm-101" gives "vm". A MOR without '-' is looked up whole.
    	return morObjectTypeMap.get(mor.split("-")[0]);
    }
}
