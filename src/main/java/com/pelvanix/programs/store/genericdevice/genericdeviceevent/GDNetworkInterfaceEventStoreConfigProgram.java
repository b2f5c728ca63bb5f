/*
 * Processes a self-describing message whose payloads are network interface events. Each payload is
 * parsed, a port guid is derived from its manager id and fqdn, and the payload's open flag decides
 * whether operational-down events are opened (link down) or closed (link up) on the matching
 * switch port and router interface. The customer id, timestamp, session and session utils are set
 * at the start of execute and read by every helper, so the helpers only work during an execute
 * call. doStart must succeed first, because it creates the event manager and close strategy that
 * every open and close uses. An open and its later close meet on the same bookmark key, built from
 * the anchor's model key and the event object type.
 */
package com.pelvanix.programs.store.genericdevice.genericdeviceevent;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.PortOperationalDownEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericdeviceevent.CommonProps;
import com.pelvanix.model.genericdeviceevent.NetworkInterfaceEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This program consumes the protobuf {@code NetworkInterfaceEvent} payloads. It
 * handles the link up and link down events and opens or closes the Switch Port and Router
 * interface operational down events.
 *
 */
public class GDNetworkInterfaceEventStoreConfigProgram extends BaseSDMProcessor {
  
  /**
   * Timestamp of the SDM being processed.
   */
  protected long currentTime;
  
  /**
   * Event manager to open and close events.
   */
  private EventManager eventManager;
  /**
   * Replaced on every execute call, so helpers always see the session of the SDM currently being
   * processed.
   */
  private ISession session;
  private SessionUtils sessionUtils;
  private EventManager.CloseStrategy closeStrategy;
  /**
   * Customer id of the current SDM, passed to every entity lookup and every event open or close.
   */
  private int cid;
  /**
   * Single namespace returned by getNamespace, used for both opening and closing, so opens and
   * closes always address the same bookmark space.
   */
  private final String NAMESPACE = "default";

  
  /**
   * Prefix for VLAN interfaces.
   */
  public static final String VLANPREFIX = "Vlan";
  
