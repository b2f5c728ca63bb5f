/*
 * Closes threshold-exceeded events that have stayed open past the expiry. For each loaded rule
 * whose object type maps to a ThresholdExceededEvent class, it lists every customer's open events
 * from the config store index. It then loads each old event and reads its detector bookmark from
 * the key-value store. An event is closed when its bookmark is missing, has zero or several
 * entries, or is itself stale. Closing can delete the stored event, queue a CLOSE message and
 * remove the bookmark. scheduledExecute relies on the rules loaded by doStart.
 */
package com.pelvanix.programs.threshold;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DemoConfiguration;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.metrics.threshold.ThresholdRule;
import com.pelvanix.metrics.threshold.ThresholdRules;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.events.ThresholdExceededEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.EventBookmark;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class StaleThresholdEventsCleaner extends BaseSDMProcessor {
    // get rid of events that are older than 12 hours
    private static final long EVENT_EXPIRY_THRESHOLD = 12 * 3600 * 1000L;

    /**
     * Set only in doStart; scheduled runs reuse it without reloading.
     */
    private ThresholdRules rules;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        // Returns false on demo systems or when the base start fails; the rules are loaded only on
        // the true path.
        if (retVal && !DemoConfiguration.getInstance(policyManager).isDemoSystem()) {
            this.rules = ThresholdConfigLoader.getThresholdRules(this.dataModel);
            return true;
        } else {
            logger.info("Stopping StaleThresholdEventsCleaner.");
            return false;
        }
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        List<SelfDescribingMessageDO> outSdms = Lists.newArrayList();
        Iterable<Integer> customers = configStore.getCustomerStore().listCustomers().get();
        // One timestamp serves every staleness check and the deletion time, so a run judges all
        // events against the same moment.
        long now = Clock.instance().getCurrentTimeMillis();
        for (ThresholdRule rule : rules.getThresholdRuleList()) {
            int ruleOt = rule.getRuleObjectType().getNumber();
            Class eventClass = ModelObjectMapper.getClassForId(ruleOt);
            logger.info("trying to reap stale events for ot {} rule clazz {}", ruleOt, eventClass.getName());
            // Only rules whose class is a ThresholdExceededEvent can be reaped, because each event
            // is later loaded as that type.
            if (!ThresholdExceededEvent.class.isAssignableFrom(eventClass)) {
                logger.info("cannot handle auto closing of events of type {} {}", ruleOt, eventClass.getName());
                continue;
            }
            for(int cid : customers) {
                logger.info("trying for customer id {}", cid);
                // The left value is used as the object id, and the right as the timestamp for both
                // the age check and the canonical read.
                Iterable<Pair<Long,Long>> openEventIds = configStore.getAllObjectIdsAt(cid,
                        ruleOt, BaseCoreEntity.PropertyName._canonical.name(), 0L, ConfigStore.Indexable.INDEX).get();
                logger.info("rule ot {} open event count {}", ruleOt, Iterables.size(openEventIds));
                if (NullOrEmpty.isTrue(openEventIds)) {
                    continue;
                }
                for (Pair<Long,Long> openEventId : openEventIds) {
                    // A cheap pre-filter on the indexed timestamp skips young events before any
                    // object fetch or bookmark read.
                    if (!stale(now, openEventId.getRight())) {
                        logger.info("event {} is not stale", openEventId);
                        continue;
                    }
                    Optional<ThresholdExceededEvent> optional =
                            ConfigStoreUtils.retrieveCanonicalObject(
                                    configStore, ModelKey.create(cid, ruleOt, openEventId.getLeft()),
                                    ThresholdExceededEvent.class, openEventId.getRight());
                    if (!optional.isPresent()) {
                        logger.warn("event {} did not return a canonical entry", openEventId);
                        continue;
                    }
                    ThresholdExceededEvent openEvent = optional.get();
                    ModelKey anchorModelKey = openEvent.getServer().getModelKey();
                    // The bookmark row key comes from the anchor's model key, the rule object type
                    // and the namespace for the rule's interval.
                    String bookmarkKey = ThresholdDetector.makeBookmarkKey(anchorModelKey, ruleOt);
                    String key = EventManager.makeKVStoreRowKey(
                            configStore, cid, ThresholdDetector.getNamespace(rule.getInterval()),
                            bookmarkKey);
                    String stateStr = configStore.getKeyValStore().get(cid, key).get();
                    ModelKey eventModelKey = openEvent.getModelKey();
                    boolean closeEvent = false;
                    if (NullOrEmpty.isTrue(stateStr, true)) {
                        logger.warn("no bookmark found for event {} rule {} kv key {}",
                                eventModelKey, rule.getRuleObjectType(), key);
                        closeEvent = true;
                    } else {
                        EventBookmark.Builder eventBookmarks = EventBookmark.newBuilder();
                        // The bookmark is protobuf text. A parse error propagates out of
                        // scheduledExecute and ends the whole run.
                        TextFormat.merge(stateStr, eventBookmarks);
                        // Zero or several entries cannot be tied to one event, so both cases close
                        // it.
                        if (eventBookmarks.getEventCount() == 0) {
                            logger.warn("no bookmark found for event {} rule {}",
                                    eventModelKey, rule.getRuleObjectType());
                            closeEvent = true;
                        } else if (eventBookmarks.getEventCount() > 1) {
                            logger.warn("found > 1 bookmarks for event {} rule {}; bookmarks {}",
                                    eventModelKey, rule.getRuleObjectType(), eventBookmarks);
                            closeEvent = true;
                        } else {
                            // With exactly one entry, the event closes only if that entry's latest
                            // timestamp is also past the expiry. An event indexed 13 h ago whose
                            // bookmark moved 1 h ago is kept.
                            EventKeyV2.Builder bookmark = CommonUtils.firstAndOnlyOf(eventBookmarks.getEventBuilderList());
                            closeEvent = stale(now, bookmark.getLatestTimestamp());
                            logger.info("event {} bookmark {} stale {}", eventModelKey,
                                    StringUtils.removeNewLines(bookmark.build().toString()), closeEvent);
                        }
                    }
                    if (closeEvent) {
                        handleClose(cid, rule, eventModelKey, anchorModelKey, key, now, outSdms);
                    }
                    // The bookmark is deleted when it existed and the event is closed.
                    if (closeEvent && NullOrEmpty.isFalse(stateStr)) {
                        // delete the bookmark
                        configStore.getKeyValStore().delete(cid, key).get();
                    }
                }
            }
        }
        // Always present, holding an empty list when nothing was closed.
        return Optional.of(ImmutableList.copyOf(outSdms));
    }

    private boolean stale(long now, long ts) {
        // Strictly greater: an age of exactly 43,200,000 ms is not stale, and a future timestamp
        // gives a negative age that never is.
        long age = now - ts;
        return age > EVENT_EXPIRY_THRESHOLD;
    }

    /**
     * Takes the close actions the rule enables. createDBEvent deletes the event's canonical entry
     * at ts. generateMessageOnBus appends a CLOSE message for the anchor and rule type to outSdms.
     * With neither flag nothing happens here, though the caller still deletes the bookmark.
     */
    private void handleClose(
            int cid, ThresholdRule rule, ModelKey eventModelKey, ModelKey anchor, String kvKey,
            long ts, List<SelfDescribingMessageDO> outSdms) throws Exception {
        logger.info("closing event rule {} eventMk {} anchor {} ts {}", rule.getRuleObjectType(), eventModelKey, anchor, ts);
        if (rule.getCreateDBEvent()) {
            logger.info("closing db event {}", eventModelKey);
            ConfigStoreUtils.delete(
                    cid, this.configStore, eventModelKey, BaseCoreEntity.PropertyName._canonical.name(), ts, true);
        }
        if (rule.getGenerateMessageOnBus()) {
            SelfDescribingMessageDO closeSDM = ThresholdDetector.generateMessage(
                    anchor, rule.getRuleObjectType(), Collections.emptySet(), ThresholdExceededEventMessage.EventAction.CLOSE);
            outSdms.add(closeSDM);

        }
    }
}
