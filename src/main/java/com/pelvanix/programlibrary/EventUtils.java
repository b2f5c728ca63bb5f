package com.pelvanix.programlibrary;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.DistributedFirewallApplyHostEventUI;
import com.pelvanix.datacontracts.DistributedFirewallApplyVMEventUI;
import com.pelvanix.datacontracts.EventBaseUI;
import com.pelvanix.datacontracts.EventDataUI;
import com.pelvanix.datacontracts.EventTypeUi;
import com.pelvanix.datacontracts.GenericNSXSystemEventUI;
import com.pelvanix.datacontracts.VersionUI;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.metricseval.SortSpec;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.events.EventContext;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.EventTypeState;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.programs.EventKey;
import com.pelvanix.programs.events.EventDisplayState;
import com.pelvanix.programs.events.EventStateManagerImpl;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIdUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.EventStateManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and static state, so both limits below apply to every caller in the
 * process at once.
 */
public class EventUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(EventUtils.class);
	
	/**
	 * Property path that isIpPropertyChange matches, case-insensitively, against each
	 * PropertyChange.
	 */
	private static final String PATH_IP_ADDRESS = "ipAddresses";
	private static final String SUFFIX_GENERIC_DIFF_PATH = ".modelKey.key";
	// maximum number of entities to query within one filter
	private static int maxEntitiesInEventsQuery = 1000;
	/**
	 * Passed as maxResults to every runner and used to cap requestedMaxItems in toUIObjectsFuture.
	 * No method here assigns it, so it stays 1000.
	 */
	private static int allowedMaxItems = 1000;
	/**
	 * Field matched in entity filters when includeSecondary is true; it is also always requested
	 * as an extra property on every runner.
	 */
	public static final String RELATED_ENTITIES_KEY = "__related_entities";
	/**
	 * Field matched in entity filters when includeSecondary is false; it is also always requested
	 * as an extra property on every runner.
	 */
	public static final String ANCHOR_ENTITIES_KEY = "anchorEntities.modelKey.key";
	
	// overrides maxEntitiesInEventsQuery when a positive value is given
	public static synchronized void initialize(int newMax) {
		// Zero or negative values are ignored, so the previous limit stays in force.
		if(newMax > 0) {
			logger.info("Setting maxEntitiesInEventsQuery={}", newMax);
			maxEntitiesInEventsQuery = newMax;
		}
	}
	
	/**
	 * Builds one Runner per index per chunk of entity keys. For example, 2500 keys with the
	 * default chunk size of 1000 against the changes index give three runners, filtering on 1000,
	 * 1000 and 500 keys. With no keys, each index gets a single runner without an entity filter.
	 */
	public static List<Runner> createQueryRunners(int customerId, 
			Iterable<ObjectType> eventTypes,
			List<ModelKey> entityKeys,
			long startDate,
			long endDate,
			boolean disableImplicitTimeAdjustment,
			boolean includeSecondary) 
	{
		List<Runner> runners = new ArrayList<>();		
		// Start and end are epoch milliseconds; the range is applied to every runner built below.
		TimeRange tr = new TimeRange(new DateTime(startDate), new DateTime(endDate));
		
		// Make sure input ot set has no duplicates, including Alert and Problem; Problem always wins
		Set<ObjectType> objectTypeSet = Sets.newHashSet(eventTypes);
		// ALERT is folded into PROBLEM so the two never produce separate, overlapping runners.
		if(objectTypeSet.contains(ObjectType.ALERT)) {
			objectTypeSet.remove(ObjectType.ALERT);
			objectTypeSet.add(ObjectType.PROBLEM);
		}
		
		// When both problems and changes are wanted, one query on the events index replaces them.
		// Every other requested type is dropped too. Example: {ALERT, CHANGE} becomes {PROBLEM,
		// CHANGE} above and then just {EVENT} here.
		if(objectTypeSet.contains(ObjectType.PROBLEM) && objectTypeSet.contains(ObjectType.CHANGE)) {
			// simply clean up the list and use events index
			objectTypeSet.clear();
			objectTypeSet.add(ObjectType.EVENT);
		}
		
		// corresponding queries
		for(ObjectType eventType : objectTypeSet) {
			String esQuery;
			// Any type other than CHANGE, PROBLEM or EVENT, INTENT included, throws here. The
			// exception aborts the whole method, so no runners are returned even for the types
			// that were valid.
			switch(eventType) {
				case CHANGE:
					esQuery = "changes";
					break;
				case PROBLEM:
					esQuery = "problems";
					break;
				case EVENT: 
					esQuery = "events";
					break;
				default:	
					String msg = String.format("Unsupported event type %s", eventType);
					throw new IllegalArgumentException(msg);
			}
			// A null or empty key list means no entity filter: only unarchived events in the time
			// range are matched.
			if(NullOrEmpty.isTrue(entityKeys)) {
				esQuery += " where archived = false ";
				runners.add(createRunner(customerId, esQuery, tr, disableImplicitTimeAdjustment));
			} else {
				// Outer loop steps through the keys one chunk at a time, so each runner's filter
				// ORs at most maxEntitiesInEventsQuery keys.
				for(int i=0; i<entityKeys.size(); i+= maxEntitiesInEventsQuery) {
					String filter = "(";
					int j=0;
					// Stops early on the last, partial chunk once index passes the end of the
					// list.
					for(j=0; j<maxEntitiesInEventsQuery; j++) {
						int index = i+j;
						if(index >= entityKeys.size()) {
							break;
						}
						
						// OR goes before every term except the first, so the filter never starts
						// or ends with a dangling OR.
						if(j!=0) {
							filter += " OR ";
						}
						// Keys are placed verbatim between double quotes. With includeSecondary
						// false and keys A and B, the full query becomes: changes where
						// (anchorEntities.modelKey.key = "A" OR anchorEntities.modelKey.key = "B")
						// and archived = false.
						filter += getFieldForQuery(includeSecondary) + " = \"" + entityKeys.get(index).getKey() + "\"";
					}
					// The archived filter is ANDed outside the parentheses, so it applies to the
					// whole OR group rather than only to the last key.
					filter += ") and archived = false ";
					runners.add(createRunner(customerId, esQuery + " where " + filter, tr, disableImplicitTimeAdjustment));
				}
			}
		}
		
		return runners;
	}

	/**
	 * Chooses which entity field a filter matches: related entities when includeSecondary is set,
	 * anchor entities otherwise.
	 */
	private static String getFieldForQuery(boolean includeSecondary) {
		if(includeSecondary) {
			return RELATED_ENTITIES_KEY;
		}
		return ANCHOR_ENTITIES_KEY;
	}

	/**
	 * Each call builds its own QueryContext, QueryResultLoader and parser, so runners share no
	 * query state. The runner starts at offset 0 and asks for at most allowedMaxItems results.
	 */
	private static Runner createRunner(int customerId, String esQuery, TimeRange tr, boolean disableImplicitTimeAdjustment) {
		logger.info("creating runner for q={}", esQuery);
		// The context uses UTC so the time range and any implicit adjustment are taken in UTC.
		QueryContext context = QueryContext.create(DateTimeZone.UTC);
		context.setTimeRange(tr);
		context.setIncludeFacets(false);
		// Implicit sorting is off because ordering is done later by DocIdUtils.sortByTsAndTrim
		// after all runners are merged.
		context.setDisableImplicitSort(true);
		context.setImplicitTimeRangeAdjustmentDisabled(disableImplicitTimeAdjustment);
		// Every client and store comes from the ResourceManager held by
		// FunctionLibraryQueryParams.
		ResourceManager resourceManager = FunctionLibraryQueryParams.getResourceManager();
		QueryResultLoader resultLoader = new QueryResultLoader(resourceManager.getEsClient(),
				resourceManager.getMetricStore(),
				resourceManager.getConfigStore(),
				resourceManager.getDataModel(),
				resourceManager.getSchema());
		QueryParser parser = new QueryParser(esQuery, FunctionLibraryQueryParams.getResourceManager().getDataModel(), resultLoader, context);
		QuerySemantics qs = parser.interpret();
		// Both entity fields are requested whichever field the filter used.
		Set<String> extraProps = Sets.newHashSet(RELATED_ENTITIES_KEY, ANCHOR_ENTITIES_KEY);
		return new Runner(customerId, 
				resourceManager.getEsClient(), 
				resourceManager.getMetricStore(),
				resourceManager.getConfigStore(), 
				resourceManager.getDataModel(),
				resourceManager.getSchema(),
				resultLoader, 
				qs,
				0,     			// offset 
				allowedMaxItems,    // maxResults
				extraProps,
				context);
	}
	
	/**
	 * runs a batch of runners and converts results into DocIds type,
	 * which is further handy for merge/de-duplication.
	 */
	public static ListenableFuture<DocIds> toDocumentIdsFuture(List<Runner> runners) throws Exception {
		// execute runners in parallel and produce document ids futures
		long time = CommonUtils.perfLog(logger, "START: toDocumentIdsFuture: Converting runners to documentIds", 0);
		// A null runner list becomes empty, which yields an empty list of futures to merge.
		List<ListenableFuture<DocIds>> documentIdFutures = new ArrayList<>();
		for (Runner runner: CollectionUtils.emptyIfNull(runners)) {
			// Calling execute starts each runner here, so all runners run at the same time rather
			// than one after another.
			documentIdFutures.add(Runner.toDocIdsFuture(runner.execute()));
		}
		// merge document ids
		ListenableFuture<DocIds> documentIdFuture = Futures.transform(
				Futures.successfulAsList(documentIdFutures),
				lists -> {
					if(lists == null) return null; 
					// Merges the per-runner DocIds and drops duplicates, so an event matched by
					// two chunks or two indexes is returned once.
					DocIds results = DocIdUtils.mergeAndDedup(lists, false);
					logger.info("Runners returned {} documentIds for events", results.size());
					return results;
				});
		// This END is logged once the futures are wired, before any runner finishes, so it does
		// not measure query time.
		CommonUtils.perfLog(logger, "END: toDocumentIdsFuture: converted runners to documentIds", time);
		return documentIdFuture;
	}

	/**
	 * given params for runner, executes an asynchronous query runner 
	 * and converts results into DocIds type,
	 * which is further handy for merge/de-duplication.
	 */
	public static ListenableFuture<DocIds> toDocumentIdsFuture(int customerId, 
			Iterable<ObjectType> eventTypes,
			List<ModelKey> entityKeys,
			long startDate,
			long endDate,
			boolean disableImplicitTimeAdjustment,
			boolean includeSecondary) throws Exception 
	{
		// Same as the runner overload, but builds the runners from the query parameters first.
		return toDocumentIdsFuture(createQueryRunners(customerId, eventTypes, entityKeys, startDate, endDate, disableImplicitTimeAdjustment, includeSecondary));
	}
	
	/**
	 * given params, executes an asynchronous query runner synchronously
	 * and converts results into DocIds type,
	 * which is further handy for merge/de-duplication.
	 */
	public static DocIds toDocumentIds(int customerId, 
			Iterable<ObjectType> eventTypes,
			List<ModelKey> entityKeys,
			long startDate,
			long endDate,
			boolean disableImplicitTimeAdjustment,
			boolean includeSecondary) throws Exception {
		// Blocks the calling thread until every runner has finished and the merge is done.
		// Failures surface from get as an ExecutionException.
		return toDocumentIdsFuture(customerId, eventTypes, entityKeys, startDate, endDate, disableImplicitTimeAdjustment, includeSecondary).get();
	}
	
	/**
	 * Given DocIds, fetches events and converts them into EventDataUI objects.
	 * 
	 * The versions taken from the DocIds are attached to the resulting UI objects.
	 */
	public static ListenableFuture<List<EventDataUI>> toUIObjectsFuture(int customerId,DocIds docIds, IModelEntitySource entitySource) throws Exception {
		// Fetches one BaseEvent per doc id through entitySource, converts them in parallel, then
		// stamps each UI object with the version taken from its doc id.
		long time = CommonUtils.perfLog(logger, "toUIObjectsFuture: START", 0);
		// Null or empty ids give an already completed future holding an empty mutable list, and no
		// fetch is started.
		if(DocIds.isNullOrEmpty(docIds)) {
			return Futures.immediateFuture(new ArrayList<>());
		}
		List<ListenableFuture<BaseEvent>> eventFutures = Lists.newArrayList();
		// Versions are keyed by model key string only, so a key seen twice at different timestamps
		// keeps the version from its last visit.
		final Map<String, VersionUI> versions = new HashMap<>(docIds.size());
		// Visits each doc id with its timestamp, end timestamp and status. The fetch and the
		// version entry are recorded together for each doc.
		docIds.docIdVersionIter((idx, cid, ot, oid, ts, name, endTs, status) -> {
			try {
				ModelKey mk = new ModelKey(cid, ot, oid);
				// The fetch is pinned to the doc's timestamp, so the event is read as it was at
				// that time.
				eventFutures.add(entitySource.getEvent(new ModelKey.WithTime(mk, ts)));
				versions.put(mk.getKey(), UiObjectUtils.getVersion(ts, endTs, status));
				return true;
			} catch(Exception e) {
				// Checked exceptions are rethrown unchecked. They escape the iteration and the
				// method, so no future is returned.
				throw Throwables.propagate(e);
			}
		});
		
		// this will transform result futures into UI objects
		ListenableFuture<List<EventDataUI>> eventUiFutures = Futures.transformAsync(
				Futures.successfulAsList(eventFutures), 
				 input -> {
					 try {
						return toUIObjectsFuture(customerId,input, entitySource);
					 }
					 catch (Exception e) {
						logger.error("Caught exception while converting events to ui objects", e);
						return Futures.immediateFuture(Collections.emptyList());
					 }
				});
		// Walks the converted list and looks up each UI object's version by its model key. Null
		// entries are skipped, and a null list becomes an empty one.
		ListenableFuture<List<EventDataUI>> ret = Futures.transform(eventUiFutures, input -> {
				if(input == null) {
					return Collections.emptyList();
				}
				
				for(EventDataUI event: input) {
					if(event != null) {
						event.setVersion(versions.get(event.getModelKey()));
					}
				}
				
				return input;
		});
		
		CommonUtils.perfLog(logger, "toUIObjectsFuture: END", time);
		return ret;
	}
	
	
	/**
	 * given query parameters, produce a future of UI objects.
	 * 
	 */
	public static ListenableFuture<List<EventDataUI>> toUIObjectsFuture(int customerId, 
			Iterable<ObjectType> eventTypes,
			List<ModelKey> entityKeys,
			long startDate,
			long endDate,
			boolean disableImplicitTimeAdjustment,
			int requestedMaxItems,
			boolean includeSecondary,
			final IModelEntitySource entitySource) 
				throws Exception 
	{
		// The start log names the entity key only when exactly one key is given; otherwise it logs
		// an empty string.
		long time = CommonUtils.perfLog(logger, 0, "START: toUIObjectsFuture with entityKeys %s", entityKeys != null && entityKeys.size() == 1 ? entityKeys.get(0).getKey() : "");
		// create and execute runner to obtain document ids
		// and de-dup at this layer
		DocIds documentIds = toDocumentIds(customerId, eventTypes, entityKeys, startDate, endDate, disableImplicitTimeAdjustment, includeSecondary); 
		// With the default of 1000, a request for 5000 becomes 1000 while a request for 50 stays
		// 50. A non-positive allowedMaxItems would leave the request uncapped.
		if(allowedMaxItems>0) {
			requestedMaxItems = Math.min(allowedMaxItems, requestedMaxItems);
		}
		
		// sort by global sort value
		DocIds sortedList = DocIdUtils.sortByTsAndTrim(documentIds, SortSpec.Dir.DESC, requestedMaxItems);
		
		// this will transform result futures into UI objects
		ListenableFuture<List<EventDataUI>> result = toUIObjectsFuture(customerId, sortedList, entitySource); 
		
		CommonUtils.perfLog(logger, time, "END: toUIObjectsFuture with entityKeys");
		
		return result;
	}
	
	/**
	 * Runs synchronously despite returning a list directly. It returns null when no ids are found,
	 * when the id lookup fails, or when reading event contexts throws. A missing context only
	 * skips that one event.
	 */
	public static List<EventDisplayState> toEventDisplayStatesFuture(int customerId, 
			Iterable<ObjectType> eventTypes,
			List<String> eventKeys,
			long startTs,
			long endTs,
			ConfigStore configStore,
			SearchUtils searchUtils)
	{
		DocIds docIds = null;
		// Without event keys, every object of each requested type in the time range is collected.
		// eventTypes is iterated with no null check here, so it must not be null.
		if(NullOrEmpty.isTrue(eventKeys)) {
			// eventKeys is null or empty here
			docIds = new DocIds(customerId, BaseCoreEntity.PropertyName._canonical, 0, false);
			for(ObjectType objectType : eventTypes) {
				try {
					// A failing type is logged and skipped, so the remaining types still
					// contribute their ids.
					DocIdUtils.addAll(docIds, searchUtils.getAllObjectsBetween(customerId, objectType, startTs, endTs), false);
				} catch(Exception e) {
					logger.error("Failed searching all events of type {}", objectType, e);
				}
			}
		} else {
			// Event key strings are turned into ModelKeys and matched against the related-entities
			// field, because includeSecondary is true, with implicit time adjustment left on.
			List<ModelKey> entityKeys = ModelKey.toModelKey(eventKeys);
			try {
				docIds = toDocumentIdsFuture(
						createQueryRunners(customerId, eventTypes, entityKeys, startTs, endTs, false, true)
				).get();
			} catch (Exception e) {
				logger.error("Failed fetching document Ids", e);
			}
		}
		
		if(!DocIds.isNullOrEmpty(docIds)) {
			try {
				// A fresh state manager is built on every call, using the shared schema from
				// StoreProgramLibrary.
				EventStateManager eventStateManager = new EventStateManagerImpl(configStore, StoreProgramLibrary.schema);
				final List<EventDisplayState> eventDisplayStates = new ArrayList<>(docIds.size());
				
				docIds.docIdIter((idx, cid, ot, oid, ts) -> {
					ModelKey mk = new ModelKey(cid, ot, oid, false);
					EventContext eventContext = eventStateManager.getEventContext(new ModelKey.WithTime(mk, ts));
					// An event with no stored context is logged and left out; the rest are still
					// collected.
					if(eventContext == null) {
						logger.warn("No context for {}", mk);
						return true;
					}
					logger.info("Got:{}", eventContext);
					eventDisplayStates.add(new EventDisplayState(eventContext));
					return true;
				});
				return eventDisplayStates;
			} catch(Exception e) {
				logger.error("Failed fetching events", e);
			}
		}
		
		return null;
	}
	
	/**
	 * converts list of events to UI events. 
	 */
	public static ListenableFuture<List<EventDataUI>> toUIObjectsFuture(int customerId, Iterable<BaseEvent> storeEvents, final IModelEntitySource entitySource) throws Exception { 
		// Sizing the iterable walks it once just for the log, before it is walked again in the
		// conversion loop below.
		logger.info("Converting {} storeEvents", Iterables.size(storeEvents));
		long time = CommonUtils.perfLog(logger, "toUIObjectsFuture: START", 0);
		// Conversions run on the shared transform executor, one task per event.
		ListeningExecutorService es = TransformFunctionLibrary.getTransformServicesExecutor();
		List<ListenableFuture<EventDataUI>> futures = new ArrayList<>();
		for(final BaseEvent eventData: CollectionUtils.emptyIfNull(storeEvents)) {
			// A null event gets an already completed null future. This keeps the output aligned
			// with the input, so output position i always matches input position i.
			if(eventData == null) {
				futures.add(Futures.immediateFuture(null));
				continue;
			}
			futures.add( es.submit(new Callable<EventDataUI>(){
				@Override
				public EventDataUI call() throws Exception {
					// Builds the canonical-to-UI converter for EventDataUI and applies it to this
					// one event.
					return TransformFunctionLibrary.convertCanonicalObjectToUiObject(EventDataUI.class, customerId, entitySource).apply(eventData);
				}
			}));
		}
		
		// successfulAsList keeps input order and puts null where a conversion task failed, instead
		// of failing the whole list.
		ListenableFuture<List<EventDataUI>> allFutures = Futures.successfulAsList(futures);
		CommonUtils.perfLog(logger, "toUIObjectsFuture: END", time);
		return allFutures;
	}
	
	
	/**
	 * Maps UI event types to ObjectTypes. PROBLEM, CHANGE and INTENT map one-to-one, any other
	 * value is dropped, duplicates collapse, and a null input yields an empty set.
	 */
	public static Iterable<ObjectType> getObjectType(Iterable<EventTypeUi> eventTypes) {
		
		Set<ObjectType> objectTypes = new HashSet<>();
		for(EventTypeUi eventType: CollectionUtils.emptyIfNull(eventTypes)) {
			if(eventType == EventTypeUi.PROBLEM) {
				objectTypes.add(ObjectType.PROBLEM);
			} 
			if(eventType == EventTypeUi.CHANGE) {
				objectTypes.add(ObjectType.CHANGE);
			}
			if(eventType == EventTypeUi.INTENT) {
				objectTypes.add(ObjectType.INTENT);
			}
		}
		return objectTypes;
	}
	
	/**
	 * Convert the specified list of events into list where each event type
	 * has a separate list. Useful when we want to generate lists by event type. 
	 * 
	 * @param events
	 * @return List of pairs of (<EventType, List-of-Events>)
	 */
	public static List<Map.Entry<EventTypeUi, List<EventDataUI>>> getListByType(final Collection<EventDataUI> events) {
		// Always returns three entries in the fixed order CHANGE, PROBLEM, INTENT, even when a
		// list is empty. Each list is filled through the local reference held in its entry.
		List<Map.Entry<EventTypeUi, List<EventDataUI>>> eventTypeListMap = new LinkedList<>();
		
		List<EventDataUI> changes = new ArrayList<>();
		eventTypeListMap.add(new AbstractMap.SimpleEntry<>(EventTypeUi.CHANGE, changes));
		List<EventDataUI> problems = new ArrayList<>();
		eventTypeListMap.add(new AbstractMap.SimpleEntry<>(EventTypeUi.PROBLEM, problems));
		List<EventDataUI> intentAlerts = new ArrayList<>();
		eventTypeListMap.add(new AbstractMap.SimpleEntry<>(EventTypeUi.INTENT, intentAlerts));
		
		for(EventDataUI event: events) {
			// Null elements are skipped rather than grouped.
			if(event == null) continue;
			switch(event.getEventType()) {
				case CHANGE:
					changes.add(event);
					break;
				case PROBLEM:
					problems.add(event);
					break;
				case INTENT:
					intentAlerts.add(event);
					break;
				default: {
					// Events of any other type are logged and left out of every list.
					logger.error("event query returned non-event type: {}", event);
				}
			}
		}
		return eventTypeListMap;
	}
	
	/**
	 * Keeps only the String elements, in the set's iteration order. Null or empty input gives an
	 * empty mutable list.
	 */
	public static List<String> getEntities(final Set<Object> values) {
		List<String> entities = Lists.newArrayList();
		if(NullOrEmpty.isTrue(values)) {
			return entities;
		}
		for(Object value: values) {
			if(value instanceof String) {
				entities.add((String)value);
			}
		}
		return entities;
	}
	
	/**
	 * True only for a CREATE event whose model key carries the given object type's number;
	 * property group is not checked.
	 */
	public static boolean isCreateChangeEventOfOT(final ChangeEvent changeEvent, final ObjectType ot) {
		if(changeEvent.getEventType() != ChangeEventType.CREATE) {
			return false;
		}
		ModelKey entityMk = new ModelKey(changeEvent.getModelKey());
		return ot.getNumber() == entityMk.getObjectType();
	}
	
	
	/**
	 * True for an UPDATE with at least one change on a DX gateway association or VMC TGW SDDC
	 * attachment whose advertised-subnets field changed as an object property holding an old or
	 * new value.
	 */
	public static boolean isAdvertisedSubnetsChangeEvent(final ChangeEvent event) {
		if (!verifyUpdateEvent(event)) {
			return false;
		}
		ModelKey modelKey = ModelKey.create(event.getModelKey());
		if (modelKey.getObjectType() != ObjectType.AWS_DX_GATEWAY_ASSOCIATION_VALUE  &&
			modelKey.getObjectType() != ObjectType.VMC_TGW_SDDC_ATTACHMENT_VALUE) {
			return false;
		}
		// count visits every change instead of stopping at the first match, so each change is
		// logged before the result is known. The same pattern recurs in the predicates below.
		return event.getChangeList()
					.stream()
					.filter(c -> {
						logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}", event.getModelKey(),
								c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());
						return isObjectPropertyChangeEvent(c, AWSTGWAttachment.FieldsEnum.SUCCESSFULADVERTISEDSUBNETS.getFieldName());
					}).count() > 0;
	}

	/**
	 * The path must equal propertyName ignoring case, the change kind must be PROP_OBJECT, and at
	 * least one of old or new value must be non-empty.
	 */
	private static boolean isObjectPropertyChangeEvent(PropertyChange change, String propertyName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return (NullOrEmpty.isFalse(change.getOldValue()) || NullOrEmpty.isFalse(change.getNewValue())) &&
			   propertyName.equalsIgnoreCase(change.getPropertyPath()) &&
			   PropertyChangeType.PROP_OBJECT == change.getPropertyChangeType();
	}
	
	// Extract change event out of SDM
	public static ChangeEvent getChangeEvent(SelfDescribingMessageDO sdm){
		try {
			// A message with no payloads fails on this index and ends in the catch below.
			ByteString payload = sdm.getPayloads(0);
			if (sdm.getType().equals("com.pelvanix.model.change")) {
				return ChangeEvent.parseFrom(payload);
			}
			else {
				KeyMessage keyMessage = KeyMessage.parseFrom(payload);
				// The synthesized event is a canonical UPDATE spanning one millisecond. For time
				// 1000 it gets event and new timestamps 1000 and old timestamp 999. It carries no
				// property changes, so verifyUpdateEvent and the checks built on it return false
				// for it.
				ChangeEvent.Builder change = ChangeEvent
						.newBuilder()
						.setModelKey(keyMessage.getKey())
						.setEventType(ChangeEventType.UPDATE)
						.setPropertyGroup(BaseCoreEntity.PropertyName._canonical.name())
						.setEvtTimestamp(keyMessage.getTimeinstant())
						.setOldTimestamp(keyMessage.getTimeinstant() - 1)
						.setNewTimestamp(keyMessage.getTimeinstant());
	
				return change.build();
			}
		} catch (Exception e) {
			logger.error("Error in getting change event for sdm {}", sdm, e);
			// Parse and index errors are logged with the message and rethrown unchecked.
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Check if a NIC update event changed the NIC's layer2Network reference
	 *
	 * @param event the event.
	 * @return boolean true/false
	 */
	public static boolean isNicLayer2UpdateEvent(final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());
		// forNumber gives null for an unknown number; null fails every comparison below, so such
		// events return false.
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());

		if (objectType != ObjectType.VNIC &&   //VM, router instance nic object
				objectType != ObjectType.VMKNIC &&   //esx host nic
				objectType != ObjectType.ROUTER_INTERFACE) {
			return false;
		}

		return event.getChangeList()
				.stream()
				.filter(c -> {
					logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
							event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());

					return isLayer2PropertyChange(c, "layer2Network");
				})
				.count() > 0;
	}

	/**
	 * True for an UPDATE on one of the six L2 network types whose _numberedNetworkInterfaces
	 * reference collection had entries added or removed.
	 */
	public static boolean isLayer2NicUpdateEvent(final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());

		if (objectType != ObjectType.VXLAN_L2_NETWORK &&   //vxlan l2 virtual network
				objectType != ObjectType.VLAN_L2_NETWORK &&  //vlan l2 network
				objectType != ObjectType.NSXT_L2_NETWORK &&  //nsxt l2 network
				objectType != ObjectType.CUSTOM_L2_NETWORK &&   //custom l2 network
				objectType != ObjectType.NATIVE_L2_NETWORK &&   //native l2 network
				objectType != ObjectType.POLICYMANAGER_SEGMENT) {    //l2 network in extended l3 domain
			return false;
		}

		return event.getChangeList()
				.stream()
				.filter(c -> {
					logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
							event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());

					return isLayer2NicPropertyChange(c, "_numberedNetworkInterfaces");
				})
				.count() > 0;
	}

	/**
	 * Check if an AWS route's 'nextHop' update event
	 *
	 * @param event the event.
	 * @return boolean true/false
	 */
	public static boolean isAWSRouteNextHopUpdateEvent(final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());

		if(modelKey.getObjectType() == ObjectType.AWS_ROUTE_VALUE) {
			return event.getChangeList()
					.stream()
					.filter(c -> {
						logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(),
								c.getNewValue());
						return isAWSRoutePropertyChange(c, "nextHop");
					})
					.count() > 0;
		}
		
		return false;
	}
	
	/**
	 * Check if ROUTE_TABLE's 'routes' update event
	 * 
	 * @param event
	 * @return
	 */
	public static boolean isRouteTableRoutesUpdateEvent (final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());

		if(modelKey.getObjectType() == ObjectType.AWS_ROUTE_TABLE_VALUE) {
			return event.getChangeList()
					.stream()
					.filter(c -> {
						logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(),
								c.getNewValue());
						return isRouteTablePropertyChange(c, "routes");
					})
					.count() > 0;
		}
		
		return false;
	}
	
	/**
	 * Check if is VRF's 'routeTables' add or remove event
	 * 
	 * @param event
	 * @return
	 */
	public static boolean isAWSVRFRouteTableUpdateEvent (final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());

		if(modelKey.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
			return event.getChangeList()
					.stream()
					.filter(c -> {
						logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(),
								c.getNewValue());
						return isAWSVRFPropertyChange(c, "routeTables");
					})
					.count() > 0;
		}
		
		return false;
	}

	/**
	 * Check if is AWS VPN Gateway - VPN Connections add or remove event
	 * 
	 * @param event
	 * @return
	 */
	public static boolean isVpnGatewayVpnConnectionUpdateEvent (final ChangeEvent event) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey modelKey = ModelKey.create(event.getModelKey());

		if(modelKey.getObjectType() == ObjectType.AWS_VPN_GATEWAY_VALUE) {
			return event.getChangeList()
					.stream()
					.filter(c -> {
						logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(),
								c.getNewValue());
						return isVpnConnectionsPropertyChange(c, "vpnConnections");
					})
					.count() > 0;
		}
		
		return false;
	}
	
	/**
	 * Return whether there is a PropertyChange for the specified property
	 * 
	 * @param event
	 * @param proprtyPath
	 * @return
	 */
	public static boolean isAwsVpcPropertyUpdateEvent (final ChangeEvent event, String proprtyPath) {

		if (!verifyUpdateEvent(event)) {
			return false;
		}

		ModelKey.create(event.getModelKey());

		// Only the path vpnGateway is handled. Any other path is logged as an error and gives
		// false, and a null path throws on the switch.
		switch (proprtyPath) {
		case "vpnGateway":
			return event.getChangeList()
							.stream()
							.filter(c -> {
								logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}",
									event.getModelKey(),
									c.getPropertyPath(),
									c.getPropertyChangeType(),
									c.getOldValue(),
									c.getNewValue());
								return isVpnGatewayPropertyChange(c, "vpnGateway");
							})
							.count() > 0;
		default:
			logger.error("Invalid property path {}", proprtyPath);
			return false;
		}
	}
	
	/**
	 * Needs a reference-collection change on the named path, compared ignoring case, with at least
	 * one reference added or removed.
	 */
	public static boolean isAWSVRFPropertyChange(PropertyChange change, String vrfPropName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		
		return (NullOrEmpty.isFalse(change.getAddedToCollectionList()) || 
				NullOrEmpty.isFalse(change.getDeletedFromCollectionList())) &&
					vrfPropName.equalsIgnoreCase(change.getPropertyPath()) &&
					PropertyChangeType.PROP_REFERENCE_COLLECTION == change.getPropertyChangeType();
	}
	
	/**
	 * Same test as isAWSVRFPropertyChange: a reference-collection change on the given path with at
	 * least one addition or deletion.
	 */
	public static boolean isRouteTablePropertyChange(PropertyChange change, String routeTablePropName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		
		return (NullOrEmpty.isFalse(change.getAddedToCollectionList()) || 
				NullOrEmpty.isFalse(change.getDeletedFromCollectionList())) &&
					routeTablePropName.equalsIgnoreCase(change.getPropertyPath()) &&
					PropertyChangeType.PROP_REFERENCE_COLLECTION == change.getPropertyChangeType();
	}
	
	/**
	 * Unlike the collection checks, this one needs an object-kind change and looks at old and new
	 * values rather than added or deleted lists.
	 */
	private static boolean isAWSRoutePropertyChange(PropertyChange change, String propertyName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		// object property change with an old or new value
		return (NullOrEmpty.isFalse(change.getOldValue()) || NullOrEmpty.isFalse(change.getNewValue())) &&
				propertyName.equalsIgnoreCase(change.getPropertyPath()) &&
				PropertyChangeType.PROP_OBJECT == change.getPropertyChangeType();
	}
	
	/**
	 * Same outcome as isRouteTablePropertyChange, with the path and kind test delegated to
	 * matchInReferenceCollection.
	 */
	public static boolean isVpnConnectionsPropertyChange(PropertyChange change, String vpnConnectionPropPath) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return (NullOrEmpty.isFalse(change.getAddedToCollectionList()) || NullOrEmpty.isFalse(change.getDeletedFromCollectionList())) &&  
				matchInReferenceCollection(vpnConnectionPropPath, change);
	}
	
	/**
	 * Accepts either the reference path itself or the primitive path with .modelKey.key appended,
	 * as long as an old or new value is present.
	 */
	public static boolean isVpnGatewayPropertyChange(PropertyChange change, String vpnGatewayPropPath) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return (NullOrEmpty.isFalse(change.getOldValue()) || NullOrEmpty.isFalse(change.getNewValue())) && 
				(matchInReference(vpnGatewayPropPath, change) ||
				 matchInReferenceInPrimitive(vpnGatewayPropPath, change));
	}
	
	/**
	 * Same rule as isVpnGatewayPropertyChange; the path is whatever name the caller passes.
	 */
	public static boolean isLayer2PropertyChange(PropertyChange change, String layer2NetworkPropName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return (NullOrEmpty.isFalse(change.getOldValue()) || NullOrEmpty.isFalse(change.getNewValue())) &&
			   (matchInReference(layer2NetworkPropName, change) ||
			    matchInReferenceInPrimitive(layer2NetworkPropName, change)); 
	}

	/**
	 * Needs a reference-collection change on the given path with entries added or deleted; old and
	 * new values are ignored.
	 */
	public static boolean isLayer2NicPropertyChange(PropertyChange change, String layer2NetworkPropName) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return (NullOrEmpty.isFalse(change.getAddedToCollectionList()) || NullOrEmpty.isFalse(change.getDeletedFromCollectionList())) &&
				layer2NetworkPropName.equalsIgnoreCase(change.getPropertyPath()) &&
				PropertyChangeType.PROP_REFERENCE_COLLECTION == change.getPropertyChangeType();
	}

	/**
	 * Check if is VM NIC, VMKNIC, Router interface, AWS interface or Azure network interface IP update event
	 * 
	 * @param event the event.
	 * @return boolean true/false 
	 */
	public static boolean isNicIPUpdateEvent(@Nonnull final ChangeEvent event){
		Preconditions.checkNotNull(event, "ChangeEvent");
		
		logger.info("Check is nic ip change event for entity {}", event.getModelKey());
		
		if(event.getEventType() != ChangeEventType.UPDATE) {
			logger.info("ChangeEventType {} is not type of update for entity {}", event.getEvtTimestamp(), event.getModelKey());
			return false; 
		}
		
		if(event.getChangeCount() == 0)  {
			logger.info("Change count is 0 for entity {}", event.getModelKey());
			return false;
		}
		
		ModelKey modelKey = ModelKey.create(event.getModelKey());
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
		
		if(objectType != ObjectType.VNIC &&  //VM, router instance nic object
		   objectType != ObjectType.VMKNIC &&  //esx host nic
		   objectType != ObjectType.ROUTER_INTERFACE &&
		   objectType != ObjectType.AWS_INTERFACE &&
		   objectType != ObjectType.AZURE_NETWORK_INTERFACE) {
			return false;
		}
		
		return event.getChangeList()
				    .stream()
				    .filter(c -> {
				    	logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}", 
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());
				    	return isIpPropertyChange(c);
				    })
				    .count() > 0;
		
	}
	
	/**
	 * Same as isNicIPUpdateEvent restricted to VNIC, VMKNIC and router interfaces.
	 */
	public static boolean isNonCloudNicIPUpdateEvent(@Nonnull final ChangeEvent event){
		Preconditions.checkNotNull(event, "ChangeEvent");
		
		logger.info("Check is nic ip change event for entity {}", event.getModelKey());
		
		if(event.getEventType() != ChangeEventType.UPDATE) {
			logger.info("ChangeEventType {} is not type of update for entity {}", event.getEvtTimestamp(), event.getModelKey());
			return false; 
		}
		
		if(event.getChangeCount() == 0)  {
			logger.info("Change count is 0 for entity {}", event.getModelKey());
			return false;
		}
		
		ModelKey modelKey = ModelKey.create(event.getModelKey());
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
		
		if(objectType != ObjectType.VNIC &&  //VM, router instance nic object
		   objectType != ObjectType.VMKNIC &&  //esx host nic
		   objectType != ObjectType.ROUTER_INTERFACE) {
			return false;
		}
		
		return event.getChangeList()
				    .stream()
				    .filter(c -> {
				    	logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}", 
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());
				    	return isIpPropertyChange(c);
				    })
				    .count() > 0;
		
	}
	
	/**
	 * Same as isNicIPUpdateEvent restricted to AWS and Azure network interfaces.
	 */
	public static boolean isCloudNicIPUpdateEvent(@Nonnull final ChangeEvent event){
		Preconditions.checkNotNull(event, "ChangeEvent");
		
		logger.info("Check is nic ip change event for entity {}", event.getModelKey());
		
		if(event.getEventType() != ChangeEventType.UPDATE) {
			logger.info("ChangeEventType {} is not type of update for entity {}", event.getEvtTimestamp(), event.getModelKey());
			return false; 
		}
		
		if(event.getChangeCount() == 0)  {
			logger.info("Change count is 0 for entity {}", event.getModelKey());
			return false;
		}
		
		ModelKey modelKey = ModelKey.create(event.getModelKey());
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
		
		if(objectType != ObjectType.AWS_INTERFACE &&
		   objectType != ObjectType.AZURE_NETWORK_INTERFACE) {
			return false;
		}
		
		return event.getChangeList()
				    .stream()
				    .filter(c -> {
				    	logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}", 
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());
				    	return isIpPropertyChange(c);
				    })
				    .count() > 0;
		
	}
	
	/**
	 * Matches ipAddresses ignoring case, as a single object or a primitive collection. No old or
	 * new value is required, unlike the other property checks.
	 */
	public static boolean isIpPropertyChange(PropertyChange change) {
		Preconditions.checkNotNull(change, "PropertyChange");
		return PATH_IP_ADDRESS.equalsIgnoreCase(change.getPropertyPath()) &&
			  (PropertyChangeType.PROP_OBJECT == change.getPropertyChangeType() ||
			   PropertyChangeType.PROP_PRIMITIVE_COLLECTION == change.getPropertyChangeType());
	}

	/**
	 * Checks if event is for L2 l3Domain property update.
	 *
	 * @param event the event.
	 * @return boolean true/false
	 */
	public static boolean isLayer2L3DomainUpdateEvent(final ChangeEvent event) {
		// Delegates to the shared L2 check with the property name layer3Domain.
		return isLayer2PropertyChangeEvent(event, "layer3Domain");
	}

	/**
	 * Check event for extended L3 domain property update of l2 virtual network in extended l3 domain
	 *
	 * @param event the event
	 * @return boolean true/false
	 */
	public static boolean isL2ExtendedL3DomainUpdateEvent(ChangeEvent event) {
		// Delegates to the shared L2 check with the property name extendedL3Domain.
		return isLayer2PropertyChangeEvent(event, "extendedL3Domain");
	}

	/**
	 * Accepts the same six L2 network types as isLayer2NicUpdateEvent. It looks for a reference or
	 * reference-key change on the given property, which must carry an old or new value.
	 */
	public static boolean isLayer2PropertyChangeEvent(final ChangeEvent event, String propertyName) {
		if(event.getEventType() != ChangeEventType.UPDATE) {
			logger.info("ChangeEventType {} is not type of update for entity {}", event.getEvtTimestamp(), event.getModelKey());
			return false;
		}
		
		if(event.getChangeCount() == 0)  {
			logger.info("Change count is 0 for entity {}", event.getModelKey());
			return false;
		}
		
		ModelKey modelKey = ModelKey.create(event.getModelKey());
		ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
		
		if(objectType != ObjectType.VXLAN_L2_NETWORK &&   //vxlan l2 virtual network
				   objectType != ObjectType.VLAN_L2_NETWORK &&    //vlan l2 network
				   objectType != ObjectType.NSXT_L2_NETWORK &&    //nsxt l2 network
				   objectType != ObjectType.CUSTOM_L2_NETWORK &&   //custom l2 network
		           objectType != ObjectType.NATIVE_L2_NETWORK &&   //native l2 network
				   objectType != ObjectType.POLICYMANAGER_SEGMENT) {   //l2 segment in extended l3 domain
			return false;
		}
		
		return event.getChangeList()
				    .stream()
				    .filter(c -> {
				    	logger.info("Change event for entity={}, path={}, changeType={}, oldValue={}, newValue={}", 
								event.getModelKey(), c.getPropertyPath(), c.getPropertyChangeType(), c.getOldValue(), c.getNewValue());
				    	return isL3DomainPropertyChange(c, propertyName);
				    })
				    .count() > 0;
	}
	
	/**
	 * The property may change as a reference on its own path or as a primitive on the path plus
	 * .modelKey.key; an old or new value must be present.
	 */
	public static boolean isL3DomainPropertyChange(PropertyChange change, String layer3DomainPropName) {
		return (NullOrEmpty.isFalse(change.getOldValue()) || NullOrEmpty.isFalse(change.getNewValue())) &&
			   (matchInReference(layer3DomainPropName, change) ||
			    matchInReferenceInPrimitive(layer3DomainPropName, change)); 
	}
	
	
	/**
	 * Check if canonical create event of a nic, cloud network interfaces included
	 *
	 * @param changeEvent the ChangeEvent.
	 * @return boolean true/false
	 */
	public static boolean isNicCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
			BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.VNIC_VALUE ||
				   ot == ObjectType.VMKNIC_VALUE ||
				   ot == ObjectType.ROUTER_INTERFACE_VALUE ||
				   ot == ObjectType.AWS_INTERFACE_VALUE ||
				   ot == ObjectType.AZURE_NETWORK_INTERFACE_VALUE;
		} 
		return false;
	}

	public static boolean isCloudNicCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.AWS_INTERFACE_VALUE ||
					ot == ObjectType.AZURE_NETWORK_INTERFACE_VALUE;
		}
		return false;
	}

	public static boolean isNonCloudNicCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.VNIC_VALUE ||
				   ot == ObjectType.VMKNIC_VALUE ||
				   ot == ObjectType.ROUTER_INTERFACE_VALUE;
		}
		return false;
	}

	/**
	 * Check if AWS(type 603) VPC create event
	 *
	 * @param changeEvent the ChangeEvent.
	 * @return boolean true/false
	 */
	public static boolean isVPCCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.AWS_VPC_VALUE;
		}
		return false;
	}

	/**
	 * Check if CloudNetwork(type 1701) create event.
	 *
	 * @param changeEvent the ChangeEvent.
	 * @return boolean true/false
	 */
	public static boolean isCloudNetworkCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.CLOUD_NETWORK_VALUE;
		}
		return false;
	}

	public static boolean isVPCPeeringConnectionCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE;
		}
		return false;
	}
	
	public static boolean isVPNConnectionCreateEvent(final ChangeEvent changeEvent) {
		if(changeEvent.getEventType() == ChangeEventType.CREATE &&
		   BaseCoreEntity.PropertyName._canonical.name().equals(changeEvent.getPropertyGroup())) {
			int ot = ModelKey.create(changeEvent.getModelKey()).getObjectType();
			return ot == ObjectType.AWS_VPN_CONNECTION_VALUE;
		}
		return false;	
	}
	
	/**
	 * Check for Change event on the SD-WAN admin domain object type. 
	 * @param event
	 * @return
	 */
	public static boolean isSDWanDomainChangeEvent(final ChangeEvent event) {
		if (BaseCoreEntity.PropertyName._canonical.name().equals(event.getPropertyGroup())) {
			ModelKey modelKey = ModelKey.create(event.getModelKey());
			ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
			return objectType == ObjectType.VELOCLOUD_ADMIN_DOMAIN;
		}
		return false;
	}
	
	/**
	 * This implementation is only a helper function to avoid dup code. 
	 * and is generic to various "isXXXUpdateEvent" funcitons and
	 * not to be used outside.
	 * 
	 * @param event
	 * @return
	 */
	private static boolean verifyUpdateEvent(final ChangeEvent event) {
		Preconditions.checkNotNull(event, "ChangeEvent");
		
		if(event.getEventType() != ChangeEventType.UPDATE) {
			logger.info("Event type is not UPDATE {}", event.getModelKey());
			return false; 
		}
		
		if(event.getChangeCount() == 0)  {
			logger.info("Change count is 0 for entity {}", event.getModelKey());
			return false;
		}
		
		return true;
	}
	
	private static boolean matchInReferenceCollection(String property, PropertyChange change) {
		return (property.equalsIgnoreCase(change.getPropertyPath()) && PropertyChangeType.PROP_REFERENCE_COLLECTION == change.getPropertyChangeType());
	}
	private static boolean matchInReference(String property, PropertyChange change) {
		return (property.equalsIgnoreCase(change.getPropertyPath()) && PropertyChangeType.PROP_REFERENCE == change.getPropertyChangeType());
	}
	private static boolean matchInReferenceInPrimitive(String property, PropertyChange change) {
		// Matches the key path of a reference stored as a primitive. For property layer2Network,
		// the path LAYER2NETWORK.modelKey.key with kind PROP_PRIMITIVE matches, because case is
		// ignored.
		return ((property+".modelKey.key").equalsIgnoreCase(change.getPropertyPath()) && PropertyChangeType.PROP_PRIMITIVE == change.getPropertyChangeType());
	}
	
	/**
	 * Method to localize a single UIObject.
	 * 
	 * Currently this method only supports "EventDataUI" and "EventBaseUI" types.
	 * 
	 * Input are not localized if the type is not "EventDataUI" or "EventBaseUI".
	 * 
	 * @param locale
	 * @param uiObject
	 * @param localizeEventSeverity	Boolean flag on whether to localize the EventSeverity 
	 * 								values from EventInfo.
	 * 								(e.g. localize "Ok" to "確定" for Japanese).
	 */
	public static void localizeUIObject(Locale locale, PelvanixBaseUiObject uiObject, boolean localizeEventSeverity) {
		if(uiObject instanceof EventDataUI) {
			EventDataUI eventDataUI = (EventDataUI)uiObject;
			localizeEventDataUI(locale, eventDataUI, localizeEventSeverity);
		} else if (uiObject instanceof EventBaseUI) {
			EventBaseUI eventBaseUI = (EventBaseUI)uiObject;
			localizeEventBaseUI(locale, eventBaseUI, localizeEventSeverity);
		}
	}
	
	/**
	 * A null or empty list is a no-op; null elements are skipped by the single-object overload.
	 */
	public static void localizeEventDataUI(Locale locale, 
			List<EventDataUI> eventDataUIs,
			boolean localizeEventSeverity) {
		if(NullOrEmpty.isFalse(eventDataUIs)) {
			for(EventDataUI eventDataUI : eventDataUIs) {
				localizeEventDataUI(locale, eventDataUI, localizeEventSeverity);
			}
		}
	}
	
	/**
	 * Given EventDataUI, localize all localizable fields.
	 * 
	 * @param locale
	 * @param eventDataUI
	 */
	public static void localizeEventDataUI(Locale locale, 
			EventDataUI eventDataUI,
			boolean localizeEventSeverity) {
		if(null != eventDataUI) {
			EventBaseUI eventBaseUI = eventDataUI.getValue();
			if(null != eventBaseUI) {
				localizeEventBaseUI(locale, eventBaseUI, localizeEventSeverity);
			}
		}
	}
	
	/**
	 * Subtype-specific descriptions are translated first; the common fields are then translated
	 * for every subtype, including ones matched by no branch.
	 */
	private static void localizeEventBaseUI(Locale locale, 
			EventBaseUI eventBaseUI,
			boolean localizeEventSeverity) {
		
		if(eventBaseUI instanceof GenericNSXSystemEventUI) {
			GenericNSXSystemEventUI genericNSXSystemEventUI = (GenericNSXSystemEventUI)eventBaseUI;
			localizeGenericNSXSystemEventUI(locale, genericNSXSystemEventUI);
		} else if(eventBaseUI instanceof DistributedFirewallApplyHostEventUI) {
			DistributedFirewallApplyHostEventUI eventUI = (DistributedFirewallApplyHostEventUI)eventBaseUI;
			localizeDistributedFirewallApplyHostEventUI(locale, eventUI);
		} else if(eventBaseUI instanceof DistributedFirewallApplyVMEventUI) {
			DistributedFirewallApplyVMEventUI eventUI = (DistributedFirewallApplyVMEventUI)eventBaseUI;
			localizeDistributedFirewallApplyVMEventUI(locale, eventUI);
		}
		
		localizeEventBaseUICommonFields(locale, eventBaseUI, localizeEventSeverity);
	}
	
	/**
	 * The description is looked up as a plain key with no arguments, not through the mixed-key
	 * lookup used for messages.
	 */
	private static void localizeGenericNSXSystemEventUI(Locale locale,
			GenericNSXSystemEventUI genericNSXSystemEventUI) {
		if(null != genericNSXSystemEventUI.getNsxSystemEventKey() && 
				NullOrEmpty.isFalse(genericNSXSystemEventUI.getNsxSystemEventKey().getDescription())) {
			// GenericNSXSystemEventUI is NOT mixed key.
			genericNSXSystemEventUI.getNsxSystemEventKey().setDescription(
					I18nUtil.getMessage(
							locale,
							I18nComponent.EVENT_INFOS,
							genericNSXSystemEventUI.getNsxSystemEventKey().getDescription(),
							new Object[]{}));
		}
	}
	
	private static void localizeDistributedFirewallApplyHostEventUI(Locale locale,
			DistributedFirewallApplyHostEventUI distributedFirewallApplyHostEventUI) {
		if(null != distributedFirewallApplyHostEventUI.getFirewallSystemEvent() &&
				NullOrEmpty.isFalse(distributedFirewallApplyHostEventUI.getFirewallSystemEvent().getDescription())) {
			distributedFirewallApplyHostEventUI.getFirewallSystemEvent().setDescription(
					I18nUtil.getMessage(
							locale,
							I18nComponent.EVENT_INFOS,
							distributedFirewallApplyHostEventUI.getFirewallSystemEvent().getDescription(),
							new Object[]{}));
		}
	}
	
	private static void localizeDistributedFirewallApplyVMEventUI(Locale locale,
			DistributedFirewallApplyVMEventUI distributedFirewallApplyVMEventUI) {
		if(null != distributedFirewallApplyVMEventUI.getFirewallSystemEvent() &&
				NullOrEmpty.isFalse(distributedFirewallApplyVMEventUI.getFirewallSystemEvent().getDescription())) {
			distributedFirewallApplyVMEventUI.getFirewallSystemEvent().setDescription(
					I18nUtil.getMessage(
							locale,
							I18nComponent.EVENT_INFOS,
							distributedFirewallApplyVMEventUI.getFirewallSystemEvent().getDescription(),
							new Object[]{}));
		}
	}
	
	
	/**
	 * Empty or null fields are skipped. The name, severity, definedBy and impact type use plain
	 * key lookups, while the message uses the mixed-key lookup.
	 */
	private static void localizeEventBaseUICommonFields(Locale locale, EventBaseUI eventBaseUI,
			boolean localizeEventSeverity) {
		if(NullOrEmpty.isFalse(eventBaseUI.getName())) {
			eventBaseUI.setName(I18nUtil.getMessage(
					locale, 
					I18nComponent.EVENT_INFOS, 
					eventBaseUI.getName(), 
					new Object[]{}));
		}
		
		if(NullOrEmpty.isFalse(eventBaseUI.getMessage())) {
			eventBaseUI.setMessage(I18nUtil.getMixedKeyMessage(
					locale, 
					I18nComponent.EVENT_INFOS, 
					eventBaseUI.getMessage()));
		}
		
		if(NullOrEmpty.isFalse(eventBaseUI.getRecommendations())) {
			// The recommendations are replaced with a new ordered set. If two keys translate to
			// the same text, they collapse into one entry.
			eventBaseUI.setRecommendations(getLocalizedValues(locale, eventBaseUI.getRecommendations()));
		}
		
		// Severity is translated only when the caller asks for it.
		if(localizeEventSeverity && NullOrEmpty.isFalse(eventBaseUI.getEventSeverity())) {
			eventBaseUI.setEventSeverity(I18nUtil.getMessage(
					locale, 
					I18nComponent.EVENT_INFOS, 
					eventBaseUI.getEventSeverity(), 
					new Object[]{}));
		}
		
		if(NullOrEmpty.isFalse(eventBaseUI.getDefinedBy())) {
			eventBaseUI.setDefinedBy(I18nUtil.getMessage(
					locale, 
					I18nComponent.EVENT_INFOS, 
					eventBaseUI.getDefinedBy(), 
					new Object[]{}));
		}
		
		if(NullOrEmpty.isFalse(eventBaseUI.getEventImpactType())) {
			eventBaseUI.setEventImpactType(I18nUtil.getMessage(
					locale,
					I18nComponent.EVENT_INFOS,
					eventBaseUI.getEventImpactType(),
					new Object[] {}));
		}
	}
	
	/**
	 * Input EventDisplayState List will be modified to contain
	 * localized fields for Event objects.
	 * 
	 * The fields include:
	 * 	- name
	 *  - message
	 *  - description
	 *  - recommendations
	 *  - definedBy
	 *  - eventImpactType
	 *  
	 * @param locale
	 * @param events
	 */
	public static void localizeEventDisplayState(Locale locale, List<EventDisplayState> events) {
		if(null == events) return;
		for(EventDisplayState displayState : events) {
			if(null == displayState) continue;
			
			BaseEvent baseEvent = (BaseEvent)displayState.getEvent();
			if(null == baseEvent) continue;
			
			if(NullOrEmpty.isFalse(baseEvent.getName())) {
				baseEvent.setName(I18nUtil.getMessage(
						locale, 
						I18nComponent.EVENT_INFOS, 
						baseEvent.getName(), 
						new Object[]{}));
			}
			
			if(NullOrEmpty.isFalse(baseEvent.getMessage())) {
				baseEvent.setMessage(I18nUtil.getMixedKeyMessage(
						locale, 
						I18nComponent.EVENT_INFOS, 
						baseEvent.getMessage()));
			}
			
			if(NullOrEmpty.isFalse(baseEvent.getDescription())) {
				baseEvent.setDescription(I18nUtil.getMixedKeyMessage(
						locale, 
						I18nComponent.EVENT_INFOS, 
						baseEvent.getDescription()));
			}
			
			if(NullOrEmpty.isFalse(baseEvent.getDefinedBy())) {
				baseEvent.setDefinedBy(I18nUtil.getMessage(
						locale, 
						I18nComponent.EVENT_INFOS, 
						baseEvent.getDefinedBy(), 
						new Object[]{}));
			}
			
			if(NullOrEmpty.isFalse(baseEvent.getRecommendations())) {
				baseEvent.setRecommendations(getLocalizedValues(locale, baseEvent.getRecommendations()));
			}
			
			if(NullOrEmpty.isFalse(baseEvent.getEventImpactType())) {
				baseEvent.setEventImpactType(I18nUtil.getMessage(
						locale,
						I18nComponent.EVENT_INFOS,
						baseEvent.getEventImpactType(),
						new Object[] {}));
			}
			
		}
	}
	
	/**
	 * Translates each key through the mixed-key lookup, in input order, into a new set; null or
	 * empty input gives an empty set.
	 */
	private static Set<String> getLocalizedValues(Locale locale, Set<String> keySet) {
		Set<String> valueSet = new LinkedHashSet<>();
		if(NullOrEmpty.isFalse(keySet)) {
			for(String key : keySet) {
				valueSet.add(I18nUtil.getMixedKeyMessage(
						locale, 
						I18nComponent.EVENT_INFOS, 
						key));
			}
		}
		return valueSet;
	}
	
	/**
	 * Input are not modified, but return new object 
	 * @param locale
	 * @param eventTypeState
	 * @return
	 */
	public static EventTypeState localizeEventTypeState(Locale locale, EventTypeState eventTypeState) {
		EventTypeState.Builder etsBuilder = eventTypeState.toBuilder();
		
		String displayName = I18nUtil.getMessage(
				locale, 
				I18nComponent.EVENT_INFOS, 
				etsBuilder.getDisplayName(), 
				new Object[]{});
		String helpText = I18nUtil.getMixedKeyMessage(
				locale, 
				I18nComponent.EVENT_INFOS, 
				etsBuilder.getHelpText());
		
		etsBuilder.setDisplayName(displayName);
		etsBuilder.setHelpText(helpText);
		
		return etsBuilder.build();
	}
	
    /**
     * A plain holder with public, mutable fields and no logic; each list is null until a caller
     * assigns it.
     */
    public static class EventPostProcessContainer {
        public List<EventKey> nowOpenEvents;
        /**
         * Each entry pairs a string with an IEvent, as opposed to the EventKey lists around it.
         */
        public List<Map.Entry<String, IEvent>> newEvents;
        public List<EventKey> closedEvents;
        public List<EventKey> carriedOverEvents;

        public List<Map.Entry<String, IEvent>> dataMutableEvents;
    }
}