  /**
   * Creates the event manager and close strategy only after the base start succeeds; if the base
   * start fails, neither is created.
   */
  @Override
  public boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    eventManager = new EventManager(configStore);
    // Picks, from the open events at a bookmark, those to close at the given time.
    closeStrategy = new EventManager.CloseStrategy() {

      @Override
      public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
        List<EventKeyV2> ret = Lists.newArrayList();
        for (EventKeyV2 e : openEvents) {
          logger.info("Event is :" + e);
          // Strictly earlier only: an event opened at 1000 stays open when closed with time 1000,
          // and is closed when the close time is 1001.
          if (e.getTimestamp() < currentTime) {
            logger.info("Event to close is :" + e);
            ret.add(e);
          }
        }
        return ret;
      }
    };
    return true;

  }

  /**
   * Handles all payloads of one SDM and never returns messages downstream.
   */
  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
         throws Exception {
    // The payload loop sits inside this try. An exception from one payload does not stop the
    // remaining payloads of the same SDM; the first such exception is thrown after the loop.
    Exception payloadError = null;
    try {

      logger.info("Received SDM type {}, Hash {}",
          inputSDM.getType(), inputSDM.getHashKey());

      // Set before the session is created because the session is built for this SDM's timestamp.
      cid = inputSDM.getCustomerId();
      currentTime = inputSDM.getTimestamp();
      session = SessionFactory.getInstance().getInitTimeSession(
          configStore,
          dataModel,
          currentTime,
          changeEventQueue);
      // All entity lookups in the helpers go through this wrapper around the per-SDM session.
      sessionUtils = new SessionUtils(session);
      /*
       * Read individual payload and convert it into the
       * NetworkInterfaceEvent object
       */
      for (ByteString payload : inputSDM.getPayloadsList()) {
        try {
        // A parse failure is caught by the inner catch, so the remaining payloads are still
        // processed.
        NetworkInterfaceEvent networkInterfaceEvent = NetworkInterfaceEvent.parseFrom(payload);
        logger.debug("networkInterfaceEvent {}",networkInterfaceEvent);
        String managerId = networkInterfaceEvent.getCprops().getManagerId();
        logger.debug("ManagerId {}",managerId);
        CommonProps cprops = networkInterfaceEvent.getCprops();
        logger.debug("cprops {}",cprops);
        /* create port guid based on the model data. the guid is based on the port based on the ciscoutils */
        String portGuid = CiscoUtils.getObjectGuid(managerId, cprops.getFqdn());
        logger.debug("portGuid {}",portGuid);
        // Open flag set means link down. The switch port call runs first, and if it throws, the
        // router interface call is skipped for this payload.
        if (networkInterfaceEvent.getOpenevent()) {
          openSwitchPortOperationDownEvent(networkInterfaceEvent, portGuid, cprops.getFqdn());
          openRouterInterfaceOperationDownEvent(networkInterfaceEvent, portGuid);
        } else {
          closeSwitchPortOperationDownEvent(networkInterfaceEvent, portGuid, cprops.getFqdn());
          closeRouterInterfaceOperationDownEvent(networkInterfaceEvent, portGuid);
        }
        } catch (Exception e) {
          logger.error("Error while GD network interface event payload {}", e);
          // Only the first payload exception is kept for rethrow; later ones are just logged.
          if (payloadError == null) {
            payloadError = e;
          }
        }
      }
    } catch (Exception e) {
      // Errors are only logged; no data is returned
      logger.error("Error while GD network interface event {}", e);
    }
    // Rethrown after every payload has been tried. Errors caught by the outer catch, such as a
    // failure while creating the session, never set this and are only logged.
    if (payloadError != null) {
      throw payloadError;
    }
    return Optional.absent();
  }

  /**
   * Close the RouterInterfaceOperationDown events when the corresponding link up events were 
   * received.
   */
  private void closeRouterInterfaceOperationDownEvent(NetworkInterfaceEvent networkInterfaceEvent, 
      String portGuid) throws Exception {
    // Looks up the router interface by guid, reading its canonical property.
    RouterInterface routerInterface =
        (RouterInterface) sessionUtils.get(cid,
            portGuid,
            ObjectType.ROUTER_INTERFACE,
            BaseCoreEntity.PropertyName._canonical.name()).get();
    if(routerInterface != null){
      // Same key the open path builds, e.g. model key "K" with event type number 7 gives "K_7", so
      // the close finds the event that was opened.
      String rootEvtBookmarkKey = makeBookmarkKey(
          routerInterface.getModelKey(),
          ObjectType.RouterInterfaceOperationalDownEvent.getNumber());
      logger.info("Closing RouterInterfaceOperationalDownEvent with eventManager for anchor {} with modelkey {}",
          routerInterface.getName(),
          routerInterface.getModelKey().getKey());
      // Closes with the device timestamp from the payload; with the close strategy, only events at
      // this bookmark opened strictly before that device time are closed.
      eventManager.closeEvents(cid, 
          getNamespace(), 
          rootEvtBookmarkKey, 
          networkInterfaceEvent.getDeviceTimeStamp(),
          closeStrategy, 
          true);
    } 
    
  }

  /**
   * Close the PortInterfaceOperationDown events when the corresponding link up events were 
   * received.
   */
  
  private void closeSwitchPortOperationDownEvent(NetworkInterfaceEvent networkInterfaceEvent, 
      String portGuid, String portId) throws Exception {
    // A port-channel port is looked up as a bundled switch port, otherwise as a plain switch port;
    // the open path makes the same choice, so both resolve the same entity type.
    boolean isPortChannel = CiscoUtils.isCiscoPortChannelPort(portId);

    SwitchPort switchPort =
        (SwitchPort) sessionUtils.get(cid,
            portGuid,
            isPortChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT,
                BaseCoreEntity.PropertyName._canonical.name()).get();
    logger.info("switchPort {}",switchPort);
    if(switchPort != null){
      String rootEvtBookmarkKey = makeBookmarkKey(
          switchPort.getModelKey(),
          ObjectType.SwitchPortOperationalDownEvent.getNumber());
      logger.info("Closing SwitchPortOperationalDownEvent with eventManager for anchor {} with modelkey {}",
          switchPort.getName(),
          switchPort.getModelKey().getKey());
      eventManager.closeEvents(cid, 
          getNamespace(), 
          rootEvtBookmarkKey, 
          networkInterfaceEvent.getDeviceTimeStamp(),
          closeStrategy, 
          true);
    } else {
      logger.info("Switchport is null for  portGuid {}",
          portGuid);
    }
  }

  /**
   * Open the RouterInterfaceOperationDown events when the corresponding link down events were
   * received.
   */
  private void openRouterInterfaceOperationDownEvent(NetworkInterfaceEvent networkInterfaceEvent, 
      String portGuid) throws Exception {
    // A zero or negative device timestamp skips the open entirely; the close paths do not make
    // this check.
    if(networkInterfaceEvent.getDeviceTimeStamp() <= 0){
      logger.error("Skipping the event as the time stamp received is negative value {} for interface guid {}", networkInterfaceEvent.getDeviceTimeStamp(), portGuid);
      return;
    }
    RouterInterface routerInterface =
        (RouterInterface) sessionUtils.get(cid,
            portGuid,
            ObjectType.ROUTER_INTERFACE,
            BaseCoreEntity.PropertyName._canonical.name()).get();
    logger.debug("Router Interface is {}",routerInterface);
    if(routerInterface != null){
      Reference aspManager = routerInterface.getManager();
      Reference spRef = Reference.createCanonicalRefWithName(routerInterface);
      
      // The literal "sourceId" ends up as the event's source id, since
      // createPortOperationalDownEvent sets it after updateBaseEventFields.
      PortOperationalDownEvent rootEvt = createPortOperationalDownEvent(
          routerInterface.getModelKey(),
          routerInterface.getName(), 
          aspManager,
          networkInterfaceEvent.getDeviceTimeStamp(),
          "sourceId",
          ObjectType.RouterInterfaceOperationalDownEvent,
          networkInterfaceEvent.getEventDescription());
      // The router device and router are added to the related set, which already holds the
      // interface reference.
      rootEvt.addRelatedEntity(routerInterface.getRouterDevice());
      rootEvt.addRelatedEntity(routerInterface.getRouter());
      rootEvt.setDevice(routerInterface.getRouterDevice());
      rootEvt.setMessageDescription(networkInterfaceEvent.getEventDescription());
      rootEvt.setOpendeviceTimeStamp(networkInterfaceEvent.getDeviceTimeStamp());
      // Added after creation, so the single-anchor check in updateBaseEventFields does not apply
      // to this reference.
      rootEvt.addAnchorEntity(spRef);
      String rootEvtBookmarkKey = makeBookmarkKey(
          routerInterface.getModelKey(),
          ObjectType.RouterInterfaceOperationalDownEvent.getNumber());
      logger.info("Opening RouterInterfaceOperationalDownEvent with eventManager for anchor {} with modelkey {}",
          routerInterface.getName(),
          routerInterface.getModelKey().getKey());
      // A false result means no new event was opened at this bookmark; it is only logged, not
      // treated as an error.
      boolean eventOpened = eventManager.openEvent(
          cid, 
          getNamespace(), 
          rootEvtBookmarkKey, 
          rootEvt, 
          true);
      if (!eventOpened) {
        logger.info(
            "Event manager did not open new RouterInterfaceOperationalDownEvent event for {} with modelKey {}",
            routerInterface.getName(),
            routerInterface.getModelKey().getKey());
      }
    } else {
      logger.error("Router Interface is null for  portGuid {}",portGuid);
    }
  
  }

  /**
   * Open the PortInterfaceOperationDown events when the corresponding link down events were
   * received.
   */

  private void openSwitchPortOperationDownEvent(
      NetworkInterfaceEvent networkInterfaceEvent,
      String portGuid,
      String portId) throws Exception {
    if(networkInterfaceEvent.getDeviceTimeStamp() <= 0){
      logger.error("Skipping the event as the time stamp received is negative value {} for interface guid {}", networkInterfaceEvent.getDeviceTimeStamp(), portGuid);
      return;
    }
   // Same port-channel choice as in the close path, so open and close resolve the same entity
   // type.
   boolean isPortChannel = CiscoUtils.isCiscoPortChannelPort(portId);   
   SwitchPort switchPort =
       (SwitchPort) sessionUtils.get(cid,
       portGuid,
       isPortChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT,
           BaseCoreEntity.PropertyName._canonical.name()).get();
    logger.debug("switchPort {}",switchPort);
    if(switchPort != null){
      Reference aspManager = switchPort.getManager();
      Reference spRef = Reference.createCanonicalRefWithName(switchPort);

      PortOperationalDownEvent rootEvt =
          createPortOperationalDownEvent(
              switchPort.getModelKey(),
              switchPort.getName(),
              aspManager,
              networkInterfaceEvent.getDeviceTimeStamp(),
              "sourceId",
              ObjectType.SwitchPortOperationalDownEvent,
              networkInterfaceEvent.getEventDescription());
      rootEvt.addRelatedEntity(switchPort.getDevice());
      rootEvt.setDevice(switchPort.getDevice());
      rootEvt.setMessageDescription(networkInterfaceEvent.getEventDescription());
      rootEvt.addAnchorEntity(spRef);
      rootEvt.setOpendeviceTimeStamp(networkInterfaceEvent.getDeviceTimeStamp());
          
      // Failures while collecting VLAN routers are logged and do not stop the switch port event
      // from being opened.
      try {
        Set<Vlan> vlans = switchPort.getVlans();
        if (vlans != null) {
          for (Vlan vlan : vlans) {
            // Inclusive range: a VLAN with start 10 and end 12 checks Vlan10, Vlan11 and Vlan12.
            for (int vlanNum = vlan.getStart(); vlanNum <= vlan.getEnd(); vlanNum++) {
              
              // Guid of the VLAN's router interface under the same manager, built from the manager
              // reference's object guid rather than the payload's manager id.
              String routerInterfaceGuid = CiscoUtils.getObjectGuid(switchPort
                  .getManager()
                  .getObjectGuid(), VLANPREFIX + vlanNum);
              IEntity rientity;
              // Per-number try, so one failed lookup skips only that VLAN number.
              try{
                if (null != routerInterfaceGuid) {
                  rientity = (IEntity) sessionUtils.get(cid,
                      routerInterfaceGuid,
                      ObjectType.ROUTER_INTERFACE,
                      BaseCoreEntity.PropertyName._canonical.name()).get();
                } else {
                  rientity = null;
                }
                // No router interface for this VLAN number: nothing is added.
                if (null == rientity) {
                  continue;
                } else {
                  RouterInterface routerInterface = (RouterInterface) rientity;
                  // Each routed VLAN adds its router and router device as related entities of the
                  // switch port event.
                  rootEvt.addRelatedEntity(routerInterface.getRouter());
                  rootEvt.addRelatedEntity(routerInterface.getRouterDevice());
                }
              } catch(Exception e) {
                logger.error("Failed to add the logical router to the switch port {} event with error {}",switchPort.getName(),e.getMessage());
                logger.debug("Exception is: {}",e);
              }
            }
          }
        }
      } catch (Exception e) {
        logger.error("Failed to add the RouterDevices to the switchport event. Error is {}", e.getMessage());
        logger.debug("Exception is: {}", e);
      }
      
      String rootEvtBookmarkKey = makeBookmarkKey(
          switchPort.getModelKey(),
          ObjectType.SwitchPortOperationalDownEvent.getNumber());
      logger.info("Opening SwitchPortOperationalDownEvent with eventManager for anchor {} with modelkey {}",
          switchPort.getName(),
          switchPort.getModelKey().getKey());
      boolean eventOpened = eventManager.openEvent(cid, 
          getNamespace(), 
          rootEvtBookmarkKey, 
          rootEvt, 
          true);
      if (!eventOpened) {
        logger.info(
            "Event manager did not open new SwitchPortOperationalDownEvent event for {} with modelKey {}",
            switchPort.getName(),
            switchPort.getModelKey().getKey());
      }
    } else {
      logger.error("Switchport is null for  portGuid {}",portGuid);
    }
  
   
  }

  protected String getNamespace() {
    return NAMESPACE;
  }
  /**
   * Bookmark key "<model key>_<event type number>", e.g. key "K" with type 7 gives "K_7". Open and
   * close both use it to address the same event.
   */
  protected String makeBookmarkKey(ModelKey entity, int evtObjectType) {
    return String.format("%s_%d", entity.getKey(), evtObjectType);
  }
  
  /**
   * Builds an event whose related and anchor sets each start with one reference to the port or
   * interface. The two sets are separate HashSets, so later additions to one do not change the
   * other.
   */
  private PortOperationalDownEvent createPortOperationalDownEvent(ModelKey modelKey,
      String anchorEntityName, Reference aspManager, long deviceTimeStamp, String sourceId,
      ObjectType eventObjectType,String eventCause) {

    PortOperationalDownEvent event = new PortOperationalDownEvent(eventObjectType);

    Reference objRef = new Reference(modelKey, anchorEntityName);

    updateBaseEventFields(
        event,
        Sets.newHashSet(objRef),
        Sets.newHashSet(objRef),
        eventCause,
        eventObjectType,
        deviceTimeStamp);
    event.setNetworkInterface(objRef);
    // Overrides the class-name source id that updateBaseEventFields set just before.
    event.setSourceId(sourceId);
    event.setManager(aspManager);
    return event;
  }

  private void closeEvent(int customerId, String objectGuid) throws Exception {
    logger.debug("Attempting to close event at bookmark {}", objectGuid);
  }

  /**
   * Requires exactly one anchor. The guid is "Event_<anchor key>_<event type name>", e.g. anchor
   * key "K" with SwitchPortOperationalDownEvent gives "Event_K_SwitchPortOperationalDownEvent", so
   * an anchor has one event guid per event type.
   */
  protected final void updateBaseEventFields(
      BaseEvent event,
      Set<Reference> relatedEntities,
      Set<Reference> anchorEntities,
      String msg,
      ObjectType eventObjectType,
      long ts) {
    // Guava throws IllegalArgumentException for any other count, since the guid is built from one
    // anchor's key.
    Preconditions.checkArgument(anchorEntities.size() == 1);
    String guid = String.format("Event_%s_%s",
        anchorEntities.iterator()
          .next()
          .getModelKey()
          .getKey(),
        eventObjectType.name());
    event.setObjectGuid(guid);
    event.setMessage(msg);
    event.setRelatedEntities(relatedEntities);
    event.setAnchorEntities(anchorEntities);
    event.setSourceId(this.getClass().getSimpleName());
    // The event timestamp is the value passed in, which here is the device timestamp from the
    // payload, not the SDM timestamp.
    event.setTimestampInMs(ts);
    // Every event built here is a PROBLEM, while the entity type and its only sub-type are the
    // specific operational-down type.
    event.setEventType(ObjectType.PROBLEM);
    event.setEntityType(eventObjectType);
    event.setObjectSubTypesEnum(new ObjectType[] {eventObjectType});
  }
}
