/*
 * Decides whether a VeloCloud edge-application or link-application entity has gone stale and, if
 * so, builds an inactive-config message for it. process first runs checkCleanUpCondition. That
 * check requires the entity's stored _denorm value to be older than minStaleAge at the session
 * init time, then queries aggregated metrics over each window in durations. Only when no window
 * returns a cell does generateSDMs pick a builder by object type. Each builder follows references
 * to related denormalized entities through sessionUtils and passes their ids to VeloCloudUtils.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.base.Preconditions;
import com.koloboke.collect.set.hash.HashLongSet;
import com.pelvanix.collections.Koloboke;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.SDWANEdgeDO;
import com.pelvanix.model.denormalized.VeloCloudDestinationServiceDO;
import com.pelvanix.model.denormalized.VeloCloudEdgeDestinationServiceDO;
import com.pelvanix.model.denormalized.VeloCloudLinkApplicationDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudLink;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class VeloCloudStaleEntityCleanupService {

    private final int cid;

    private final IReadSession session;
    private final SessionUtils sessionUtils;
    private final Logger logger;
    private final ConfigStore configStore;
    private final MetricStore metricStore;
    /**
     * Compared against the session init time minus the timestamp of the entity's stored _denorm
     * value; an entity younger than this is never deleted.
     */
    private final long minStaleAge;
    /**
     * Each row is {metric resolution, look-back window in hours}. Rows are checked in order, and
     * the loop stops at the first one that returns a cell, so the 40-hour query runs only when the
     * 8-hour one found nothing.
     */
    private final int[][] durations = {
            {7200, 8},      //2 hours metric check in a 8 hr window
            {28800, 40}     //8 hours metric check in a 40 hr window
    };
    /**
     * Its source is stamped on every message the builders return.
     */
    private final DebugContext ctx;

    VeloCloudStaleEntityCleanupService(int cid, IReadSession session, SessionUtils sessionUtils,
                                       ConfigStore configStore, MetricStore metricStore,
                                       long minStaleAge, Logger logger) {
        this.ctx = DebugContext.create(getClass().getName());
        this.cid = cid;
        this.session = session;
        this.sessionUtils = sessionUtils;
        this.configStore = configStore;
        this.metricStore = metricStore;
        this.minStaleAge = minStaleAge;
        this.logger = logger;
    }

    /**
     * Returns null both when the entity is not stale or still reports metrics and when a builder
     * cannot resolve the related entities, so a null result does not tell the caller which case
     * occurred. A null key or an empty metric name throws before any store access.
     */
    @Nullable
    SelfDescribingMessageDO process(ModelKey entityMk, String metric) throws Exception {
        Preconditions.checkNotNull(entityMk, "Received null modelKey");
        Preconditions.checkArgument(NullOrEmpty.isFalse(metric), "Received null metric");
        boolean shouldDelete = checkCleanUpCondition(entityMk, metric);
        if (!shouldDelete) {
            // do nothing
            return null;
        }
        return generateSDMs(entityMk);
    }

    private boolean checkCleanUpCondition(ModelKey entityMk, String metric) throws Exception {
        long checkTime = session.getSessionInitTime(); // one timestamp for all checks
        logger.info("Processing entityMk: {} at ts: {}", entityMk, checkTime);
        ConfigKey ck = new ConfigKey(entityMk.getCustomerId(), entityMk.getObjectType(), entityMk.getObjectId());
        // Reads the _denorm property as of checkTime together with its write timestamp; get()
        // blocks until the config store answers, and that timestamp drives the age test below.
        ConfigStore.ValueWithVersion<String> valueWithVersion = configStore
                .getPropertyWithVersionAt(ck,
                        BaseCoreEntity.PropertyName._denorm.getName(),
                        checkTime,
                        ConfigStoreUtils.isIndexable(BaseCoreEntity.PropertyName._denorm.getName(), ck.objectType))
                .get();

        if (valueWithVersion == null || valueWithVersion.value == null) {
            //Nothing to do
            logger.info("Value is null for entity: {} at ts: {}", entityMk, checkTime);
            return false;
        }

        // Example: checkTime 1,000,000 and a value written at 400,000 give age 600,000, which
        // passes only if minStaleAge is at most 600,000.
        long age = checkTime - valueWithVersion.timestamp;

        if (age < minStaleAge) {
            // too soon for velocloud application to be mark for deletion
            return false;
        }
        logger.info("Candidate for stale cleanup entity: {} at ts: {}", entityMk, checkTime);
        // An AtomicBoolean is used because the lambda below cannot assign a local. It starts true,
        // so an empty result in every window means delete.
        AtomicBoolean shouldDelete = new AtomicBoolean(true);
        for (int[] resAndDuration : durations) {
            if (!shouldDelete.get()) {
                break;
            }
            int res = resAndDuration[0];
            long duration = resAndDuration[1];
            // Window hours become milliseconds in long arithmetic; for the {7200, 8} row that is 8
            // * 3,600,000 = 28,800,000 before checkTime.
            long metricStart = checkTime - duration * 3600000L;
            // A fresh one-element id set per window, holding only this entity's object id.
            HashLongSet oids = Koloboke.Updatable.longSet();
            oids.add(entityMk.getObjectId());
            // Both ends are aligned down to the row's resolution, with the end set one past the
            // aligned check time. get() waits for the query, so the flag is settled before the
            // next pass reads it.
            metricStore.processAggRows(cid, entityMk.getObjectType(), oids, metric, res, new TimeSeriesFilter(
                            MetricCommonUtils.lowerAlign(metricStart, res), MetricCommonUtils.lowerAlign(checkTime, res) + 1),
                    false, cell -> {    //metricStore query to check if metric exists for velocloud application for {duration} hrs
                        if (cell.numOids > 0) {
                            //metric exists => no delete
                            shouldDelete.set(false);
                        }
                    }).get();
        }
        // delete if metric doesn't exist for either 2 hours or 8 hours
        return shouldDelete.get();
    }

    /**
     * Only the edge-destination-service and link-application object types produce a message; any
     * other type throws IllegalArgumentException out of process.
     */
    private SelfDescribingMessageDO generateSDMs(ModelKey entityMk) throws Exception {
        ObjectType ot = ObjectType.forNumber(entityMk.getObjectType());
        switch (ot) {
            case VELOCLOUD_EDGE_DESTINATION_SERVICE:
                return generateEdgeApplicationSdm(entityMk);
            case VELOCLOUD_LINK_APPLICATION:
                return generateLinkApplicationSdm(entityMk);
            default:
                logger.error("Unsupported object type: {}", ot);
                throw new IllegalArgumentException(String.format("Unsupported object type: %s", ot));
        }
    }

    /**
     * Follows the edge application's references to its edge and its destination service. Returns
     * null if any of them is missing, the edge has no edgeId, or the service has no vendorId. Both
     * ids go through Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    private SelfDescribingMessageDO generateEdgeApplicationSdm(ModelKey edgeAppMk) {
        VeloCloudEdgeDestinationServiceDO edgeAppDO = sessionUtils.getDenorm(edgeAppMk,
                VeloCloudEdgeDestinationServiceDO.newBuilder());
        if (null == edgeAppDO) {
            logger.info("Edge application is null for mk: {}", edgeAppMk);
            return null;
        }
        ModelKey edgeMk = ModelKey.create(edgeAppDO.getEdge().getModelKey());
        SDWANEdgeDO edgeDO = sessionUtils.getDenorm(edgeMk, SDWANEdgeDO.newBuilder());
        if (null == edgeDO || NullOrEmpty.isTrue(edgeDO.getEdgeId())) {
            logger.info("Either Edge is null or edgeId is not set for edge mk: {}", edgeMk);
            return null;
        }
        ModelKey appMk = ModelKey.create(edgeAppDO.getDstService().getModelKey());
        VeloCloudDestinationServiceDO appDO = sessionUtils.getDenorm(appMk, VeloCloudDestinationServiceDO.newBuilder());
        if (null == appDO || NullOrEmpty.isTrue(appDO.getVendorId())) {
            logger.info("Either sdwan app is null or vendorId is not set for mk: {}", appMk);
            return null;
        }
        return VeloCloudUtils.generateEdgeApplicationSdm(cid, Integer.parseInt(edgeDO.getEdgeId()),
                Integer.parseInt(appDO.getVendorId()), session.getSessionInitTime(),
                "com.pelvanix.model.vmware.vds.veloclouddestinationserviceinactive.config", ctx.getSource());
    }

    /**
     * Same pattern as the edge variant, but the link is read as its canonical VeloCloudLink object
     * instead of a denorm, and its internalId is converted with CommonUtils.uuidToString before
     * building the message.
     */
    private SelfDescribingMessageDO generateLinkApplicationSdm(ModelKey linkAppMk) throws Exception {
        VeloCloudLinkApplicationDO linkApplicationDO = sessionUtils.getDenorm(linkAppMk,
                VeloCloudLinkApplicationDO.newBuilder());
        if (null == linkApplicationDO) {
            logger.info("Link application is null for mk: {}", linkAppMk);
            return null;
        }
        ModelKey linkMk = ModelKey.create(linkApplicationDO.getLink().getModelKey());
        VeloCloudLink veloCloudLink = (VeloCloudLink) session.get(linkMk,
                BaseCoreEntity.PropertyName._canonical.getName()).get();
        if (null == veloCloudLink || NullOrEmpty.isTrue(veloCloudLink.getInternalId())) {
            logger.info("Either sdwan link is null or link uuid is not set for mk: {}", linkMk);
            return null;
        }
        ModelKey appMk = ModelKey.create(linkApplicationDO.getSdwanApplication().getModelKey());
        VeloCloudDestinationServiceDO appDO = sessionUtils.getDenorm(appMk, VeloCloudDestinationServiceDO.newBuilder());
        if (null == appDO || NullOrEmpty.isTrue(appDO.getVendorId())) {
            logger.info("Either sdwan app is null or vendorId is not set for mk: {}", appMk);
            return null;
        }
        return VeloCloudUtils.generateLinkApplicationSdm(cid, CommonUtils.uuidToString(veloCloudLink.getInternalId()),
                Integer.parseInt(appDO.getVendorId()), session.getSessionInitTime(),
                "com.pelvanix.model.vmware.vds.velocloudlinkapplicationinactive.config", ctx.getSource());
    }
}
