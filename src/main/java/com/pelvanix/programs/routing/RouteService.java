/*
 * Keeps a logical router's routes in the store: it fills in each route's guid, router reference
 * and next-hop endpoint IP reference, then writes the route under the canonical property. The
 * next-hop reference depends on a Layer 3 domain, chosen from the router's kind (physical, NAT,
 * NSX-T tier-0/tier-1, SR or DR) through session reads and model-graph traversals. updateRoutes
 * diffs the router's current route keys against a new set, writes every new route in parallel,
 * rewrites the route list in the router's runtime record and returns an inventory change message.
 * Bulk reads and writes run on the injected executor, with at most 25 tasks in flight at a time.
 */
package com.pelvanix.programs.routing;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteService {

  private static final String COMMA_SEPARATOR = ",";
  private final Logger     logger;
  private final ISession          session;
  private final int               customerId;
  private final InventoryUtils    inventoryUtils;
  private final SessionUtils      sessionUtils;
  /**
   * Runs the parallel route reads in updateRoutes and the parallel route writes in
   * createdAndUpdateRoutes.
   */
  private final ListeningExecutorService executor;
  private final EntityUtils entityUtils = new EntityUtils();
  /**
   * Shared by the relation lookup in getExtendedDomainOrDefault and the path traversal in
   * getLayer3DomainFromTier0.
   */
  private final com.pelvanix.graph.traversal.model.ModelGraph    modelGraph;

  public RouteService(int customerId, ISession session, ListeningExecutorService executor) {
    this.logger = LoggerFactory.getLogger(getClass().getName());
    this.session = session;
    this.customerId = customerId;
    this.inventoryUtils = new InventoryUtils(this.session);
    this.sessionUtils = new SessionUtils(session);
    this.executor = executor;
    this.modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
  }

  public void createRoute(LogicalRouter router, Route route) throws Exception {
    createRoute(router, route, null);
  }

  /**
   * A non-null domain is used as the next-hop domain as given, which lets updateRoutes work out
   * one domain for a whole batch; with null, setNextHop derives it for this route.
   */
  private void createRoute(LogicalRouter router, Route route, @Nullable Long domain) throws Exception {
    // The guid comes from the router's guid plus the route, so the same route on the same router
    // maps to the same stored object.
    if (null == route.getObjectGuid()) {
      route.setObjectGuid(RouterGuidUtils.getRouteGuid(router.getObjectGuid(), route));
    }
    if (null == route.getLogicalRouter()) { // add logicalRouter reference
      route.setLogicalRouter(Reference
          .createRef(router.getModelKey(), router.getObjectGuid(), PropertyName._canonical.name(), null));
    }
    setNextHop(router, route, domain);
    session.store(customerId, PropertyName._canonical.name(), route, DebugContext.create(getClass().getSimpleName()));
  }

  public void setNextHop(LogicalRouter router, Route route) throws Exception {
    setNextHop(router, route, null);
  }

  /**
   * Only a route with a next hop gets an endpoint IP reference; for any other route the reference
   * is cleared, so a stale reference from an earlier write is not kept.
   */
  private void setNextHop(LogicalRouter router, Route route, @Nullable Long domainVal) throws Exception {
    if (route.getNextHop() != null) {
      Long domain = domainVal;
      if (null == domain) {
        domain = getLayer3DomainForNexthop(router, route);
      }
      logRarely("For router={}, route modelKey={}, route={}, nexthop ip domain={}",
          router.getModelKey(), route.getModelKey(), route, domain);
      // The endpoint IP guid combines the next-hop IP with the domain, so the same IP in two
      // domains gives two distinct endpoint entities.
      String ipGuid = GuidUtils.getIPEntityGuid(route.getNextHopIp(), domain);
      Reference endpointIpRef = ProgramUtils.createRef(session.getConfigStore(), customerId, ipGuid,
          EndpointIPEntity.ENTITY_TYPE, PropertyName._canonical.name());
      route.setNextHopEndpointIPEntity(endpointIpRef);
    } else {
      route.setNextHopEndpointIPEntity(null);
    }
  }

  /**
   * Branch order decides the result: the physical/no-domain case is checked first, then the
   * inter-SR port case, then the two default-route cases, and the router's own domain is the
   * fallback. Since the first branch never reads the route, updateRoutes can pass a null route for
   * a physical router.
   */
  private long getLayer3DomainForNexthop(LogicalRouter router, Route route) throws Exception {
    if (router.getLayer3Domain() == null || router.isPhysicalRouter()) {
      // physical routers and routers without a domain use the default domain
      logRarely("Router {} is either physical or l2 is not set", router.getModelKey());
      // getOrCreateObjectIdWithStatus creates the default domain's id when it is missing, and
      // getLeft takes that id from the result.
      return session.getConfigStore()
          .getOrCreateObjectIdWithStatus(customerId, Layer3Domain.DEFAULT_DOMAIN).get().getLeft();
    }

    if (LogicalRouterHelper.isNsxtSRRouter(router) && NSXTHelper.isInterSrRI(route.getRouterInterface(), session)) {
      // if this SR router is using an inter-sr port for the route, take the domain extended over
      // the l2 network of the router interface
      logRarely("Route via inter-sr port {}", route.getModelKey());
      return getExtendedDomainOrDefault(route.getRouterInterface(), router.getLayer3Domain());
    } else if (route.isDefaultRoute() && (router.isNatEnabled()
        || LogicalRouterHelper.isNsxtRouter(router) && !LogicalRouterHelper.isNsxtDRRouter(router))) {
      // if router is natted or an nsxt non dr router and route is default route, then nexthop domain is parent domain
      logRarely("Router {} is nat enabled or nsxt non dr router and route {} is default",
          router.getModelKey(), route.getModelKey());
      return getParentLayer3Domain(router);
    } else if (route.isDefaultRoute() && LogicalRouterHelper.isNsxtDRRouter(router)
        && hasNoSibling(router)) {
      // if router is an nsxt dr router without sibling and route is default route, then nexthop domain is parent domain
      logRarely("Router {} is NSX-T DR and it has no SR sibling and route {} is default",
          router.getModelKey(), route.getModelKey());
      return getParentLayer3Domain(router);
    } else {
      // otherwise the nexthop endpoint belongs to the router's own domain
      logRarely("Router {} is non-natted or nsx-t dr router and route {} is non-default",
          router.getModelKey(), route.getModelKey());
      return router.getLayer3Domain().getModelKey().getObjectId();
    }
  }

  /**
   * Follows the router interface's layer 2 network to its extended L3 domain. With no interface,
   * or with nothing found on that path, it returns the router's own domain id.
   */
  private long getExtendedDomainOrDefault(Reference riRef, Reference layer3Domain) {
    if (riRef == null) {
      return layer3Domain.getModelKey().getObjectId();
    }
    Reference extDomain = entityUtils.getRelatedObject(
        modelGraph,
        riRef.getModelKey(),
        "layer2Network->extendedL3Domain",
        Reference.class);

    return extDomain!=null?extDomain.getModelKey().getObjectId():layer3Domain.getModelKey().getObjectId();
  }

  /**
   * True only when the router has a parent VRF that loads and lists exactly one child VRF. A
   * router with no parent VRF gives false, so its default route falls through to the router's own
   * domain.
   */
  private boolean hasNoSibling(LogicalRouter router) throws ExecutionException, InterruptedException {
    if (router.getParentVrf() == null) {
      return false;
    }
    LogicalRouter parentVrf = session.<LogicalRouter>get(router.getParentVrf().getModelKey(), PropertyName._canonical.name()).get();
    return parentVrf != null && parentVrf.getChildVrfs().size() == 1;
  }

  private long getParentLayer3Domain(LogicalRouter router) throws Exception {
    NsxFlowContext layer3Domain =
        session.<NsxFlowContext>get(router.getLayer3Domain().getModelKey(), PropertyName._canonical.name()).get();
    // A parent domain is used directly unless it is an NSX-T manager flow context. In that case,
    // or when there is no parent, the tier-0 lookup below is used for tier-1 routers.
    if (layer3Domain != null && layer3Domain.getParentDomain() != null
        && layer3Domain.getParentDomain().getModelKey().getObjectType() != ObjectType.NSXT_MANAGER_FLOW_CONTEXT_VALUE) {
      logRarely("Either L3Domain {} is null or parent domain is null", router.getLayer3Domain().getModelKey());
      return layer3Domain.getParentDomain().getModelKey().getObjectId();
    }
    // in case of NSX-T configuration, traverse tier-0 for parent domain
    if (LogicalRouterHelper.isNsxtT1SRRouter(router)) {
      return getLayer3DomainFromTier0(router, "parentVrf.routerDevice.linkedRouters.logicalRouters");
    } else if (LogicalRouterHelper.isNsxtTier1Router(router)) {
        return getLayer3DomainFromTier0(router, "routerDevice.linkedRouters.logicalRouters");
    }
    // otherwise fall back to the default domain
    return session.getConfigStore()
        .getOrCreateObjectIdWithStatus(customerId, Layer3Domain.DEFAULT_DOMAIN).get().getLeft();
  }

  /**
   * Walks the given relation path from the VRF, keeps only tier-0 routers and removes duplicates.
   * Only the first one is used: its domain if it has one, else the default domain.
   */
  private long getLayer3DomainFromTier0(LogicalRouter vrf, String relation) throws Exception {

    Processor<Vertex,ModelVertex> processor = new PathProcessorBuilder(modelGraph)
        .start(vrf.getModelKey().getKey())
        .rel(relation)
        .filterFunction(vertex -> {
          LogicalRouter tier0 = (LogicalRouter)((Vertex)vertex).getRawElement();
          return LogicalRouterHelper.isNsxtTier0Router(tier0);})
        .uniq()
        .build();

    if (processor.hasNext()) {
      LogicalRouter entity = (LogicalRouter)((ModelVertex)processor.next()).getRawElement();
      if (entity.getLayer3Domain() != null) {
        logRarely("L3Domain for tier0 {} is {}", vrf.getModelKey(), entity.getLayer3Domain().getModelKey());
        return entity.getLayer3Domain().getModelKey().getObjectId();
      }
    }

    return session.getConfigStore()
        .getOrCreateObjectIdWithStatus(customerId, Layer3Domain.DEFAULT_DOMAIN).get().getLeft();
  }

  public SelfDescribingMessageDO updateRoutes(Iterable<Route> newRoutes, LogicalRouter router, String type,
      @Deprecated boolean computeUnchangedRoutes) throws Exception {

    // get old routes
    Set<ModelKey> oldRoutes = Sets.newConcurrentHashSet();
    // With no type, every current route key counts as old. With a type, each old route is loaded
    // and kept only when its source protocol matches the type, ignoring case.
    if (null == type) {
      oldRoutes.addAll(LogicalRouterRuntimeUtil.getRouteMks(session, router));
    } else {
      int BATCH_SIZE = 25;
      List<ListenableFuture<?>> futures = new ArrayList<>();
      final Set<ModelKey> routes = LogicalRouterRuntimeUtil.getRouteMks(session, router);
      // The semaphore holds the loop back once 25 reads are pending; the next submit waits until
      // one finishes.
      Semaphore semaphore = new Semaphore(BATCH_SIZE);
      for (ModelKey oldRouteMk : routes) {
        semaphore.acquire(1);
        ListenableFuture<Void> f = executor.submit(() -> {
          Route oldRoute = session.<Route>get(oldRouteMk, PropertyName._canonical.name()).get();
          // Runs on executor threads, which is why oldRoutes is a concurrent set.
          if (oldRoute != null && type.equalsIgnoreCase(oldRoute.getSourceProtocol())) {
            oldRoutes.add(oldRouteMk);
          }
          return null;
        });
        // The permit is released when the future completes, whether it succeeded or failed, so a
        // failed read does not block the loop.
        f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
        futures.add(f);
      }
      // Waits for every read; any failed read makes get throw, and updateRoutes stops before it
      // changes anything.
      Futures.allAsList(futures).get();
    }

    // get new routes
    Reference logicalRouterRef = Reference
        .createRef(router.getModelKey(), router.getObjectGuid(), PropertyName._canonical.name(), null);
    Map<ModelKey, Route> newRoutesMap = Maps.newHashMap();

    // Each new route is stamped with this router's reference and gets a guid and a model key if it
    // lacks them. Two routes with the same model key collapse into one map entry, and the last one
    // wins.
    for (Route r : newRoutes) {
      // Set the logicalRouter reference on the route
      r.setLogicalRouter(logicalRouterRef);
      if (null == r.getObjectGuid()) {
        String routeGuid = RouterGuidUtils.getRouteGuid(router.getObjectGuid(), r);
        r.setObjectGuid(routeGuid);
      }
      if (null == r.getModelKey()) {
        ModelKey mk = new EntityUtils().getModelKeyFromGuid(session.getConfigStore(), customerId, r.getObjectGuid(),
            Route.ENTITY_TYPE, true);
        r.setModelKey(mk);
      }
      newRoutesMap.put(r.getModelKey(), r);
    }

    // get routes to be added and deleted
    Sets.SetView<ModelKey> routesToDelete = Sets.difference(oldRoutes, newRoutesMap.keySet());
    Set<ModelKey> routesToAdd = newRoutesMap.keySet();

    logger.info("Adding all routes for router {} = {}", router.getModelKey(), routesToAdd.size());
    logger.info("# of routes to delete for router {} = {}", router.getModelKey(), routesToDelete.size());

    if (logger.isDebugEnabled()) {
      logRouteUpdatesForRouter(router, oldRoutes, newRoutesMap);
    }

    // update LogicalRouterRuntime info
    LogicalRouterRuntimeInfo routerRuntime = sessionUtils
        .getOrCreateObject(customerId, router.getObjectGuid(), ObjectType.LOGICAL_ROUTER, PropertyName._runtime.getName());

    // all new routes are re-added to the runtime info below
    if (null == type) {
      // delete all old routes
      routerRuntime.setRoutes(Collections.emptySet());
    } else {
      // delete old routes of this type that are no longer present
      for (ModelKey modelKey : routesToDelete) {
        routerRuntime.deleteRoute(modelKey);
      }
    }
    // create and update routes
    Long domain = null;
    // For a physical router the domain is the same for every route, so it is looked up once here
    // and passed to each route write.
    if (router.isPhysicalRouter()) {
      domain = getLayer3DomainForNexthop(router, null);
    }
    createdAndUpdateRoutes(newRoutesMap, domain, router, routerRuntime);

    // update all object changes
    session.store(
        customerId,
        PropertyName._runtime.getName(),
        routerRuntime,
        DebugContext.create(RouteService.class.getName()));

    // Clear all route information from canonical
    LogicalRouterRuntimeUtil.clearRoutesFromCanonical(router);

    // Built from oldRoutes, so after a typed update the change covers only routes of that type.
    return inventoryUtils.getInventoryChangeSDM(Reference.toReferences(oldRoutes),
        Reference.toReferences(newRoutesMap.keySet()), getClass().getName());
  }

  /**
   * Writes every route in parallel, with at most 25 writes pending. Route keys are added to the
   * runtime record on the calling thread, and only after all writes have succeeded; if any write
   * fails, get throws and no key is added.
   */
  private void createdAndUpdateRoutes(Map<ModelKey, Route> routesMap, Long domain, LogicalRouter router,
      LogicalRouterRuntimeInfo routerRuntime) throws Exception {
    logger.info("createdAndUpdateRoutes called with {} routes", routesMap.size());
    int BATCH_SIZE = 25;
    List<ListenableFuture<Void>> futures = new ArrayList<>();
    Semaphore semaphore = new Semaphore(BATCH_SIZE);
    for (ModelKey mk : routesMap.keySet()) {
      semaphore.acquire(1);
      ListenableFuture<Void> f = executor.submit(() -> {
        createRoute(router, routesMap.get(mk), domain);
        return null;
      });
      f.addListener(() -> semaphore.release(1), MoreExecutors.directExecutor());
      futures.add(f);
    }
    Futures.allAsList(futures).get();
    for (ModelKey mk : routesMap.keySet()) {
      routerRuntime.addRoute(mk);
    }
  }

  private void logRouteUpdatesForRouter(LogicalRouter router, Set<ModelKey> oldRoutes,
      Map<ModelKey, Route> newRoutesMap) {
    String newRoutesLog = convertRoutesToLogFormat(newRoutesMap);
    // COMMA_SEPARATOR is passed as an argument that fills the third placeholder, placing a comma
    // between the old and new route lists.
    logRarely("Router {} [Old routes : {}] {} [New routes : {}]", router.getModelKey(), oldRoutes,
        COMMA_SEPARATOR, newRoutesLog);
  }

  /**
   * Renders each route as "(Network : n NextHop : h)" and joins the entries with commas, for
   * example "(Network : a NextHop : b),(Network : c NextHop : d)".
   */
  private String convertRoutesToLogFormat(Map<ModelKey, Route> routesMap) {
    // display only network and nexthop for logging purposes
    StringBuilder routesToLog = new StringBuilder();
    Joiner joiner = Joiner.on(COMMA_SEPARATOR);
    joiner.appendTo(routesToLog, Iterables.transform(routesMap.values(), new Function<Route, String>() {
      @Nullable @Override public String apply(@Nullable Route route) {
        return String.format("(Network : %s NextHop : %s)", route.getNetwork(), route.getNextHop());
      }
    }));
    return routesToLog.toString();
  }

  /**
   * Returns an already-completed empty future when the router is null, when reading its route keys
   * fails (the failure is only logged) or when it has no routes. Otherwise the routes are loaded
   * asynchronously from the canonical property.
   */
  public ListenableFuture<Iterable<Route>> getAllRoutes(LogicalRouter router) {
    if (router == null) {
      return Futures.immediateFuture(Collections.emptyList());
    }
    Set<ModelKey> routeMks = null;
    try {
      routeMks = LogicalRouterRuntimeUtil.getRouteMks(session, router);
    } catch (Exception e) {
      logger.error("Exception while getting routes for vrf={}", router.getModelKey(), e);
    }
    if (NullOrEmpty.isTrue(routeMks)) {
      return Futures.immediateFuture(Collections.emptyList());
    }
    return sessionUtils.getEntities(routeMks, BaseCoreEntity.PropertyName._canonical.name());
  }

  /**
   * The message is logged at info level only when CommonUtils.rare(0.1) returns true, so these
   * traces appear only on some calls.
   */
  private void logRarely(String format, Object... params) {
    if (CommonUtils.rare(0.1)) {
      logger.info(format, params);
    }
  }

}
