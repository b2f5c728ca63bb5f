/*
 * Turns network device event messages into problem events that an event manager opens or closes.
 * execute parses each payload as a NetworkDeviceEvent and derives a device guid from its manager
 * id. The open flag then sends the event to the open path or the close path. Both paths look up
 * the switch device through a per-message session, map the event type string to a finer object
 * type, and build the same bookmark key. The open path stores a new event under that key, and the
 * close path closes open events stored there. doStart must run before execute, because it creates
 * the event manager and close strategy; execute sets the customer id, time and session that the
 * helpers read.
 */
package com.pelvanix.programs.store.genericdevice.genericdeviceevent;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.UnderlayDeviceGenericEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericdeviceevent.CommonProps;
import com.pelvanix.model.genericdeviceevent.NetworkDeviceEvent;
import com.pelvanix.model.genericdeviceevent.PlatformType;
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

public class GDNetworkDeviceEventStoreConfigProgram extends BaseSDMProcessor {

	/**
	 * Set from each incoming message's timestamp and used to build that message's session.
	 */
	protected long currentTime;
	private EventManager eventManager;
	private ISession session;
	private SessionUtils sessionUtils;
	private EventManager.CloseStrategy closeStrategy;
	/**
	 * Customer id of the message being processed. Every device lookup and event manager call reads
	 * it, so the helpers depend on execute setting it first.
	 */
	private int cid;
	/**
	 * Returned by getNamespace and passed to both openEvent and closeEvents, so opens and closes
	 * share one namespace.
	 */
	private final String NAMESPACE = "default";

