/*
 * Periodically recomputes the members of each event-filter group for every customer and writes a
 * group back only when the recomputed member set differs from its stored translated list.
 * scheduledExecute walks the customers and the expanded group types, and sends only
 * ARKIN_EVENT_FILTER to translateArkinEventFilter. That method loads the keys via
 * retrieveModelKeys, fetches the stored groups, asks SearchUtils for the current members, and
 * stores a rebuilt group when hasDiff reports a change. A single timestamp taken at the start of
 * the run is the as-of time for every read and the modification time for every write.
 */
package com.pelvanix.programs.groups.arkingroups;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.Membership;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.ArkinGroupUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class ArkinGroupTranslationTimedProgram extends BaseSDMProcessor {

    public static final String ARKIN_GROUP_TRANSLATION_NAMESPACE = ArkinGroupTranslationTimedProgram.class.getSimpleName();
    /**
     * Key under which the per-customer TimeTracker records the time spent on all group types for
     * one customer.
     */
    private static final String CUSTOMER_TRANSLATION_TIME = "CUSTOMER_TRANSLATION_TIME";
    /**
     * Key for the time spent on event-filter translation, recorded inside the same tracker as the
     * customer total.
     */
    private static final String FILTER_TRANSLATION_TIME = "FILTER_TRANSLATION_TIME";

    public ArkinGroupTranslationTimedProgram() {
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // Each type in this list goes through the switch below; a type the switch does not name
        // only logs a warning and is not translated.
        List<ObjectType> groupTypes = dataModel.expandTypes(ObjectType.ARKIN_GROUP);
        // One SearchUtils instance is built per run and shared by every customer and group.
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true, true);

        // Taken once per run and passed everywhere, so a customer processed minutes later still
        // reads and stamps data as of this same moment.
        long time = Clock.instance().getCurrentTimeMillis();
        // emptyIfNull turns a null customer list into an empty loop, and get() blocks until the
        // customer store answers.
        for (int customerId : CollectionUtils.emptyIfNull(configStore.getCustomerStore().listCustomers().get())) {

            TimeTracker ctracker = new TimeTracker();
            ctracker.start(CUSTOMER_TRANSLATION_TIME);
            logger.info("Executing arkin group translation program for customer {}", customerId);

            for (ObjectType groupType : groupTypes) {
                logger.info("Executing for group type {}", groupType);
                switch (groupType) {
                    // Application and tier groups need no work here and fall through to break
                    // without logging.
                    case ARKIN_APPLICATION:
                    case ARKIN_TIER:
                        break;
                    case ARKIN_EVENT_FILTER:
                        // The filter timer runs inside the customer timer, so the tracker shows
                        // filter time as part of the customer total.
                        ctracker.start(FILTER_TRANSLATION_TIME);
                        translateArkinEventFilter(searchUtils, time, customerId);
                        ctracker.stop(FILTER_TRANSLATION_TIME);
                        break;
                    case ARKIN_POLICY_GROUP:
                        logger.info("Skipping translation for ARKIN_POLICY_GROUP");
                        break;
                    default:
                        logger.warn("Unexpected group type {}", groupType);
                        break;
                }
            }

            ctracker.stop(CUSTOMER_TRANSLATION_TIME);
            logger.info("Arkin group translation completed for customer {}. \nTracker info: \n{}", customerId, ctracker);
        }

        // The elapsed milliseconds for the whole run, measured from the snapshot time.
        logger.info("Translation completed for all customers. \n{}",
                Clock.instance().getCurrentTimeMillis() - time);

        // The run emits no messages, so the result is always absent.
        return Optional.absent();
    }

    /**
     * Asks the config store for every id of the given type under the _denorm property as of time
     * for one customer, blocks on the future, and keeps only the keys; Iterables.transform returns
     * a lazy view, so the mapping runs when the result is iterated.
     */
    private Iterable<ModelKey> retrieveModelKeys(ObjectType groupType, int customerId, long time)
            throws ExecutionException, InterruptedException {

        ListenableFuture<Iterable<ModelKey.WithTime>> future = ConfigStoreUtils.retrieveAllIdsAt(configStore, BaseCoreEntity.PropertyName._denorm.name(),
                groupType.getNumber(), time, customerId);

        return Iterables.transform(future.get(), withTime -> withTime.getModelKey());
    }

    private void translateArkinEventFilter(SearchUtils searchUtils, long time, int customerId) throws Exception {

        Iterable<ModelKey> allMKs = retrieveModelKeys(ObjectType.ARKIN_EVENT_FILTER, customerId, time);
        // No groups of this type at that time means there is nothing to translate.
        if(NullOrEmpty.isTrue(allMKs)) {
            return;
        }
        // Copies the lazy view into a list so the keys are materialized once for the fetch.
        List<ModelKey> modelKeyList = Lists.newArrayList(allMKs);
        List<ArkinGroup> oldArkinGroups = ArkinGroupUtils.fetchDenormObjects(configStore, modelKeyList, time);
        if(NullOrEmpty.isTrue(oldArkinGroups)) {
            return;
        }

        for (ArkinGroup oldGroup : oldArkinGroups) {
            // The membership type picks which object type is searched, and only that type's
            // entries are kept from the multimap below.
            ObjectType objectType = oldGroup.getMembership().getType();
            Multimap<ObjectType, ReferenceDO> members = searchUtils.getMembersForGroup(customerId, oldGroup, objectType, time);
            // Multimap.get returns an empty collection for an absent key, so a group with no
            // matches gets an empty set, not null, and a change to empty still counts as a
            // difference.
            Set<ReferenceDO> newMembers = Sets.newHashSet(members.get(objectType));
            logger.info("Group {} New computed members {}", oldGroup.getModelKey(), newMembers.size());

            // Both sides are sets, so duplicate references in the stored list collapse before the
            // comparison.
            Set<ReferenceDO> oldMembers = Sets.newHashSet(oldGroup.getMembership().getTranslatedMemberList());

            if (hasDiff(oldMembers, newMembers)) {
                ArkinGroup.Builder newGroup = oldGroup.toBuilder();
                Membership.Builder membershipBuilder = newGroup.getMembershipBuilder();
                // Clearing first makes this a full replacement; without it the new members would
                // be appended after the old ones.
                membershipBuilder.clearTranslatedMember();
                membershipBuilder.addAllTranslatedMember(newMembers);
                // The write is stamped with the run's snapshot time, and the previous
                // last-modified-by value is removed.
                newGroup.getInfoBuilder().setLastModifiedTimestamp(time);
                newGroup.getInfoBuilder().clearLastModifiedBy();

                logger.info("Storing Arkin Event Filter: {} newMembers {} oldMembers {}",
                        oldGroup.getModelKey(), newMembers.size(), oldMembers.size());

                // The group is stored under a key built from its own key, so the stored entry for
                // that group is overwritten.
                ModelKey mk = ModelKey.create(oldGroup.getModelKey());
                ConfigStoreUtils.storeDenormObject(configStore, mk, newGroup.build(), 0);
            }
        }
    }

    /**
     * Sizes that differ are already a change; with equal sizes the sets differ exactly when new
     * has an element missing from old, e.g. old {a,b} and new {a,c} give difference {c} and return
     * true, while new {b,a} gives an empty difference and returns false.
     */
    private boolean hasDiff(Set<ReferenceDO> oldMembers, Set<ReferenceDO> newMembers) {
        if(oldMembers.size() != newMembers.size()) {
            return true;
        }

        Sets.SetView<ReferenceDO> memDiff = Sets.difference(newMembers, oldMembers);
        logger.debug("Changed Arkin Group Members {}", memDiff);
        return NullOrEmpty.isFalse(memDiff);
    }

}
