package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTSystemEvent;
import com.pelvanix.dp.nsxt.NSXTSystemEvents;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.EventPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.store.vmware.nsxt.BaseNsxtStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores NSX-T system events and alarms as problem events and opens them through the EventManager.
 * Outgoing messages are appended to the caller's sdms list, not returned.
 */
public class NSXTSystemEventsStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
	
	/**
	 * Maps vendor severity to display severity. Keys match exactly, so case matters, and unknown
	 * values become "Info" in mapEventSeverity.
	 */
	private static final Map<String, String> mapSeverity = new HashMap<>();
	private static final String NSXT_EVENT_NAMESPACE = NSXTSystemEventsStoreProgram.class.getSimpleName();
	private	EventManager eventManager ;	
	private static final Map<String, ObjectType> sourceToObjectTypeMap = new HashMap<>();
	/**
	 * Source names here are tried against every listed type, so one id can yield several sources.
	 * A name also present in sourceToObjectTypeMap never reaches this map.
	 */
	private static final Map<String, List<ObjectType>> sourceToMultipleObjectTypesMap = new HashMap<>();
	private static final String CRITICAL = "CRITICAL";
	private static final String ERROR = "ERROR";
	private static final String WARNING = "WARNING";
	private static final String MEDIUM = "MEDIUM";
	private static final String INFO = "INFO";
	/**
	 * Set on each transform call and read by raiseEvent, so it must be assigned before any event
	 * is raised.
	 */
	private int customerId;

	
	static {
		mapSeverity.put("1", "Info");
		mapSeverity.put("2", "Warning");
		mapSeverity.put("3", "Critical");
		mapSeverity.put("MAJOR", "Warning");
		mapSeverity.put("MINOR", "Info");
		
		sourceToObjectTypeMap.put("nsx-manager", ObjectType.NSXT_MP_NODE);
		sourceToObjectTypeMap.put("nsx-edge", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("nsx-controller", ObjectType.NSXT_CONTROLLER);
		
		mapSeverity.put(CRITICAL, "Critical");
		// ERROR is shown as "Warning", not "Critical".
		mapSeverity.put(ERROR, "Warning");
		mapSeverity.put(WARNING, "Warning");
		mapSeverity.put(MEDIUM, "Warning");
		mapSeverity.put(INFO, "Info");
		
		sourceToObjectTypeMap.put("TlsCertificate", ObjectType.NSXT_MP_NODE);
		sourceToObjectTypeMap.put("TransportNode", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("Segment", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("PolicyDnsForwarder", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("ComputeManager", ObjectType.NSXT_MP_NODE);
		sourceToObjectTypeMap.put("ServiceInstance", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("Tier0", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("Tier1", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("PaceApplianceSharedInfo", ObjectType.NSXT_MP_NODE);
		sourceToObjectTypeMap.put("LoadBalancer", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("BgpNeighborConfig", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("StaticRouteBfdPeer", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("StaticRoutes", ObjectType.NSXT_TRANSPORT_NODE);
		sourceToObjectTypeMap.put("IPSecVpnSession", ObjectType.NSXT_TRANSPORT_NODE);
		
		sourceToMultipleObjectTypesMap.put("Node", Lists.newArrayList(ObjectType.NSXT_MP_NODE, ObjectType.NSXT_TRANSPORT_NODE));
		sourceToMultipleObjectTypesMap.put("ClusterNodeConfig", Lists.newArrayList(ObjectType.NSXT_MP_NODE, ObjectType.NSXT_TRANSPORT_NODE));
	}

	@Override
	protected boolean doStart() {
		// eventManager is built only after the base start succeeds; if that fails it stays unset.
		boolean ret = super.doStart();
		if (!ret){ 
			return false;
		}
		
		eventManager = new EventManager(configStore);
		return true;
	}
	
	/**
	 * Process NSX-T system events and save it with the correct mapping. 
	 * Handle events even from earlier versions of SDM - v1 and before.
	 * Update events that are still open & handle opening and closing events as well
	 */
	@Override
	protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		// Always returns an empty list; messages for opened events go into sdms. Any exception,
		// including bad Base64 or protobuf data, is logged and swallowed here.
		this.customerId = customerId;
		NSXTEntity nsxtEntity = newObj.getVendorObject();
		String version = nsxtEntity.getSDMVersion();
		Reference nsxtManagerRef = getManagerRef(newObj, customerId);
		String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
		
		try{
			logger.info("Version:" + version);
			// Only the exact string "v2" takes this path; null or any other version is parsed as a
			// batch.
			if("v2".equals(version)){
				//A v2 SDM carries a single event
				NSXTSystemEvent nsxtSystemEvent = NSXTSystemEvent.parseFrom(
						Base64.getDecoder().decode(nsxtEntity.getEntityData()));

				sdms.addAll(raiseEvent(nsxtManagerRef, managerId, nsxtSystemEvent.getEventType(), nsxtSystemEvent, version));
			}else{
				//Supports v1 and before
				NSXTSystemEvents nsxtSystemEvents = NSXTSystemEvents.parseFrom(
						Base64.getDecoder().decode(nsxtEntity.getEntityData()));
				
				if(nsxtSystemEvents == null || NullOrEmpty.isTrue(nsxtSystemEvents.getEventsList())){
					logger.info("No event to process for customer {}", customerId);
					return Collections.emptyList();
				}
				logger.info("processing {} events of type {}", nsxtSystemEvents.getEventsList().size(), nsxtSystemEvents.getEventType());
				// Every batch event is tagged "v1" whatever the SDM said. An exception on one
				// event is logged and the later events in the batch are still raised.
				for(NSXTSystemEvent vendorObj: nsxtSystemEvents.getEventsList() ){
					try{
						sdms.addAll(raiseEvent(nsxtManagerRef, managerId, nsxtSystemEvents.getEventType(), vendorObj, "v1"));
					}catch(Exception e){
						logger.error("Error in processing NSX-T system event {}", vendorObj.getVendorId(), e);
					}
				}
			}
		}catch(Exception e){
			logger.error("Error in processing NSX-T system events or alarms", e);
		}

		return Collections.emptyList();
	}

	private ImmutableList<SelfDescribingMessageDO> raiseEvent(Reference nsxtManagerRef, String managerId,
			String eventType, NSXTSystemEvent vendorObj, String sdmVersion) throws Exception {
		com.pelvanix.model.core.events.nsxt.NSXTSystemEvent event;
		boolean eventExists = true;
		
		// The guid comes from the vendor id and manager, so the same vendor event from the same
		// manager always maps to the same model key.
		String  guid = NSXTGuidCreator.createGuid(ObjectType.NSXTSystemEvent, vendorObj.getId(), managerId);
		ModelKey eventMk = sessionUtils.getModelKey(customerId, guid, ObjectType.NSXTSystemEvent);
		// A missing key means the event is seen for the first time; eventExists then drives the
		// RESOLVED handling below.
		if (eventMk == null)
		{
			eventMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.NSXTSystemEvent);
			eventExists = false;
		}
		event = (com.pelvanix.model.core.events.nsxt.NSXTSystemEvent) session.get(
				eventMk,
				BaseCoreEntity.PropertyName._canonical.name()).get();
		
		// map keeps the stored event only for v2 input; otherwise it builds a fresh one.
		event = map(vendorObj, managerId, eventType, nsxtManagerRef, sdmVersion, event);
		ImmutableList.Builder<SelfDescribingMessageDO> sdms = ImmutableList.builder();
		
		// Event status is copied from the vendor only for v2 input. A RESOLVED event adds no
		// messages to the returned list.
		if("RESOLVED".equals(event.getEventStatus())){
			if (!eventExists){
				// Open and close the event immediately
				// If event from a codeflow and moved from OPEN to RESOLVED state before this SDM is received we just set it to RESOLVED state directly
				event.setRealTimeEvent(false);
				eventManager.openEvent(customerId, event, SelfDescribingMessageDO.Priority.NORMAL);
				// Adding 1 ms keeps the close strictly after the open at currentTime.
				ModelKey.WithTime mkAtCloseTS = new ModelKey.WithTime(event.getModelKey(),currentTime + 1); // close just after the open time
				eventManager.closeEvent(mkAtCloseTS);
				logger.info("Opened and closed event- {} for managerId- {} and modelkey - {}", event.getObjectGuid(), managerId, event.getModelKey().getKey());
			}else{
				// An already known event that is now RESOLVED is not closed here, only logged.
				logger.info("Need to close event using inventory- {} for managerId- {} and modelkey - {}", event.getObjectGuid(), managerId, eventMk.getKey());
			}
		}else{
			// Open & update the event with the guid for a certain Management Appliance
			boolean eventOpened = eventManager.openEvent(customerId,event, sdmPriority);
			// Messages are generated only when openEvent returns true.
			if (eventOpened)
			{
				sdms.addAll(generateEventSDMS(event, EventPayload.TriggerType.OPEN, currentTime));
			}
			
			logger.info("Opening event- {} for managerId- {} and modelkey - {}", event.getObjectGuid(), managerId, event.getModelKey().getKey());
		}
		
		return sdms.build();
		
	}

	/**
	 * Fills the event from the vendor object. Anchor and source are the first resolved inventory
	 * entity, else the NSX-T manager.
	 */
	private com.pelvanix.model.core.events.nsxt.NSXTSystemEvent map(NSXTSystemEvent vendorObj, String managerId, String eventType, Reference nsxtManagerRef, String sdmVersion, com.pelvanix.model.core.events.nsxt.NSXTSystemEvent event) throws Exception {
		String guid = NSXTGuidCreator.createGuid(ObjectType.NSXTSystemEvent, vendorObj.getId(), managerId );
		if(event != null && "v2".equals(sdmVersion)){
			logger.info("Updating existing event with modelkey - {}", event.getModelKey().getKey());
		}else{
			event = new com.pelvanix.model.core.events.nsxt.NSXTSystemEvent();
			// Set only on a fresh event, so an updated v2 event keeps its first timestamp.
			event.setTimestampInMs(currentTime);
		}
		
		event.setEventType(ObjectType.PROBLEM);
		event.setObjectGuid(guid);
		event.setVendorId(vendorObj.getVendorId());
		event.setVendorEventType(eventType);
		event.setManager(nsxtManagerRef);
		event.setNsxtManager(nsxtManagerRef);
		event.addRelatedEntity(nsxtManagerRef);
		// Real-time only when the SDM priority is HIGH.
		event.setRealTimeEvent(sdmPriority == SelfDescribingMessageDO.Priority.HIGH);
		
		if("v2".equals(sdmVersion)){
			// Long.parseLong throws NumberFormatException on empty or non-numeric text; it
			// propagates to transform and the event is dropped.
			event.setCreateTime(Long.parseLong(vendorObj.getCreateTime()));
			event.setLastModifiedTime(Long.parseLong(vendorObj.getLastModifiedTime()));
			event.setEventStatus(vendorObj.getEventStatus());
		}
		
		NSXTHelper nsxtHelper = new NSXTHelper();
		String sourceComp = vendorObj.getSourceComp();
		List<String> sourceCompId = getSourceId(vendorObj);
		
		if (NullOrEmpty.isFalse(sourceComp) && NullOrEmpty.isFalse(sourceCompId))
		{
			List<IEntity> associatedEntities = getSourceEntity(sourceComp, sourceCompId, managerId, nsxtManagerRef, nsxtHelper);
			
			if(NullOrEmpty.isFalse(associatedEntities)){
				// The first entity found becomes the anchor; order follows the source ids, then
				// the listed object types.
				IEntity anchorEntity = associatedEntities.get(0);
				Reference sourceRef = Reference.createCanonicalRef(anchorEntity);
				addEdgeClusterAsRelatedEntityIfRequired(event, anchorEntity);
				event.addAnchorEntity(sourceRef);
				event.setSourceComp(sourceRef);
				//For events raised in v1& before there is only one source entity and not sourceCompId list but for v2 there could be multiple sources for event so add all possible entries as related
				for(IEntity associatedEntity : associatedEntities){
					event.addRelatedEntity(Reference.createCanonicalRef(associatedEntity));
					addEdgeClusterAsRelatedEntityIfRequired(event, associatedEntity);
				}
			}else{
				//Try to link to Manager when source is unavailable
				event.addAnchorEntity(nsxtManagerRef);
				//Set Source also to NMP so any event filtering in topology by source is not affected
				event.setSourceComp(nsxtManagerRef);
			}
			
		}else{
			//Try to link to Manager when available related entities are unavailable
			event.addAnchorEntity(nsxtManagerRef);
			//Set Source also to NMP so any event filtering in topology by source is not affected
			event.setSourceComp(nsxtManagerRef);
		}
		
		event.setMessage(vendorObj.getMessage());
		event.setDescription(vendorObj.getDescription());
		// The single vendor recommendation becomes a one-element set.
		event.setRecommendations(Sets.newConcurrentHashSet(Lists.newArrayList(vendorObj.getRecommendation())));
		event.setEventSeverity(mapEventSeverity(vendorObj.getSeverity()));
		
		return event;

	}
	
	/**
	 * Adds the edge cluster of a transport node as related; any other entity type adds nothing.
	 */
	private void addEdgeClusterAsRelatedEntityIfRequired(
			com.pelvanix.model.core.events.nsxt.NSXTSystemEvent event, IEntity anchorEntity) {
		// 843 is the transport node object type
		if (anchorEntity.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE) {
			// The cast relies on every object type 843 entity being an NSXTTransportNode.
			Reference edgeClusterRef = ((NSXTTransportNode) anchorEntity).getEdgeCluster();
			if (edgeClusterRef != null) {
				event.addRelatedEntity(edgeClusterRef);
			}
		}
	}

	private List<String> getSourceId(NSXTSystemEvent vendorObj){
		// A single source id takes precedence over the alarm source list.
		if(NullOrEmpty.isFalse(vendorObj.getSourceCompId())){
			return Lists.newArrayList(vendorObj.getSourceCompId());
		}
		if(NullOrEmpty.isFalse(vendorObj.getAlarmSourceList())){
			return vendorObj.getAlarmSourceList();
		}
		
		logger.error("Source Component id is not set for event / alarm {}", vendorObj.getVendorId());
		// no source object imply that this object can be matched to nsx-t manager
		return new ArrayList<>();
	}

	/**
	 * Resolves the inventory entities for the given source component ids.
	 * A source component may map to more than one object type, so an event can get more than one source.
	 * 
	 * @param sourceComp 
	 * @param sourceCompIds 
	 * @param nsxtManagerId 
	 * @param nsxtManagerRef 
	 * @param nsxtHelper 
	 * @return the entities found, empty if none
	 * @throws Exception 
	 */ 
	private List<IEntity> getSourceEntity(String sourceComp, List<String> sourceCompIds, String nsxtManagerId,
			Reference nsxtManagerRef, NSXTHelper nsxtHelper) throws Exception {
		List<IEntity> associatedEntities = new ArrayList<>();
		
		for(String sourceCompId : sourceCompIds){
			// Ids that resolve to nothing are skipped, so the result can be shorter than the id
			// list or empty.
			if(sourceToObjectTypeMap.containsKey(sourceComp)){
				ObjectType sourceOT = sourceToObjectTypeMap.get(sourceComp);
				IEntity srcEntity = getEntity(sourceOT, sourceCompId, nsxtManagerId, nsxtManagerRef, nsxtHelper);
				if(srcEntity != null){
					associatedEntities.add(srcEntity);
				}
			}else if(sourceToMultipleObjectTypesMap.containsKey(sourceComp)){
				for(ObjectType sourceOT: sourceToMultipleObjectTypesMap.get(sourceComp)){
					IEntity srcEntity = getEntity(sourceOT, sourceCompId, nsxtManagerId, nsxtManagerRef, nsxtHelper);
					if(srcEntity != null){
						associatedEntities.add(srcEntity);
					}
				}
			}else{
				logger.info("Unknown source entity: type {}, id {}", sourceComp, sourceCompId );
			}
		}
		return associatedEntities;
	}

	private IEntity getEntity(ObjectType sourceOT, String sourceCompId, String nsxtManagerId, Reference nsxtManagerRef,
			NSXTHelper nsxtHelper) throws Exception {
		String sourceGuid = "";
		
		// For object type 863 on a manager before Flash, the NSX-T manager object is returned
		// instead of looking up the source.
		if(ObjectType.NSXT_MP_NODE_VALUE == sourceOT.getNumber() && !nsxtHelper.isNSXTFlashOnwards(session, nsxtManagerRef.getModelKey())){
			//before Flash, management appliance sources resolve to the NSX-T manager itself
			return  sessionUtils.getOrCreateObject(nsxtManagerRef.getModelKey().getCustomerId(),
					nsxtManagerRef.getObjectGuid(), 
					ObjectType.NSXT_MANAGER, 
					BaseCoreEntity.PropertyName._canonical.name());
		}else{
			sourceGuid = NSXTGuidCreator.createGuid(sourceOT, sourceCompId, nsxtManagerId);
		}
		
		// A missing entity comes back as null here and is only logged.
		IEntity entity = (IEntity) sessionUtils.get(nsxtManagerRef.getModelKey().getCustomerId(),
				sourceGuid,
				sourceOT, 
				BaseCoreEntity.PropertyName._canonical.name()).get();
			
		if(entity != null ){
			return entity;
		}else{
			logger.info("Source entity does not exists: guid {}, ot {}", sourceGuid, sourceOT );
		}
		return null;
	}

	private String mapEventSeverity(String severity) {
		// Null or unknown severities fall back to "Info".
		return mapSeverity.getOrDefault(severity, "Info");
	}

}
