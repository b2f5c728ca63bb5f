/*
 * Turns threshold-exceeded messages for SD-WAN edges, links, edge destination services and tunnels
 * into problem events, and closes those events again. doProcess dispatches on the message action.
 * Opening reads the anchor entity and its neighbours through an EntitySource, or reads a
 * denormalized tunnel object from the config store. It then builds a VeloCloudThresholdEvent and
 * opens it through a per-call EventManager under a bookmark key made of the anchor key and the
 * event type number, in one fixed namespace. Closing rebuilds the same key and closes every open
 * event under it. For two L7 packet event types, edge and link QoE scores from MetricsHelper are
 * checked against a per-customer policy threshold, which can suppress the event and selects the
 * affected links.
 */
package com.pelvanix.events.change;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.VeloCloudThresholdEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.denormalized.VeloCloudTunnelDO;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.MetricName;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.SDWANEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdge;
import com.pelvanix.model.sdwan.velocloud.VeloCloudEdgeDestinationService;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.threshold.ThresholdDetector;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeloCloudThresholdExceedMessageHandler implements IThresholdExceededEventMessageHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Sentinel for "no usable metric point"; it matches the -1 point values that getMetric skips,
     * and getMinScore ignores it.
     */
    private static final long NO_DATA = -1L;
    /**
     * Fallback handed to the policy lookup for the edge QoE threshold when the customer has no
     * value of its own; it is scaled by the metric multiplier before any comparison.
     */
    private static final int EDGE_QOE_DEFAULT_VALUE = 9;
    /**
     * Bookmark namespace shared by handleOpen and handleClose, so a close finds the events that an
     * open created.
     */
    public static final String NAMESPACE_2 = "VeloCloudThresholdExceedEvents";
    /**
     * Close strategy that returns the open events unchanged, so handleClose closes every event
     * still open under the bookmark key.
     */
    private final EventManager.CloseStrategy strategy = (openEvents, currentTime) -> openEvents;
    private final MetricsHelper metricsHelper;
    private final IPolicyManager policyManager;
    private final DataModel dataModel;

    public VeloCloudThresholdExceedMessageHandler(MetricsHelper metricsHelper,
                                                  IPolicyManager policyManager,
                                                  DataModel dataModel) {
        this.metricsHelper = metricsHelper;
        this.policyManager = policyManager;
        this.dataModel = dataModel;
    }

    /**
     * Any action other than OPEN or CLOSE is ignored without logging.
     */
    @Override
    public void doProcess(ThresholdExceededEventMessage thresholdExceededEventMessage,
                          ConfigStore configStore, long time) throws Exception {
        logger.info("Processing ThresholdExceededEvent Message for VeloCloudEntity {}",
            thresholdExceededEventMessage.getAnchorEntityMk());

        ThresholdExceededEventMessage.EventAction eventAction = thresholdExceededEventMessage.getAction();
        switch (eventAction) {
            case OPEN:
                handleOpen(thresholdExceededEventMessage, configStore, time);
                break;
            case CLOSE:
                handleClose(thresholdExceededEventMessage, configStore, time);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the value of the last point in iteration order that is not -1, or NO_DATA when the
     * series is empty or holds only -1 values. The window covers one resolution interval before
     * timeInstant: resolution is in seconds and timestamps are in milliseconds. For example,
     * resolution 300 and timeInstant 1,000,000 give a window from 700,000 to 1,000,000.
     */
    private long getMetric(ConfigKey ck, MetricName metricName, int resolution, long timeInstant) {
        TimeSeriesFilter tsf = new TimeSeriesFilter(timeInstant - resolution * 1000,
                timeInstant);
        Iterable<MetricStore.MetricPoint> metricPoints = metricsHelper.fetchSeries(ck, MetricRegistry.toStr(metricName),
                resolution, tsf, -1L);
        long metricValue = NO_DATA;
        for (MetricStore.MetricPoint mp : metricPoints) {
            if (mp.value != -1L) {
                // The fractional part of the point value is dropped by the cast to long.
                metricValue = (long) mp.value;
            }
        }
        return metricValue;
    }

    /**
     * A null return from the chosen handler means the entity did not qualify, and in that case
     * nothing is opened. Otherwise the event is stored under the same bookmark key that
     * handleClose later rebuilds.
     */
    private void handleOpen(ThresholdExceededEventMessage eventMessage,
                            ConfigStore configStore, long time) throws Exception {
        logger.info("Opening VeloCloud Threshold events for entity {} and type {}", eventMessage.getAnchorEntityMk(),
            eventMessage.getEventObjectType());
        ModelKey anchorMk = ModelKey.create(eventMessage.getAnchorEntityMk());

        // isSupported accepts exactly the four object types the switch below handles, so
        // unsupported anchors return before an EntitySource or EventManager is created.
        if (!isSupported(anchorMk)) {
            return;
        }

        // The loop does not stop at the first match, so if several metrics carry the anchor flag,
        // the last one wins.
        ThresholdExceededEventMessage.Metric metric = null;
        for (ThresholdExceededEventMessage.Metric currMetric : eventMessage.getMetricList()) {
            if (currMetric.getAnchor()) {
                metric = currMetric;
            }
        }
        if (metric == null) {
            logger.warn("VeloCloud Threshold metric not found entity {}", anchorMk);
            return;
        }

        // The source is pinned to the message time, so every entity lookup in the handlers reads
        // config as of that time.
        EntitySource source = new EntitySource(time, configStore);
        VeloCloudThresholdEvent rootEvt;
        EventManager eventManager = new EventManager(configStore);

        int customerId = anchorMk.getCustomerId();

            // 1203: edge, 1207: link, 1241: edge L7 application, 1282: tunnel
            switch (anchorMk.getObjectType()) {
                case ObjectType.VELOCLOUD_EDGE_VALUE:
                    rootEvt = handleVelocloudEdge(anchorMk, source, metric, time, eventMessage.getEventObjectType());
                    break;
                case ObjectType.VELOCLOUD_LINK_VALUE:
                    rootEvt = handleVelocloudLink(anchorMk, source, metric, time, eventMessage.getEventObjectType());
                    break;
                case ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE_VALUE:
                    rootEvt = handleEdgeDestinationService(customerId, eventManager, anchorMk, source, metric, time,
                            eventMessage.getEventObjectType());
                    break;
                case 1282:
                    rootEvt = handleVelocloudTunnel(anchorMk, source, metric, eventMessage.getEventObjectType());
                    break;
                default:
                    logger.info("Anchor Entity Type not supported.");
                    return;
            }

        if (rootEvt == null) {
            return;
        }

        // The key combines the anchor key and the numeric event type, for example
        // "<anchorKey>_<number>". This keeps one open slot per anchor and event type.
        String bookmarkKey = makeBookmarkKey(anchorMk.getKey(), String.valueOf(eventMessage.getEventObjectType().getNumber()));
        boolean eventOpened = eventManager.openEvent(customerId, getNamespace(), bookmarkKey, rootEvt, true);
        logger.info("Event open status: Opened {}, Event {}, edge {}, l7 app {} , edge l7 app {}", eventOpened,
            eventMessage.getEventObjectType(), rootEvt.getVeloCloudEdge(), rootEvt.getL7App(), anchorMk);

    }

    private boolean isSupported(ModelKey anchorMk) {
        switch (anchorMk.getObjectType()) {
            case ObjectType.VELOCLOUD_EDGE_VALUE:
            case ObjectType.VELOCLOUD_LINK_VALUE:
            case ObjectType.VELOCLOUD_EDGE_DESTINATION_SERVICE_VALUE:
            case 1282:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Builds the event with the anchor as its only anchor and its only related entity. Callers
     * then add further related entities themselves.
     */
    private VeloCloudThresholdEvent createThresholdBreachEvent(ModelKey modelKey, String anchorEntityName, Reference enterprise,
                                                               Reference device, Reference l7AppRef,
                                                               Set<Reference> affectedLinks, String metricName,
                                                               double observed, double threshold, long timestamp,
                                                               String sourceId, ObjectType eventObjectType) throws Exception {
        logger.info(String.format("Threshold for metric %s for %s measures=%f, exceeds threshold=%f",
            metricName, anchorEntityName, observed, threshold));
        VeloCloudThresholdEvent event = new VeloCloudThresholdEvent(eventObjectType);

        event.setAnchor(new Reference(modelKey, anchorEntityName));
        // updateBaseEventFields sets sourceId to the simple class name; the setSourceId call below
        // overwrites it with the caller's value, so it must come after this call.
        updateBaseEventFields(event, Sets.newHashSet(new Reference(modelKey, anchorEntityName)),
                Sets.newHashSet(new Reference(modelKey, anchorEntityName)),
                eventObjectType, timestamp);
        // Observed and threshold values are rounded to two places, for example 12.3456 becomes
        // 12.35.
        event.setObserved(trimDecimal(observed, 2));
        event.setThreshold(trimDecimal(threshold, 2));
        event.setMetricName(metricName);
        event.setSourceId(sourceId);

        event.setManager(enterprise);
        event.setDevice(device);
        // The same device reference fills both the device and the edge slot; likewise the
        // enterprise fills both manager and enterprise.
        event.setVeloCloudEdge(device);
        event.setL7App(l7AppRef);
        event.setEnterprise(enterprise);
        event.setAffectedLinks(affectedLinks);

        return event;
    }

    /**
     * Loads the edge destination service and its edge, then collects the enterprise, edge, service
     * and L7 application references as related entities. For the two L7 packet event types, the
     * event is suppressed unless the edge QoE is below the policy threshold. A suppressed event
     * also clears the threshold detector's bookmark. Returns null when an entity has the wrong
     * type or the check fails.
     */
    private VeloCloudThresholdEvent handleEdgeDestinationService(int customerId,
                                                                 EventManager eventManager,
                                                                 ModelKey anchorMk,
                                                                 EntitySource source,
                                                                 ThresholdExceededEventMessage.Metric metric,
                                                                 long time,
                                                                 ObjectType eventObjectType) throws Exception {
        IEntity entity = source.get(anchorMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // A missing entity throws NullPointerException here instead of returning null.
        Preconditions.checkNotNull(entity);
        if (!(entity instanceof VeloCloudEdgeDestinationService)) {
            return null;
        }
        VeloCloudEdgeDestinationService edgeL7App = (VeloCloudEdgeDestinationService)entity;
        IEntity edgeEntity = source.get(edgeL7App.getEdge().getModelKey()).get();
        if (!(edgeEntity instanceof SDWANEdge)) {
            return null;
        }
        Reference edgeL7AppRef = new Reference(edgeL7App.getModelKey(), edgeL7App.getName());
        SDWANEdge edge = (SDWANEdge)edgeEntity;
        Reference edgeRef = Reference.createCanonicalRefWithName(edgeEntity);
        Reference l7AppRef = getReferenceWithName(source, edgeL7App.getDestinationService());
        Reference enterpriseRef = getReferenceWithName(source, edge.getEnterprise());
        List<Reference> relatedEntities = new ArrayList<>();
        relatedEntities.add(enterpriseRef);
        relatedEntities.add(edgeRef);
        relatedEntities.add(edgeL7AppRef);
        // For retransmitted-packet events, the L7 application is left out of the related entities;
        // it is still set on the event itself.
        if (eventObjectType != ObjectType.VeloCloudEdgeL7ApplicationRetransmittedPacketEvent) {
                relatedEntities.add(l7AppRef);
        }
        // fetch edge qoe threshold value
        int qoeThreshold = Integer.parseInt(policyManager.getSystemValue(customerId,
                IPolicyManager.NAMESPACE.VELOCLOUD.value,
                IPolicyManager.PROPERTY.VELOCLOUD_EDGE_APPLICATION_EVENT_QOE_THRESHOLD.value,
                (long) EDGE_QOE_DEFAULT_VALUE).toString());
        // preconditionChecks relies on relatedEntities already holding the edge reference, which
        // is added above.
        if (!preconditionChecks(customerId, eventObjectType, metric, anchorMk, relatedEntities, qoeThreshold)) {
            logger.info("Precondition check failed for eventOt {}, metric {}, anchorMk {}, time {}", eventObjectType, metric.getName(),
                    anchorMk, time);
            // Closes the threshold detector's open entry for this anchor and event type at this
            // resolution, so the detector does not keep treating the breach as open after no event
            // was raised.
            clearThresholdDetectorBookMark(eventManager, time, metric.getResolution(), anchorMk, eventObjectType);
            return null;
        }
        // Called after the precondition check, so the link QoE metrics are fetched only for events
        // that will be raised.
        final Set<Reference> affectedLinks = getAffectedLinks(eventObjectType, source, edge, metric.getResolution(),
                metric.getTimeInstant(), qoeThreshold);
        if (NullOrEmpty.isFalse(affectedLinks)) {
            relatedEntities.addAll(affectedLinks);
        }
        VeloCloudThresholdEvent rootEvt = createThresholdBreachEvent(edgeL7AppRef.getModelKey(), edgeL7AppRef.getName(), enterpriseRef, edgeRef, l7AppRef,
                affectedLinks, metric.getName(), metric.getObserved(),
                metric.getThreshold(), time, getClass().getName(), eventObjectType);
        rootEvt.addRelatedEntities(relatedEntities);
        return rootEvt;
    }

    /**
     * Uses the same key format as the handler's own events, but the ThresholdDetector namespace
     * for the given resolution and the detector's close strategy. If nothing was closed, the
     * method only logs an error and does not throw.
     */
    private void clearThresholdDetectorBookMark(EventManager eventManager, long ts, int resolution,
                                                ModelKey anchorMk, ObjectType eventObjectType) throws Exception {
        String bookmarkKey = makeBookmarkKey(anchorMk.getKey(), String.valueOf(eventObjectType.getNumber()));
        String namespace = ThresholdDetector.getNamespace(resolution);
        Collection<EventKeyV2> eventKeyV2s = eventManager.closeEvents(anchorMk.getCustomerId(),
                namespace, bookmarkKey, ts, ThresholdDetector.strategy, false);
        if (eventKeyV2s.size() > 0) {
            logger.info("Successfully cleared bookmark for namespace {}, bookmarkKey {}, timeStamp {}",
                    namespace, bookmarkKey, ts);
        } else {
            logger.error("Failed to clear bookmark for namespace {}, bookmarkKey {}, timeStamp {}",
                    namespace, bookmarkKey, ts);
        }
    }

    /**
     * Returns an empty set for any event type other than the two L7 packet types, for edges that
     * are not VeloCloudEdge, and for edges without links. Otherwise it returns each link whose
     * lowest QoE score is below the scaled threshold.
     */
    private Set<Reference> getAffectedLinks(ObjectType eventObjectType, EntitySource source,
                                            SDWANEdge edge, int resolution,
                                            long timeInstant, int edgeQoeThreshold) throws Exception {
        if (eventObjectType != ObjectType.VeloCloudEdgeL7ApplicationRetransmittedPacketEvent &&
                eventObjectType != ObjectType.VeloCloudEdgeL7ApplicationLostPacketEvent) {
            return Collections.emptySet();
        }
        if (!(edge instanceof VeloCloudEdge)) {
            return Collections.emptySet();
        }
        Set<Reference> links = ((VeloCloudEdge)edge).getLinks();
        if (NullOrEmpty.isTrue(links)) {
            return Collections.emptySet();
        }
        Set<Reference> affectedLinks = new HashSet<>();
        for (Reference link : links) {
            QOEMetric qoe = getQOEMetric(link, resolution, timeInstant);
            if (isLinkAffected(qoe, edgeQoeThreshold)) {
                affectedLinks.add(qoe.linkRef);
            }
        }

        if (NullOrEmpty.isFalse(affectedLinks)) {
            // The result is discarded; the call only fills in, in place, the names that are
            // missing on the affected link references.
            for (Reference linkQoe : affectedLinks) {
                getReferenceWithName(source, linkQoe);
            }
        }

        return affectedLinks;
    }

    /**
     * With threshold 9 and multiplier 10, a link is affected when its lowest score is under 90. A
     * link with no data at all yields Long.MAX_VALUE and is never affected.
     */
    private boolean isLinkAffected(QOEMetric qoe, int edgeQoeThreshold) {
        return qoe.getMinScore() < edgeQoeThreshold * qoe.multiplier;
    }

    /**
     * Accepts only edge or link references and throws IllegalArgumentException otherwise. Each of
     * the voice, video and transactional scores is read separately; a score that is missing is
     * logged and kept as NO_DATA.
     */
    private QOEMetric getQOEMetric(Reference entity, int resolution,
                                   long timeInstant) throws Exception {
        Preconditions.checkArgument(VelocloudModelUtils.isVelocloudEdge(entity.getModelKey()) ||
                VelocloudModelUtils.isVeloCloudLink(entity.getModelKey()));
        ConfigKey ck = new ConfigKey(entity.getModelKey().getCustomerId(), entity.getModelKey().getObjectType(),
                entity.getModelKey().getObjectId());
        long voice = getMetric(ck, MetricName.velocloud_voiceScore_absolute_average_number,
                resolution, timeInstant);
        if (voice == NO_DATA) {
            logger.error("Voice QOE score metric point not available for entity {}, resolution {}, timeInstant {}",
                    ck, resolution, timeInstant);
        }
        long video = getMetric(ck, MetricName.velocloud_videoScore_absolute_average_number, resolution,
                timeInstant);
        if (video == NO_DATA) {
            logger.error("Video QOE score metric point not available for entity {}, resolution {}, timeInstant {}",
                    ck, resolution, timeInstant);
        }

        long transactional = getMetric(ck, MetricName.velocloud_transScore_absolute_average_number,
                resolution, timeInstant);
        if (transactional == NO_DATA) {
            logger.error("Transactional QOE score metric point not available for entity {}, resolution {}, timeInstant {}",
                    ck, resolution, timeInstant);
        }
        int multiplier = 1;
        // The multiplier is read from the voice score's metric definition only, and it is applied
        // to all three scores. When no multiplier is defined, it defaults to 1.
        MetricInfo metricInfo = dataModel.getMetricInfo(MetricName.velocloud_voiceScore_absolute_average_number.getNumber());
        if (metricInfo != null && metricInfo.hasMultiplier()) {
            multiplier = (int) metricInfo.getMultiplier();
        }
        return new QOEMetric(entity, voice, video, transactional, multiplier);
    }

    /**
     * Fills a missing name from the source by mutating the given reference, and returns that same
     * object. A null reference passes through as null, and a name that cannot be found leaves the
     * reference unchanged.
     */
    private Reference getReferenceWithName(EntitySource source, Reference entityRef) throws Exception {
        if (entityRef != null && NullOrEmpty.isTrue(entityRef.getName())) {
            String entityName = source.getName(entityRef.getModelKey()).get();
            if (entityName != null) {
                entityRef.setName(entityName);
            }
        }
        return entityRef;
    }

    /**
     * The link is both the anchor and the only affected link. The event has no L7 application, and
     * the link's edge and enterprise become related entities.
     */
    private VeloCloudThresholdEvent handleVelocloudLink(ModelKey anchorMk, EntitySource source,
                                                        ThresholdExceededEventMessage.Metric metric,
                                                        long time, ObjectType eventObjectType) throws Exception {
        IEntity entity = source.get(anchorMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);
        if (!(entity instanceof VeloCloudLink)) {
            return null;
        }
        VeloCloudLink veloCloudLink = (VeloCloudLink)entity;
        IEntity edgeEntity = source.get(veloCloudLink.getEdge().getModelKey()).get();
        if (!(edgeEntity instanceof SDWANEdge)) {
            return null;
        }
        // The edge reference takes whatever name the entity holds and is not looked up again,
        // unlike the enterprise reference.
        Reference edgeRef = new Reference(edgeEntity.getModelKey(), edgeEntity.getName());
        SDWANEdge edge = (SDWANEdge)edgeEntity;
        Reference enterpriseRef = getReferenceWithName(source, edge.getEnterprise());
        VeloCloudThresholdEvent rootEvt = createThresholdBreachEvent(veloCloudLink.getModelKey(), veloCloudLink.getName(), enterpriseRef, edgeRef, null,
                                                                    Sets.newHashSet(new Reference(veloCloudLink.getModelKey(), veloCloudLink.getName())),
                                                                    metric.getName(), metric.getObserved(),
                                                                    metric.getThreshold(), time, getClass().getName(), eventObjectType);
        rootEvt.addRelatedEntity(edgeRef);
        rootEvt.addRelatedEntity(enterpriseRef);
        return rootEvt;
    }

    /**
     * The edge is both the anchor and the device, with no L7 application and no affected links;
     * its enterprise is added as related.
     */
    private VeloCloudThresholdEvent handleVelocloudEdge(ModelKey anchorMk,
                                                        EntitySource source,
                                                        ThresholdExceededEventMessage.Metric metric,
                                                        long time, ObjectType eventObjectType) throws Exception {
        IEntity entity = source.get(anchorMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        Preconditions.checkNotNull(entity);
        if (!(entity instanceof VeloCloudEdge)) {
            return null;
        }
        VeloCloudEdge veloCloudEdge = (VeloCloudEdge)entity;
        Reference edgeRef = Reference.createCanonicalRefWithName(entity);
        Reference enterpriseRef = getReferenceWithName(source, veloCloudEdge.getEnterprise());
        VeloCloudThresholdEvent rootEvt = createThresholdBreachEvent(veloCloudEdge.getModelKey(), veloCloudEdge.getName(), enterpriseRef, edgeRef, null, Collections.emptySet(),
                                                                    metric.getName(), metric.getObserved(),
                                                                    metric.getThreshold(), time, getClass().getName(), eventObjectType);
        rootEvt.addRelatedEntity(edgeRef);
        rootEvt.addRelatedEntity(enterpriseRef);
        return rootEvt;
    }

    /**
     * Reads the tunnel's denormalized object from the config store at the source's time instead of
     * loading an entity. Events are raised only when both a source edge and an enterprise are set;
     * the source and destination links, when present, become the affected links.
     */
    private VeloCloudThresholdEvent handleVelocloudTunnel(ModelKey anchorMk,
                                                          EntitySource source,
                                                          ThresholdExceededEventMessage.Metric metric,
                                                          ObjectType eventObjectType) throws Exception {
        long ts = source.getTime();
        VeloCloudTunnelDO tunnelDO = ConfigStoreUtils.<VeloCloudTunnelDO>retrieveDenormObjectAsync(source.getConfigStore(),
                anchorMk, VeloCloudTunnelDO.newBuilder(), ts).get();
        // A missing tunnel object throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(tunnelDO);
        if (tunnelDO.hasSrcEdge() && (tunnelDO.hasEnterprise())) {
            Reference srcEdgeref = Reference.createFromReferenceDO(tunnelDO.getSrcEdge());
            Reference enterpriseRef = Reference.createFromReferenceDO(tunnelDO.getEnterprise());
            Set<Reference> affectedLinks = new HashSet<>();
            if (tunnelDO.hasSrcLink()) {
                affectedLinks.add(Reference.createFromReferenceDO(tunnelDO.getSrcLink()));
            }
            if (tunnelDO.hasDstLink()) {
                affectedLinks.add(Reference.createFromReferenceDO(tunnelDO.getDstLink()));
            }
            VeloCloudThresholdEvent rootEvt = createThresholdBreachEvent(anchorMk, tunnelDO.getName(), enterpriseRef,
                    srcEdgeref, null, affectedLinks, metric.getName(), metric.getObserved(),
                    metric.getThreshold(), ts, getClass().getName(), eventObjectType);
            //Push destination to relatedEntities list, only if it is a gateway
            if (tunnelDO.getDstType() == VeloCloudTunnelDO.DestinationType.DESTINATION_TYPE_GATEWAY) {
                rootEvt.addRelatedEntity(Reference.createFromReferenceDO(tunnelDO.getDstEntity()));
            }
            rootEvt.addRelatedEntities(affectedLinks);
            rootEvt.addRelatedEntity(srcEdgeref);
            rootEvt.addRelatedEntity(enterpriseRef);
            return rootEvt;
        } else {
            logger.info("Not processing tunnel QoE event for Mk: {}, as edge or enterprise is not set.", anchorMk);
            return null;
        }
    }

    /**
     * Requires exactly one anchor entity, since the GUID is derived from it, and throws
     * IllegalArgumentException otherwise. Every event is marked as a PROBLEM whose entity type and
     * single subtype are the given event type.
     */
    private void updateBaseEventFields(BaseEvent event,
                                       Set<Reference> relatedEntities,
                                       Set<Reference> anchorEntities,
                                       ObjectType eventObjectType, long ts) {
        Preconditions.checkArgument(anchorEntities.size() == 1);
        String guid = generateGuid(
                anchorEntities.iterator().next().getModelKey().getKey(),
                eventObjectType.name());
        event.setObjectGuid(guid);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(getClass().getSimpleName());
        event.setTimestampInMs(ts);
        event.setEventType(ObjectType.PROBLEM);
        event.setEntityType(eventObjectType);
        event.setObjectSubTypesEnum(new ObjectType[]{eventObjectType});
    }

    private String generateGuid(String anchorEntityMk, String objectType) {
        // The wall-clock suffix makes the GUID change between calls, for example
        // "Event_<key>_<type>_[<millis>]", so two opens for the same anchor and type get different
        // GUIDs.
        return String.format("Event_%s_%s_[%s]", anchorEntityMk, objectType, System.currentTimeMillis());
    }

    /**
     * Only the two L7 packet event types are checked; every other type passes. The first edge
     * found among the related entities must have a lowest QoE score below threshold times
     * multiplier. For example, with threshold 9 and multiplier 10, a lowest score of 85 passes and
     * 95 fails. An edge with no QoE data returns Long.MAX_VALUE and so fails.
     */
    private boolean preconditionChecks(int customerId,
                                       ObjectType eventObjectType,
                                       ThresholdExceededEventMessage.Metric metric,
                                       ModelKey anchorMk,
                                       List<Reference> relatedEntities,
                                       int edgeQoeThreshold) throws Exception {
        switch (eventObjectType) {
            case VeloCloudEdgeL7ApplicationRetransmittedPacketEvent:
            case VeloCloudEdgeL7ApplicationLostPacketEvent:
                List<Reference> edges = relatedEntities.stream()
                        .filter(Objects::nonNull)
                        .filter(ref -> VelocloudModelUtils.isVelocloudEdge(ref.getModelKey()))
                        .collect(Collectors.toList());
                if (NullOrEmpty.isTrue(edges)) {
                    logger.error("Velocloud Edge not found iin Related Entities for customerId {} eventType {} anchorMk {} metric {}",
                            customerId, eventObjectType, anchorMk, metric.getName());
                    return false;
                }
                Reference edgeRef = edges.iterator().next();
                QOEMetric edgeQOEMetric = getQOEMetric(edgeRef, metric.getResolution(),
                        metric.getTimeInstant());
                long min = edgeQOEMetric.getMinScore();
                if (min >=  edgeQoeThreshold * edgeQOEMetric.multiplier) {
                    logger.info("Edge minimum QoE value {} is greater than the threshold value {}, not raising alert for customerId {} eventType {} anchorMk {}",
                            min, edgeQoeThreshold, customerId, eventObjectType, anchorMk);
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    private double trimDecimal(double x, int places) {
        double trimmer = Math.pow(10, places);
        // Rounds half up to the given places, for example 3.14159 with places 2 gives
        // round(314.159) / 100 = 3.14.
        return Math.round(x * trimmer) / trimmer;
    }

    /**
     * Closing needs no entity lookups: it rebuilds the bookmark key from the message alone and
     * closes everything under it in the handler's namespace.
     */
    private void handleClose(ThresholdExceededEventMessage eventMessage,
                             ConfigStore configStore, long time) throws Exception {
        logger.info("Closing VeloCloud Threshold events for entity {} and type {}", eventMessage.getAnchorEntityMk(),
            eventMessage.getEventObjectType());
        ModelKey anchorSPMK = ModelKey.create(eventMessage.getAnchorEntityMk());

        EventManager eventManager = new EventManager(configStore);

        String evtBookmarkKey = makeBookmarkKey(anchorSPMK.getKey(),
                String.valueOf(eventMessage.getEventObjectType().getNumber()));
        eventManager.closeEvents(anchorSPMK.getCustomerId(), getNamespace(), evtBookmarkKey, time, strategy, true);
    }

    /**
     * Public and static so that the same key format is shared by opening, closing and clearing the
     * detector's bookmark.
     */
    public static String makeBookmarkKey(String entityMk, String evtObjectType) {
        return String.format("%s_%s", entityMk, evtObjectType);
    }

    private String getNamespace() {
        return NAMESPACE_2;
    }

    /**
     * Holds the three QoE scores of one edge or link reference, together with the multiplier used
     * to scale the threshold they are compared against.
     */
    private static class QOEMetric {
        /**
         * Despite the name, this holds an edge reference when the scores come from
         * preconditionChecks.
         */
        final Reference linkRef;
        final long voice;
        final long video;
        final long trans;
        final int multiplier;

        QOEMetric(Reference link, long voiceScore, long videoScore, long transScore, int multiplier) {
            this.linkRef = link;
            this.voice = voiceScore;
            this.video = videoScore;
            this.trans = transScore;
            this.multiplier = multiplier;
        }

        /**
         * Returns the smallest score that is not NO_DATA, or Long.MAX_VALUE when all three are
         * missing. For example, voice 7, video missing and transactional 10 give 7.
         */
        long getMinScore() {
            long min = Long.MAX_VALUE;
            if (voice != NO_DATA && voice < min) {
                min = voice;
            }
            if (video != NO_DATA && video < min) {
                min = video;
            }
            if (trans != NO_DATA && trans < min) {
                min = trans;
            }

            return min;
        }
    }
}