	/**
	 * Returns false without creating the event manager when the base start fails.
	 */
	public boolean doStart() {
		boolean retVal = super.doStart();

		if (!retVal)
			return false;

		eventManager = new EventManager(configStore);

		// Selects, from the open events handed in, those whose timestamp is strictly earlier than
		// the given time. For example, with open events at 100 and 200 and a time of 200, only the
		// one at 100 is returned for closing.
		closeStrategy = new EventManager.CloseStrategy() {

			public Collection<EventKeyV2> close(Collection<EventKeyV2> openEvents, long currentTime) {
				List<EventKeyV2> ret = Lists.newArrayList();

				for (EventKeyV2 e : openEvents) {
					logger.info("Event is :" + e);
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
	 * Always returns absent and emits no output messages. Its only visible effects are event opens
	 * and closes and any rethrown payload failure.
	 */
	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
			throws Exception {

		Exception failure = null;
		try {

			this.logger.info("Received SDM type {}, Hash {}", inputSDM.getType(), inputSDM.getHashKey());

			this.cid = inputSDM.getCustomerId();
			this.currentTime = inputSDM.getTimestamp();
			// A new session and SessionUtils are built for every message, bound to that message's
			// timestamp, and the open and close helpers use them for device lookups.
			session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime,
					changeEventQueue);
			sessionUtils = new SessionUtils(session);

			for (ByteString payload : inputSDM.getPayloadsList()) {
				try {
				final NetworkDeviceEvent networkDeviceEvent = NetworkDeviceEvent.parseFrom(payload);
				logger.debug("networkDeviceEvent {}", networkDeviceEvent);

				String managerId = networkDeviceEvent.getCprops().getManagerId();
				logger.debug("ManagerId {}", managerId);
				final CommonProps cprops = networkDeviceEvent.getCprops();
				logger.debug("cprops {}", cprops);
				// The fqdn serves as the event object id. It goes into both the bookmark key and
				// the event guid.
				final String eventObjectId = cprops.getFqdn();

				// The guid depends only on the manager id, which is passed for both arguments.
				final String deviceGuid = CiscoUtils.getObjectGuid(managerId, managerId);

				if (networkDeviceEvent.getOpenevent()) {
					openDeviceSystemLogEvent(networkDeviceEvent, deviceGuid, eventObjectId);
				} else {
					closeDeviceSystemLogEvent(networkDeviceEvent, deviceGuid, eventObjectId);
				}
				} catch (Exception e) {
					// A failing payload is logged and the loop goes on with the next payload. The
					// first such failure is rethrown once all payloads have been handled.
					logger.error("Error while GD network event {}", e);
					if (failure == null) {
						failure = e;
					}
				}
			}
		} catch (Exception e) {
			// A failure before the payload loop is logged and not rethrown.
			logger.error("Error while GD network event {}", e);
		}
		// Raised only after every payload has been tried, so one bad payload does not block the
		// rest.
		if (failure != null) {
			throw failure;
		}
		return Optional.absent();
	}

	/**
	 * Create an UnderlayDeviceGenericEvent
	 *
	 * @param modelKey           Cisco Device modelKey
	 * @param anchorEntityName   Anchor Entity name
	 * @param aspManager         Device Manager Reference
	 * @param deviceTimeStamp    Event Time Stamp
	 * @param sourceId           Event source id
	 * @param eventObjectType    Object Type of this event
	 */
	private UnderlayDeviceGenericEvent createUnderlyDeviceEvent(ModelKey modelKey, String anchorEntityName,
			Reference aspManager, long deviceTimeStamp, String sourceId,
			ObjectType eventObjectType, String eventCause, String eventObjectId)
			{

		// Passing a single-element anchor set satisfies the one-anchor check in
		// updateBaseEventFields. The source id is set after that call, so the sourceId argument
		// overrides the class name written there.
		final UnderlayDeviceGenericEvent event = new UnderlayDeviceGenericEvent(eventObjectType);
		final Reference objRef = new Reference(modelKey, anchorEntityName);
		updateBaseEventFields(event, Sets.newHashSet(objRef), Sets.newHashSet(objRef), eventCause, eventObjectType,
				deviceTimeStamp, eventObjectId);
		event.setSourceId(sourceId);
		event.setManager(aspManager);

		return event;
	}

	protected final void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities,
			String msg, ObjectType eventObjectType, long ts, String eventObjectId) {

		// Throws IllegalArgumentException unless exactly one anchor is given. With anchor key K1,
		// type UnderlayDeviceFanMalFunctionEvent and object id sw1, the guid becomes
		// Event_K1_UnderlayDeviceFanMalFunctionEvent_sw1.
		Preconditions.checkArgument(anchorEntities.size() == 1);
		// event key is built from the anchor entity key, the event object type and the event object id
		final String guid = String.format("Event_%s_%s_%s", anchorEntities.iterator().next().getModelKey().getKey(),
				eventObjectType.name(), eventObjectId);

		event.setObjectGuid(guid);
		event.setMessage(msg);
		event.setRelatedEntities(relatedEntities);
		event.setAnchorEntities(anchorEntities);
		event.setSourceId(getClass().getSimpleName());
		event.setTimestampInMs(ts);
		// The event type is fixed to PROBLEM, while the entity type and subtype carry the
		// fine-grained object type.
		event.setEventType(ObjectType.PROBLEM);
		event.setEntityType(eventObjectType);
		event.setObjectSubTypesEnum(eventObjectType);
	}

	/**
	 * Get fine grained Event type
	 */
	private ObjectType getEventObjectType(NetworkDeviceEvent networkDeviceEvent) {
		// Several raw event type strings can share one object type, for example three power
		// strings map to the PS malfunction type. Any unlisted string falls to the generic type.
		switch (networkDeviceEvent.getEventType()) {
			case "FEX_UP_DOWN":
				return ObjectType.UnderlayDeviceFexOfflineEvent;

			case "DEVICE_PS_UP_DOWN":
			case "DEVICE_PWRMGMT_POWER_LOSS":
			case "DEVICE_PWRMGMT_PSU_STATUS":
				return ObjectType.UnderlayDevicePsMalFunctionEvent;

			case "DEVICE_FAN_UP_DOWN":
			case "DEVICE_FAN_FAILED":
				return ObjectType.UnderlayDeviceFanMalFunctionEvent;

			case "LLDP_SERVER_ADDED_REMOVED":
				return ObjectType.UnderlayDeviceLldpNeighbourRemovedEvent;

			case "DEVICE_BFD_SESSION_UP_DOWN":
				return ObjectType.UnderlayDeviceBfdSessionRemovedEvent;

			case "DEVICE_TEMPSENSOR_OVERHEAT":
			case "DEVICE_PS_OVERHEAT":
			case "DEVICE_MODULE_MOD_TEMPMAJALRM_UP_DOWN":
			case "DEVICE_CARD_OVERHEAT":
			case "DEVICE_MODULE_TEMPMINALRM_UP_DOWN":
				return ObjectType.UnderlayDeviceTemperatureThresholdExceededEvent;

			case "FEX_PS_UP_DOWN":
				return ObjectType.UnderlayDeviceFexPsMalFunctionEvent;

			case "FEX_FAN_UP_DOWN":
				return ObjectType.UnderlayDeviceFexFanMalFunctionEvent;

			case "DEVICE_MODULE_UP_DOWN":
			case "DEVICE_CARD_SHUTDOWN":
				return ObjectType.UnderlayDeviceModuleMalFunctionEvent;

			default:
				return ObjectType.UnderlayDeviceGenericEvent;
		}
	}

	/**
	 * Open a DeviceGenericEvent
	 */
	private void openDeviceSystemLogEvent(NetworkDeviceEvent networkDeviceEvent, String deviceGuid, String eventObjectId)
			throws Exception {

		// Accept only positive timestamp values
		if (networkDeviceEvent.getDeviceTimeStamp() <= 0) {
			// A timestamp of zero is skipped as well, even though the message says negative. The
			// close path has no such check.
			logger.error("Skipping the event as the time stamp received is negative value {} for device guid {}",
					networkDeviceEvent.getDeviceTimeStamp(), deviceGuid);
			return;
		}

		CiscoL3SwitchDevice ciscoL3SwitchDevice = null;
		// The platform picks the lookup: CISCO loads an N5K device and ARISTA loads an L3 switch
		// device. Any other platform leaves the device null, so the event is only logged.
		if (networkDeviceEvent.getPlatformType() == PlatformType.CISCO){
			ciscoL3SwitchDevice = (CiscoN5KDevice) sessionUtils.get(cid, deviceGuid,
					ObjectType.CISCO_N5K_DEVICE,
					BaseCoreEntity.PropertyName._canonical.name()).get();
		}else if (networkDeviceEvent.getPlatformType() == PlatformType.ARISTA){
			ciscoL3SwitchDevice = (CiscoL3SwitchDevice) sessionUtils.get(cid, deviceGuid,
					ObjectType.CISCO_L3SWITCH_DEVICE,
					BaseCoreEntity.PropertyName._canonical.name()).get();
		}


		logger.debug("Opening event for SwitchDevice {}", ciscoL3SwitchDevice);

		if (ciscoL3SwitchDevice != null) {

			final Reference aspManager = ciscoL3SwitchDevice.getManager();

			final Reference switchRef = Reference.createCanonicalRefWithName(ciscoL3SwitchDevice);

			final ObjectType eventObjectType = getEventObjectType(networkDeviceEvent);

			// Built exactly as in the close path, so a close reaches this event only when the
			// device key, raw event type, fqdn and mapped type number all match.
			final String rootEvtBookmarkKey = makeBookmarkKey(ciscoL3SwitchDevice.getModelKey(),
					networkDeviceEvent,
					eventObjectId,
					eventObjectType.getNumber());

			final UnderlayDeviceGenericEvent rootEvt = createUnderlyDeviceEvent(ciscoL3SwitchDevice.getModelKey(),
					ciscoL3SwitchDevice.getName(),
					aspManager,
					networkDeviceEvent.getDeviceTimeStamp(),
					"sourceId",
					eventObjectType,
					networkDeviceEvent.getEventDescription(),
					eventObjectId);

			// Anchors are added after the one-anchor check has passed, so the stored event ends up
			// with the switch reference, the router device and the device switch as anchors.
			rootEvt.addRelatedEntity(ciscoL3SwitchDevice.getDeviceSwitch());
			rootEvt.addRelatedEntity(ciscoL3SwitchDevice.getRouterDevice());
			rootEvt.setDevice(ciscoL3SwitchDevice.getDeviceSwitch());
			rootEvt.setMessageDescription(networkDeviceEvent.getEventDescription());
			rootEvt.addAnchorEntity(switchRef);
			rootEvt.addAnchorEntity(ciscoL3SwitchDevice.getRouterDevice());
			rootEvt.addAnchorEntity(ciscoL3SwitchDevice.getDeviceSwitch());
			rootEvt.setOpendeviceTimeStamp(networkDeviceEvent.getDeviceTimeStamp());

			logger.debug("Bookmark Key  is {} ", rootEvtBookmarkKey);
			logger.info("Opening UnderlyDeviceGenericEvent with eventManager for anchor {} with modelkey {}",
					ciscoL3SwitchDevice.getName(), ciscoL3SwitchDevice.getModelKey().getKey());

			// A false result is only logged; this method does not retry and does not fail.
			boolean eventOpened = eventManager.openEvent(cid,
					getNamespace(),
					rootEvtBookmarkKey, rootEvt, true);

			if (!eventOpened) {
				logger.info("Event manager did not open new UnderlyDeviceGenericEvent event for {} with modelKey {}",
						ciscoL3SwitchDevice.getName(), ciscoL3SwitchDevice.getModelKey().getKey());
			}
		} else {
			logger.error("UnderlyDeviceGenericEvent is null for  managerid {}", deviceGuid);
		}
	}

	/**
	 * Close the open events stored under the event's bookmark key
	 */
	private void closeDeviceSystemLogEvent(NetworkDeviceEvent networkDeviceEvent, String deviceGuid, String eventObjectId)
			throws Exception {

		CiscoL3SwitchDevice ciscoL3SwitchDevice = null;
		if (networkDeviceEvent.getPlatformType() == PlatformType.CISCO){
			ciscoL3SwitchDevice = (CiscoN5KDevice) sessionUtils.get(cid, deviceGuid,
					ObjectType.CISCO_N5K_DEVICE,
					BaseCoreEntity.PropertyName._canonical.name()).get();
		}else if (networkDeviceEvent.getPlatformType() == PlatformType.ARISTA){
			ciscoL3SwitchDevice = (CiscoL3SwitchDevice) sessionUtils.get(cid, deviceGuid,
					ObjectType.CISCO_L3SWITCH_DEVICE,
					BaseCoreEntity.PropertyName._canonical.name()).get();
		}

		logger.debug("Closing event for CiscoN5KDevice {}", ciscoL3SwitchDevice);

		if (ciscoL3SwitchDevice != null) {

			final ObjectType eventObjectType = getEventObjectType(networkDeviceEvent);

			final String rootEvtBookmarkKey = makeBookmarkKey(ciscoL3SwitchDevice.getModelKey(),
					networkDeviceEvent,
					eventObjectId,
					eventObjectType.getNumber());

			logger.debug("Bookmark Key  is {} ", rootEvtBookmarkKey);
			logger.info("Closing UnderlyDeviceGenericEvent with eventManager for anchor {} with modelkey {}",
					ciscoL3SwitchDevice.getName(), ciscoL3SwitchDevice.getModelKey().getKey());

			// The device timestamp is passed along with the strategy from doStart, which picks the
			// open events under this key with earlier timestamps.
			eventManager.closeEvents(cid,
					getNamespace(),
					rootEvtBookmarkKey,
					networkDeviceEvent.getDeviceTimeStamp(),
					closeStrategy, true);
		} else {
			logger.error("CiscoL3SwitchDevice is null for  managerid {}", deviceGuid);
		}
	}

	private void closeEvent(int customerId, String objectGuid) throws Exception {
		logger.debug("Attempting to close event at bookmark {}", objectGuid);
	}

	/**
	 * Protected, so a subclass can change the namespace for both opening and closing at once.
	 */
	protected String getNamespace() {
		return NAMESPACE;
	}

	/**
	 * Joins the device key, raw event type, object id and type number with underscores, for
	 * example K1_DEVICE_FAN_FAILED_sw1_N, where N is the mapped type's number.
	 */
	protected String makeBookmarkKey(ModelKey entity, NetworkDeviceEvent networkDeviceEvent,
									 String eventObjectId, int evtObjectType) {

		return String.format("%s_%s_%s_%d", entity.getKey(), networkDeviceEvent.getEventType(), eventObjectId, evtObjectType);
	}

}
