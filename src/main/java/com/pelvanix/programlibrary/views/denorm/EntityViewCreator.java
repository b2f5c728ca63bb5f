/*
 * Builds denormalized views of one model entity asynchronously. getDenormView reads the entity's
 * _denorm property from a start-time source and reshapes its protobuf message by the view
 * definition: DELETE properties are cleared, and UPDATE reference lists are rebuilt with freshly
 * read names. When asked, it then attaches the denorm messages of related entities, which it finds
 * through an end-time source. createView wraps that result, plus the entity's events when
 * requested, in a ListView. Every join uses successfulAsList, so a failed branch leaves its part
 * of the view unset instead of failing the whole view.
 */
package com.pelvanix.programlibrary.views.denorm;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.PreconditionsWithLogger;
import com.pelvanix.datacontracts.EventDataUI;
import com.pelvanix.datacontracts.EventTypeUi;
import com.pelvanix.datacontracts.ListView;
import com.pelvanix.datacontracts.ModelKeyUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.datacontracts.denorm.DenormEntityView;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.i18n.vip.LocaleUtility;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.view.PropertyDefinition;
import com.pelvanix.model.view.ViewDefinition;
import com.pelvanix.model.view.ViewDefinitionType;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityViewCreator {
    private static Logger logger = LoggerFactory.getLogger(EntityViewCreator.class);

    protected final ConfigStore configStore;
    protected final DataModel dataModel;
    /**
     * Selects which of the object type's view definitions getDenormView loads.
     */
    private ViewDefinitionType viewDefinitionType;
    /**
     * Runs both transform stages of getDenormView, including the blocking wait for related objects
     * in the second stage.
     */
    private final ExecutorService viewDefExecutor;

    public EntityViewCreator(ConfigStore configStore, DataModel dataModel, ViewDefinitionType viewDefinitionType, ExecutorService viewDefExecutor) {
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.viewDefinitionType = viewDefinitionType;
        this.viewDefExecutor = viewDefExecutor;
    }

    /**
     * Tells createView whether to load events and for which window; timeFilter must be set
     * whenever includeEvents is true, because getEvents requires it.
     */
    public static class EventsSpec {
        public boolean includeEvents;
        public TimeSeriesFilter timeFilter;

        public EventsSpec(boolean includeEvents, TimeSeriesFilter timeFilter) {
            this.includeEvents = includeEvents;
            this.timeFilter = timeFilter;
        }

        public static EventsSpec newEventsSpec(TimeSeriesFilter timeFilter) {
            return new EventsSpec(true, timeFilter);
        }

        public static EventsSpec noEventsSpec() {
            return new EventsSpec(false, null);
        }

    }

    /**
     * The future yields null when the start source has no _denorm value for the key. With addView
     * and a view definition, a second stage adds related objects; if that stage throws, it logs
     * the error and yields the view as it stands.
     */
    public ListenableFuture<DenormEntityView> getDenormView(final ModelKey modelKey, IEntitySource startES, final IModelEntitySource endES, final boolean addView) throws Exception {
        logger.debug("START - getDenormView for {}", modelKey.getKey());

        // May be null when no definition exists for this object type and definition type; then the
        // message is returned unchanged and no related objects are added.
        final ViewDefinition viewDef = dataModel.getViewDefinition(ObjectType.valueOf(modelKey.getObjectType()), viewDefinitionType);
        ListenableFuture<DenormEntityView> f = Futures.transform(startES.get(modelKey, BaseCoreEntity.PropertyName._denorm.name()), new Function<IEntity, DenormEntityView>() {

                @Override
                @Nullable
                public DenormEntityView apply(@Nullable IEntity input) {
                    logger.debug("END - getDenormView for {}", modelKey.getKey());
                    if (input == null) {
                        logger.info("entity is NULL for {}", modelKey.getKey());
                        return null;
                    }

                    // Relies on the _denorm property of the start source resolving to a
                    // DenormEntity.
                    DenormEntity denormEntity = (DenormEntity) input;
                    return new DenormEntityView(modelKey.getKey(), denormEntity.getName(), getMessage(denormEntity, viewDef));
                }

        }, viewDefExecutor);

        if (viewDef != null && addView) {
            return Futures.transform(f, new Function<DenormEntityView, DenormEntityView>() {
                @Override
                @Nullable
                public DenormEntityView apply(@Nullable DenormEntityView input) {
                    try {
                        if (input == null) {
                            logger.info("Skip adding related objects as entity is NULL for {}", modelKey.getKey());
                            return null;
                        }
                        // Blocks an executor thread until every related-object fetch has settled.
                        return addRelatedObjectsToDenormView(input, modelKey, viewDef, endES).get();
                    } catch (Exception e) {
                        logger.error("Exception in adding related objects to entity" + modelKey, e);
                        return input;
                    }
                }
            }, viewDefExecutor);
        }

        return f;
    }

    /**
     * Returns the entity's message with DELETE properties cleared and UPDATE properties replaced.
     * For example, DELETE "tags" plus UPDATE "members" clears tags and sets members to rebuilt
     * name-and-key references. Property paths are matched only against top-level field names that
     * are set in the message.
     */
    private Message getMessage(DenormEntity denormEntity, ViewDefinition viewDef) {
        Iterable<PropertyDefinition> propsToDelete = viewDef == null ? Collections.<PropertyDefinition>emptyList() :
                Iterables.filter(viewDef.getPropertyDefList(), new Predicate<PropertyDefinition>() {
                    @Override
                    public boolean apply(@Nullable PropertyDefinition input) {
                        return input.getAction() == PropertyDefinition.ActionType.DELETE;
                    }
                });
        Iterable<PropertyDefinition> propsToUpdate = viewDef == null ? Collections.<PropertyDefinition>emptyList() :
                Iterables.filter(viewDef.getPropertyDefList(), new Predicate<PropertyDefinition>() {
                    @Override
                    public boolean apply(@Nullable PropertyDefinition input) {
                        return input.getAction() == PropertyDefinition.ActionType.UPDATE;
                    }
                });

        // With no DELETE or UPDATE entries, the original message is returned without being
        // rebuilt.
        if (Iterables.isEmpty(propsToDelete) && Iterables.isEmpty(propsToUpdate)) {
            return denormEntity.getMessage();
        }
        Message denormMsg = denormEntity.getMessage();
        // getAllFields holds only fields that are present, so a property absent from the message
        // has no descriptor and is skipped below.
        Map<Descriptors.FieldDescriptor, Object> desMap = denormMsg.getAllFields();
        Map<String, Descriptors.FieldDescriptor> nameToFD = new HashMap<>();
        for (Descriptors.FieldDescriptor fd : desMap.keySet()) {
            nameToFD.put(fd.getName(), fd);
        }


        Map<Descriptors.FieldDescriptor, Object> fdsToUpdate = Iterables.isEmpty(propsToUpdate) ?
                new HashMap<Descriptors.FieldDescriptor, Object>() : updateNameInRefDO(desMap, nameToFD, propsToUpdate);

        // Runs after the updates, so a property listed as both UPDATE and DELETE ends up cleared.
        if (!Iterables.isEmpty(propsToDelete)) {
            for (PropertyDefinition propertyDefinition : propsToDelete) {
                String property = propertyDefinition.getPropertyPath();
                Descriptors.FieldDescriptor fd = nameToFD.get(property);
                if (fd != null) {
                    fdsToUpdate.put(fd, null);
                }
            }
        }
        DynamicMessage.Builder b = DynamicMessage.newBuilder(denormMsg);
        for (Descriptors.FieldDescriptor fd : fdsToUpdate.keySet()) {
            // A null value marks a field to clear rather than to set.
            if (fdsToUpdate.get(fd) == null) {
                b.clearField(fd);
            } else {
                b.setField(fd, fdsToUpdate.get(fd));
            }
        }
        return b.build();
    }

    /**
     * For each UPDATE property, it reads the field as a list of reference messages and asks the
     * store, at the current time, for each referenced entity's _name. Each entry is rebuilt with
     * only the name and the model key, in the original order. A missing name becomes "". Any
     * failure is rethrown as a RuntimeException, which fails the whole getMessage call.
     */
    private Map<Descriptors.FieldDescriptor, Object> updateNameInRefDO(Map<Descriptors.FieldDescriptor, Object> desMap, Map<String, Descriptors.FieldDescriptor> nameToFD, Iterable<PropertyDefinition> propsToUpdate) {
        Map<Descriptors.FieldDescriptor, Object> updatedFds = new HashMap<>();

        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, Clock.instance().getCurrentTimeMillis());
        // Caps in-flight name lookups at 25 across all properties: acquire blocks until an earlier
        // lookup completes and its listener returns a permit.
        final int PERMITS = 25;
        Semaphore semaphore = new Semaphore(PERMITS);

        for (PropertyDefinition propertyDefinition : propsToUpdate) {
            List<Pair<ModelKey, ListenableFuture<String>>> futures = new ArrayList<>();
            String property = propertyDefinition.getPropertyPath();
            Descriptors.FieldDescriptor fd = nameToFD.get(property);
            if (fd == null) {
                continue;
            }
            // Assumes the matched field is a repeated message field that holds ReferenceDO-shaped
            // entries.
            Iterable<Message> msgs = (Iterable<Message>) desMap.get(fd);

            List<ReferenceDO> updatedRefs = new ArrayList<>();

            try {
                ListenableFuture<String> f;
                for (Message msg : msgs) {
                    ReferenceDO ref = ReferenceDO.newBuilder().mergeFrom(msg).build();
                    semaphore.acquire(1);
                    f = session.retrieve(ModelKey.create(ref.getModelKey()), BaseCoreEntity.PropertyName._name.name());
                    // The listener runs whether the retrieve succeeds or fails, so a failed lookup
                    // still returns its permit.
                    f.addListener(() -> semaphore.release(1),  MoreExecutors.directExecutor());
                    futures.add(new Pair<ModelKey, ListenableFuture<String>>(ModelKey.create(ref.getModelKey()), f));
                }

                String name;
                for (Pair<ModelKey, ListenableFuture<String>> p : futures) {
                    ListenableFuture<String> nameFuture = p.getValue();
                    if (nameFuture != null) {
                        name = nameFuture.get() == null ? "" : nameFuture.get();
                        ReferenceDO updateRef = ReferenceDO.newBuilder().setName(name)
                                .setModelKey(p.getKey().getKey()).build();
                        updatedRefs.add(updateRef);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The new list replaces the field's whole value, even when it ends up shorter because
            // a future was null.
            updatedFds.put(fd, updatedRefs);

        }
        return updatedFds;

    }

    /**
     * Mutates entityView in place and then returns it. For each property in the view definition,
     * it collects references: routes for a logical router, graph traversal otherwise. It skips
     * properties with no references, and PROTECTED_ADD properties whose reference count exceeds
     * the limit. It then fetches the denorm entities of the first count references, sorted by
     * name. Each property's fetched messages are added once all of that property's fetches have
     * settled.
     */
    @VisibleForTesting
    final ListenableFuture<DenormEntityView> addRelatedObjectsToDenormView(final DenormEntityView entityView, ModelKey modelKey, final ViewDefinition viewDefinition, IModelEntitySource entitySource) throws Exception {

        Map<String, List<ListenableFuture<IEntity>>> relatedObjectsViewMap = new HashMap<>();

        for (PropertyDefinition propertyDefinition : viewDefinition.getPropertyDefList()) {
            final String prop = propertyDefinition.getPropertyPath();
            final List<ListenableFuture<IEntity>> propFutureList = Lists.newArrayList();

            Set<Reference> refs = null;

            // routes are fetched from the router runtime rather than by graph traversal
            if (modelKey.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE && NullOrEmpty.isFalse(prop) && "routes".equals(prop)) {
                Set<Reference> routes = LogicalRouterRuntimeUtil.getRoutes(configStore, modelKey, entitySource.getTime());

                refs = Sets.newHashSet();
                refs.addAll(routes);
            } else {
                refs = getRelatedObjectReferences(modelKey, prop, new ModelGraph(entitySource, StoreProgramLibrary.schema));
            }

            logger.debug("Entity {} relatedObjects {} count {}", modelKey.getKey(), prop, refs.size());

            if (refs.isEmpty()) {
                continue;
            }

            // -1 means no limit was given.
            int count = -1;
            if (propertyDefinition.hasCount()) {
                count = propertyDefinition.getCount();
            }

            // Example: count 3 with 5 references skips a PROTECTED_ADD property. Count 0 skips it
            // whenever any reference exists, because 1 > 0.
            if (PropertyDefinition.ActionType.PROTECTED_ADD.equals(propertyDefinition.getAction()) && count >= 0 && refs.size() > count) {
                logger.info("skipping property {} for object {} due to its scale. Size of the collection ({}) is greater than specified limit ({})",
                    propertyDefinition.getPropertyPath(), modelKey, refs.size(), count);
                continue;
            }

            ArrayList<Reference> listRefs = Lists.newArrayList(refs);
            // Sorting by name, with null names treated as "", makes the truncated subset the names
            // that come first alphabetically.
            Collections.sort(listRefs, new Comparator<Reference>() {
                public int compare(Reference o1, Reference o2) {
                    String name1 = o1.getName() == null ? "" : o1.getName();
                    String name2 = o2.getName() == null ? "" : o2.getName();
                    return name1.compareTo(name2);
                }
            });

            int k = 0;
            for (Reference ref : listRefs) {
                propFutureList.add(entitySource.get(ref.getModelKey(), BaseCoreEntity.PropertyName._denorm.name()));
                k++;
                // Only a positive count truncates: with count 3 and 5 references, 3 are fetched,
                // but count 0 or -1 fetches all of them.
                if (count > 0 && k >= count) {
                    break;
                }
            }

            relatedObjectsViewMap.put(prop, propFutureList);
        }

        List<ListenableFuture<Void>> futureList = new ArrayList<>();
        for (final String prop : relatedObjectsViewMap.keySet()) {
            // successfulAsList yields null for each failed fetch, and those nulls are dropped
            // below. A property whose fetches all fail still gets an empty list.
            futureList.add(Futures.transform(Futures.successfulAsList(relatedObjectsViewMap.get(prop)), new Function<List<IEntity>, Void>() {
                @Override
                @Nullable
                public Void apply(@Nullable List<IEntity> entityList) {
                    List<Message> denormMsgList = new ArrayList<>();

                    logger.debug("Adding related objects key {}, size {}", prop, entityList.size());

                    for (IEntity entity : entityList) {
                        if (entity == null) {
                            continue;
                        }
                        denormMsgList.add(((DenormEntity) entity).getMessage());
                    }
                    entityView.addRelatedEntity(prop, denormMsgList);
                    return null;
                }
            }));
        }

        // Completes with entityView even when some per-property stage failed, because that stage's
        // result is only null in the list.
        return Futures.transform(Futures.successfulAsList(futureList), new Function<List<Void>, DenormEntityView>() {
            @Override
            @Nullable
            public DenormEntityView apply(@Nullable List<Void> input) {
                return entityView;
            }
        });
    }

    /**
     * Walks the path from the entity's key through the given property and gathers every Reference
     * it yields, whether a single value or inside a collection. Duplicates collapse in the set.
     * Non-reference items inside a collection are dropped silently, while non-reference elements
     * are logged.
     */
    private Set<Reference> getRelatedObjectReferences(ModelKey coreObject, String property, ModelGraph graph) {
        Set<Reference> refs = new HashSet<>();
        Processor<Vertex, Object> processor = (new PathProcessorBuilder(graph)).start(coreObject.getKey()).prop(property).build();
        while (processor.hasNext()) {
            Object rawElement = processor.next();
            if (rawElement instanceof Collection) {
                Collection coll = (Collection)rawElement;
                for (Object o : coll) {
                    if (o instanceof Reference) {
                        refs.add((Reference) o);
                    }
                }
            } else if (rawElement instanceof Reference) {
                refs.add((Reference) rawElement);
            } else {
                logger.error("Property {} is neither Ref nor ref collection", property);
            }
        }

        return refs;
    }

    /**
     * Virtual object types get a view whose config is just the key with an empty name, and nothing
     * is read from the store. Otherwise the config comes from the start timestamp, and related
     * objects and events come from the end source.
     */
    public <T extends PelvanixBaseUiObject> ListenableFuture<ListView<T>> createView(final ModelKey modelKey, long startTs, final EventsSpec eventsSpec, final IModelEntitySource endTsEntitySource, final boolean addView) throws Exception {
        logger.debug("START - createView for {}", modelKey.getKey());
        final ListView listView = new ListView();

        if(dataModel.isVirtualType(ObjectType.valueOf(modelKey.getObjectType()))) {
            listView.setConfig(new ModelKeyUI(modelKey, ""));
            logger.debug("END - createView for {}", modelKey.getKey());
            return Futures.immediateFuture(listView);
        }

        EntitySource startTsEntitySource = new EntitySource(startTs, configStore);
        List<ListenableFuture<Void>> futures = Lists.newArrayList();
        // The config becomes null when the entity is missing, and stays unset when the denorm
        // future fails.
        futures.add(Futures.transform(getDenormView(modelKey, startTsEntitySource, endTsEntitySource, addView),
                new Function<DenormEntityView, Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable DenormEntityView input) {
                listView.setConfig(input);
                return null;
            }
        }));

        if(eventsSpec.includeEvents) {
            // getEvents runs synchronously on the caller's thread; the already-set future only
            // lets its result join the same wait.
            SettableFuture<List<Map.Entry<EventTypeUi, List<EventDataUI>>>> f = SettableFuture.create();
            f.set(getEvents(modelKey, eventsSpec, endTsEntitySource));
            futures.add(Futures.transform(f, new Function<List<Map.Entry<EventTypeUi, List<EventDataUI>>>, Void>() {
                        @Override
                        @Nullable
                        public Void apply(@Nullable List<Map.Entry<EventTypeUi, List<EventDataUI>>> entries) {
                            listView.setEvents(entries);
                            return null;
                        }
                    }));
        }

        // The raw ListView is returned as ListView<T>, an unchecked conversion.
        return Futures.transform(Futures.successfulAsList(futures), new Function<List<Void>, ListView<T>>() {
            @Override
            @Nullable
            public ListView<T> apply(@Nullable List<Void> input) {
                logger.debug("END - createView for {}", modelKey.getKey());
                return listView;
            }
        });
    }

    /**
     * Returns events linked to the key within the time filter, localized and grouped by event
     * type. Event-type objects, and any failure while loading, yield an empty list; failures are
     * only logged.
     */
    protected List<Map.Entry<EventTypeUi, List<EventDataUI>>> getEvents(ModelKey modelKey, EventsSpec eventsSpec, IModelEntitySource entitySource) {
        PreconditionsWithLogger.checkNotNull(logger, eventsSpec.timeFilter, "eventsTimeFilter should not be null");
        logger.debug("START - getEvents for {}", modelKey.getKey());

        List<Map.Entry<EventTypeUi, List<EventDataUI>>> result = null;
        if(!dataModel.isEventType(ObjectType.valueOf(modelKey.getObjectType()))) {
            try {
                List<EventDataUI> events = EventUtils.toUIObjectsFuture(modelKey.getCustomerId(),
                    Arrays.asList(ObjectType.EVENT), Arrays.asList(modelKey), eventsSpec.timeFilter.startTime, eventsSpec.timeFilter.endTime, true, Integer.MAX_VALUE, true, entitySource).get();
                EventUtils.localizeEventDataUI(LocaleUtility.getLocale(), events, false);
                result = EventUtils.getListByType(events);
            } catch (Exception e) {
                logger.error("Ignoring", e);
            }
        }

        if(result == null) {
            // An empty list rather than null, so callers can iterate without a check.
            result = new LinkedList();
        }
        logger.debug("END - getEvents for {}", modelKey.getKey());
        return result;
    }
}
