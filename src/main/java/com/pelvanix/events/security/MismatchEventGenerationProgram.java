/*
 * Scans all NSX managers of a customer for configuration that conflicts across managers, and
 * returns the resulting problem events. generateEvents loads the managers once and hands the same
 * list to four generators, whose results are merged into one set. Segment mismatches come from
 * non-universal segment ranges that overlap across managers. IPSet mismatches come from IPSets
 * that share a name but differ in addresses or ranges. The segment and IPSet checks each return
 * nothing when their event type is disabled or only one manager exists. Each check wraps any
 * failure in a RuntimeException, so one failing check ends the whole run.
 */
package com.pelvanix.events.security;

import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.events.l2network.HostControlPlaneMismatchGenerator;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.Range;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.IPSetAssociation;
import com.pelvanix.model.core.events.IPSetDefinitionMismatchEvent;
import com.pelvanix.model.core.events.ManagerSegmentAssociation;
import com.pelvanix.model.core.events.SegmentMismatchEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.RangeMerger;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.IPSetDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleSetDO;
import com.pelvanix.model.denormalized.RuleSetType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.SegmentRange;
import com.pelvanix.programs.ProblemDetectionBaseProgram;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public class MismatchEventGenerationProgram extends ProblemDetectionBaseProgram {



    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        long now = Clock.instance().getCurrentTimeMillis();

        // get a version only session
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        Set<IEvent> events = new HashSet<>();
        ObjectType objectType = ObjectType.NSX_MANAGER;
        // All NSX manager entities are loaded by their canonical property and passed to every
        // generator, so each check sees the same snapshot of managers.
        Iterable<IEntity> managers = getEntitiesFuture(session, sessionUtils, customerId, objectType, BaseCoreEntity.PropertyName._canonical.name()).get();
        events.addAll(new HostControlPlaneMismatchGenerator(now, customerId, configStore, logger, managers).generate());
        events.addAll(generateSegmentMismatchEvents(now, customerId, managers));
        events.addAll(generateIPSetMismatchEvents(now, customerId, managers));
        events.addAll(new VtepMismatchGenerator(now, customerId, configStore, logger, managers).generate());
        return events;
    }

    /**
     * Returns one SegmentMismatchEvent per merged range that two or more managers reach. Nothing
     * is produced for zero managers either, because the range maps stay empty.
     */
    private Set<IEvent> generateSegmentMismatchEvents(long now, int customerId, Iterable<IEntity> managers) {
        Set<IEvent> events = new HashSet<>();
        if (isEventDisabled(ObjectType.SegmentMismatchEvent)) return events;
        Stopwatch stopWatch = Stopwatch.createStarted();
        logger.debug("Starting SegmentMismatch ...CID {} current time {}", customerId, now);
        try {
            // With a single manager there is nothing to compare, so it returns before the
            // stopwatch result is logged.
            if (Iterables.size(managers) == 1) {
                logger.info("Only 1 manager - no need to do any checking - Segment");
                return events;
            }

            //Find all segment ranges for all each manager
            //create a multimap of segmentrange => nsx manager
            //merge segment ranges

            Multimap<SegmentRange, NSXManager> map = ArrayListMultimap.create();
            List<SegmentRange> ranges = new ArrayList<>();
            for (IEntity entity : managers) {
                NSXManager manager = (NSXManager) entity;
                for (SegmentRange sr : CollectionUtils.emptyIfNull(manager.getSegmentRanges())) {
                    if (!sr.isUniversal()) {
                        map.put(sr, manager);
                        ranges.add(sr);
                    }
                }
            }

            // The merger receives fresh objects that carry only start and end, so whatever it does
            // to its input does not reach the managers' own SegmentRange objects.
            List<? extends Range> merged = RangeMerger.mergeOverlapping(copy(ranges));

            //find the intersections now so that Range->List<NSXManager>
            Multimap<Range, NSXManager> mergedMap = HashMultimap.create();
            // Each original range is matched to the first merged range that encloses it, and the
            // break stops it from being counted twice. Example: if A has 1000-2000, B has
            // 1500-2500 and C has 5000-6000, and these merge into 1000-2500 and 5000-6000, then
            // 1000-2500 maps to {A, B} and 5000-6000 maps to {C}.
            for (SegmentRange range : ranges) {
                for (Range mergedRange : merged) {
                    if (mergedRange.encloses(range)) {
                        Collection<NSXManager> nsxManagers = map.get(range);
                        for (NSXManager manager : nsxManagers) {
                            mergedMap.put(mergedRange, manager);
                        }
                        break;
                    }
                }
            }

            // Only merged ranges reached by more than one distinct manager survive; in the example
            // only 1000-2500 with A and B remains, and C's range raises nothing.
            Multimap<Range, NSXManager> filteredMergedMap = HashMultimap.create();
            //Filter out the ranges that have just 1 manager
            for (Range range : mergedMap.keySet()) {
                Collection<NSXManager> nsxManagers = mergedMap.get(range);
                if (nsxManagers.size() > 1) {
                    for (NSXManager manager : nsxManagers) {
                        filteredMergedMap.put(range, manager);
                    }
                }
            }
            logger.debug("The final merged map {} ", filteredMergedMap.keySet());

            if (filteredMergedMap.size() > 0) {
                for (Range range : filteredMergedMap.keySet()) {
                    //create and event
                    logger.debug("Raising Segment mismatch event overlap range {}", range);
                    Collection<NSXManager> nsxManagers = filteredMergedMap.get(range);
                    // Each event gets a random guid, the program's class name as source and the
                    // PROBLEM type, so two runs never produce equal events for the same overlap.
                    SegmentMismatchEvent event = new SegmentMismatchEvent();
                    event.setObjectGuid(UUID.randomUUID().toString());
                    event.setSourceId(this.getClass().getSimpleName());
                    event.setEventType(ObjectType.PROBLEM);
                    event.setTimestampInMs(now);
                    events.add(event);
                    // Every involved manager becomes an anchor and a related entity. Its
                    // association list holds all of that manager's non-universal ranges, not only
                    // the ones inside the overlapping merged range.
                    for (NSXManager manager : nsxManagers) {
                        logger.debug("Adding Segment Association Entity : {}", manager.getManagerId());
                        for (SegmentRange sr : CollectionUtils.emptyIfNull(manager.getSegmentRanges())) {
                            if (!sr.isUniversal()) {
                                ManagerSegmentAssociation association = new ManagerSegmentAssociation();
                                association.setRange(sr);
                                association.setManager(Reference.createCanonicalRef(manager));
                                event.addSegmentAssociation(association);
                            }
                        }
                        event.addAnchorEntity(Reference.createCanonicalRef(manager));
                        event.addRelatedEntity(Reference.createCanonicalRef(manager));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed cast of a manager entity, ends the run rather than
            // returning partial events.
            String msg = "exception while generating events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        logger.info("Ending SegmentMismatch ...Elapsed Time {} ", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();
        return events;
    }

    /**
     * Collects the non-universal segment ranges of the given managers into one set, with
     * duplicates collapsed by SegmentRange equality.
     */
    private Set<SegmentRange> toRanges(Collection<NSXManager> nsxManagers) {
        Set<SegmentRange> ranges = new HashSet<>();
        for (NSXManager nsxManager : nsxManagers) {
            Set<SegmentRange> segmentRanges = nsxManager.getSegmentRanges();
            for (SegmentRange sr : segmentRanges) {
                if (!sr.isUniversal()) {
                    ranges.add(sr);
                }
            }
        }
        return ranges;
    }

    /**
     * The copies carry only start and end, so any other field of the original ranges is absent
     * from the merge input.
     */
    private List<SegmentRange> copy(List<SegmentRange> ranges) {
        List<SegmentRange> out = new ArrayList<>();
        for (SegmentRange range : ranges) {
            SegmentRange _range = new SegmentRange();
            _range.setStart(range.getStart());
            _range.setEnd(range.getEnd());
            out.add(_range);
        }
        return out;
    }


    /**
     * Finds IPSet names used by more than one IPSet object, and raises events for those whose
     * definitions differ across managers.
     */
    private Set<IEvent> generateIPSetMismatchEvents(long now, int customerId, Iterable<IEntity> managers) {
        Set<IEvent> events = new HashSet<>();
        if (isEventDisabled(ObjectType.IPSetDefinitionMismatchEvent)) return events;
        Stopwatch stopWatch = Stopwatch.createStarted();
        logger.debug("Starting IPSetDefinitionMismatch ...CID {} current time {}", customerId, now);


        EntitySource source = new EntitySource(now, configStore);
        // The fetch below uses the name index only when the data model marks the IPSet name as
        // indexable.
        boolean indexable = dataModel.isIndexable(ObjectType.IPSET, BaseCoreEntity.PropertyName._name.name());
        try {
            if (Iterables.size(managers) == 1) {
                logger.debug("Only 1 manager - no need to do any checking - IPSet Mismathc");
                return events;
            }
            configStore.getAllObjectsAt(customerId, ObjectType.IPSET.getNumber(), BaseCoreEntity.PropertyName._name.name(), now, (indexable) ? ConfigStore.Indexable.INDEX : ConfigStore.Indexable.NOINDEX);
            // Fetches every IPSet's (id, name) pair at the given time and unwraps the versioned
            // values, skipping null pairs. The call blocks until the store answers.
            Iterable<Pair<Long, String>> pairs = Futures.transform(configStore.getAllObjectsAt(customerId, ObjectType.IPSET.getNumber(), BaseCoreEntity.PropertyName._name.name(), now, (indexable) ? ConfigStore.Indexable.INDEX : ConfigStore.Indexable.NOINDEX), new Function<Iterable<Pair<Long, ConfigStore.ValueWithVersion<String>>> , Iterable<Pair<Long, String>>>() {
                @Override
                @Nullable
                public Iterable<Pair<Long, String>> apply(@Nullable Iterable<Pair<Long, ConfigStore.ValueWithVersion<String>>> valueWithVersions) {
                    List<Pair<Long,String>> retVal = Lists.newArrayList();
                    for(Pair<Long, ConfigStore.ValueWithVersion<String>> pair : valueWithVersions) {
                        if(pair != null) {
                            retVal.add(Pair.of(pair.getLeft(), pair.getRight().value));
                        }
                    }
                    return retVal;
                }
            }).get();
            // Grouping ids by name exposes shared names. Example: ids 11 and 12 both named "web"
            // give the set {11, 12}, while a name with a single id is dropped.
            Multimap<String, Long> map = HashMultimap.create();
            for (Pair<Long, String> pair : pairs) {
                map.put(pair.getRight(), pair.getLeft());
            }
            List<Set<Long>> duplicates = new ArrayList<>();
            for (String key : map.keySet()) {
                Set<Long> valuesSet = Sets.newHashSet(map.get(key));
                if (valuesSet.size() > 1) {
                    duplicates.add(valuesSet); // => detected duplicates
                }
            }
            // now check if these duplicates are indeed different across managers
            for (Set<Long> ids : duplicates) {
                processDuplicates(source, customerId, ids, now, events);
            }
        } catch (Exception e) {
            String msg = "exception while generating events";
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        logger.info("Ending IPSetDefinitionMismatch ...Elapsed Time {} ", stopWatch.elapsed(TimeUnit.MILLISECONDS));
        stopWatch.stop();
        return events;
    }

    /**
     * Loads each duplicate IPSet with its denormalized record and adds one
     * IPSetDefinitionMismatchEvent when the group spans managers and differs in definition.
     */
    private void processDuplicates(EntitySource source, int customerId, Set<Long> ids, long now, Set<IEvent> events) throws Exception {
        logger.debug("Processing duplicate IPSet CID {} IDS {}", customerId, ids);
        List<ListenableFuture<IEntity>> entityFutures = new ArrayList<>();
        List<ListenableFuture<IEntity>> denormFutures = new ArrayList<>();
        //Obtain Denorm and Entities
        for (Long id : ids) {
            ModelKey modelKey = ModelKey.create(customerId, ObjectType.IPSET.getNumber(), id);
            entityFutures.add(source.get(modelKey));
            denormFutures.add(source.get(modelKey, BaseCoreEntity.PropertyName._denorm.name()));
        }
        // successfulAsList turns failed loads into nulls, and removeNulls drops them, so a missing
        // or failing IPSet is left out of the comparison instead of aborting it.
        Iterable<IEntity> entities = CommonUtils.removeNulls(Futures.successfulAsList(entityFutures).get());
        Iterable<IEntity> denormEntities = CommonUtils.removeNulls(Futures.successfulAsList(denormFutures).get());

        // Group entities by manager and denorms by model key
        ImmutableListMultimap<ModelKey, IEntity> byManager = Multimaps.index(entities, new Function<IEntity, ModelKey>() {
            @Override
            public ModelKey apply(IEntity input) {
                return input.getManager().getModelKey();
            }
        });

        // uniqueIndex throws if two denorm entities share a model key, which fails the whole IPSet
        // check.
        ImmutableMap<ModelKey, IEntity> byKey = Maps.uniqueIndex(denormEntities, new Function<IEntity, ModelKey>() {
            @Override
            public ModelKey apply(IEntity entity) {
                return entity.getModelKey();
            }
        });

        //NO duplicates across managers
        if(byManager.keySet().size() == 1) {
            logger.info("No duplicates across managers - returning");
            return;
        }

        // Distinct address sets and range sets are counted through set equality. Example: copies
        // with addresses {a} and {b} and the same ranges give an address count of 2, so an event
        // is raised; identical copies give counts of 1 and are skipped.
        Set<Set<IpAddress>> addressesSet = new HashSet<>();
        Set<Set<IpAddressRange>> rangesSet = new HashSet<>();

        for (IEntity entity : entities) {
            IPSet ipSet = (IPSet) entity;
            logger.debug("Processing Entity : {} addr {} range {}", ipSet.getModelKey(), ipSet.getIpAddresses(), ipSet.getIpAddressRanges());
            addressesSet.add(ipSet.getIpAddresses());
            rangesSet.add(ipSet.getIpAddressRanges());
        }

        if (addressesSet.size() <= 1 && rangesSet.size() <= 1) {
            logger.debug("NOT raising event as SAME config {}", ids);
        } else {
            logger.info("Raising event add set {} range set {}", addressesSet.size(), rangesSet.size());
            IPSetDefinitionMismatchEvent event = new IPSetDefinitionMismatchEvent();
            event.setObjectGuid(UUID.randomUUID().toString());
            event.setSourceId(this.getClass().getSimpleName());
            event.setEventType(ObjectType.PROBLEM);
            event.setTimestampInMs(now);
            events.add(event);

            // Every IPSet in the group, including copies whose definitions match, is anchored on
            // the event together with its ancestors.
            for (IEntity entity : entities) {
                IPSet ipSet = (IPSet) entity;
                IPSetAssociation association = new IPSetAssociation();
                association.setIpSet(Reference.createCanonicalRef(ipSet));
                association.setAllAncestors(ipSet.getAllAncestors());
                logger.debug("Adding IPSet Association Entity : {}", association);
                event.addIpSetAssociation(association);
                event.addAnchorEntity(Reference.createCanonicalRef(entity));
                event.addRelatedEntity(Reference.createCanonicalRef(entity));
                event.addRelatedEntities(ipSet.getAllAncestors());
                // The denorm record, when present, is parsed into IPSetDO to list the rules that
                // use this IPSet.
                DenormEntity denorm = (DenormEntity) byKey.get(entity.getModelKey());
                if (denorm != null) {
                    IPSetDO ipSetDO = IPSetDO.newBuilder().mergeFrom(denorm.getMessage()).build();

                    // Indirect source and destination rules are stored on the association and also
                    // added as related entities, while direct rules are only added as related
                    // entities.
                    Set<Reference> srcs = rules(ipSetDO.getIndirectSrcRuleSetsList());
                    association.setSrcIndirectRules(Sets.newHashSet(srcs));
                    event.addRelatedEntities(srcs);
                    Set<Reference> dsts = rules(ipSetDO.getIndirectDstRuleSetsList());
                    association.setDstIndirectRules(Sets.newHashSet(dsts));
                    event.addRelatedEntities(dsts);

                    Set<Reference> directSrcs = rules(ipSetDO.getDirectSrcRuleSetsList());
                    event.addRelatedEntities(directSrcs);

                    Set<Reference> directDests = rules(ipSetDO.getDirectDstRuleSetsList());
                    event.addRelatedEntities(directDests);
                } else {
                    logger.debug("Denorm for IPSet {} {} does not exist", ipSet.getName(), ipSet.getModelKey().getKey());
                }
            }
        }
    }

    /**
     * Only NSX_STANDARD rule sets contribute their rule references, and other rule set types are
     * ignored.
     */
    private Set<Reference> rules(List<RuleSetDO> ruleSets) {
        Set<Reference> references = new HashSet<>();
        for (RuleSetDO ruleSet : ruleSets) {
            if (ruleSet.getType() == RuleSetType.NSX_STANDARD) {
                for (ReferenceDO ref : ruleSet.getRulesList()) {
                    logger.debug("Adding rule {} > {}", ref.getName(), ref.getModelKey());
                    references.add(Reference.createFromReferenceDO(ref));
                }
            }
        }
        return references;
    }




    /**
     * Produces text such as "name = a, name = b, ", with the separator also after the last name.
     */
    private String toNames(Iterable<IEntity> list) {
        StringBuilder sb = new StringBuilder();
        for (IEntity entity : list) {
            sb.append("name = ").append(entity.getName()).append(", ");
        }
        return sb.toString();
    }


    @Override
    public String getProgramKey() {
        // Matches the source id that is set on every event this program creates.
        return this.getClass().getSimpleName();
    }


    /**
     * Blocks until all model keys of the type are read, then returns a future that loads only the
     * given property of each entity.
     */
    private <X extends IEntity> ListenableFuture<Iterable<X>> getEntitiesFuture(ISession session, SessionUtils sessionUtils, int customerId, ObjectType objectType, String propertyName) throws Exception  {
        Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType, propertyName).get();
        return sessionUtils.getEntities(modelKeys, propertyName);
    }

}
