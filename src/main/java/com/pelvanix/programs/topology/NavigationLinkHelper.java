package com.pelvanix.programs.topology;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks if we can show navigation link to NAV page or not
 */
public class NavigationLinkHelper {

  // Search query for automation devices
  private static final String QUERY1 =
      "objects where __type = 825 or modelkey in (map modelkey of devices where logical != true and (Vendor in ('Arista', 'Juniper Networks', 'F5 Networks, Inc') or (Vendor = 'Cisco Systems, Inc.' and model not like 'ASA' and __type != 72) or (Vendor = 'Dell Inc.' and  (model like S52 or model like S4048)) or (vendor = 'Brocade' and model like mlx)))";

  // Search query for Firewall
  private static final String QUERY2 =
      "objects where modelkey in (map modelkey of device where __type in (170, 176) or model like asa) or __type in (804)";

  // Search query for F5 LB
  private static final String QUERY3 = "load balancer devices where vendor = 'F5 Networks, Inc'";

  // Search query
  private static final String FINAL_QUERY = String
      .format("Object where modelKey in (modelKey of %s) or modelKey in (modelKey of %s) or modelKey in (modelKey of %s)",
              QUERY1, QUERY2, QUERY3);

  // list of unsupported objects for NAV page for now
  private static final Set<Integer> UNSUPPORTED_NAV_OBJECT_TYPES =
      Sets.newHashSet(601, 621,
          614, 623,
          634, 1203,
          1262, 1268,
          1505);

  private static final Logger LOGGER = LoggerFactory.getLogger(NavigationLinkHelper.class);

  private final IReadSession session;

  private final SearchUtils searchUtils;
  private final Integer customerId;

  /**
   * customerId scopes every search this helper runs.
   */
  public NavigationLinkHelper(final IReadSession session, final SearchUtils searchUtils, final Integer customerId) {

    this.session = session;
    this.searchUtils = searchUtils;
    this.customerId = customerId;
  }

  /**
   * Checks if the given path is navigable for NAV page or not
   * 
   * @param vrfDevice VRF to Device map
   * @return true if given path is navigable to NAV else false
   */
  public boolean isNavigateToNAV(Path path, Map<String, String> vrfDevice) {
    // Returns false if the feature is off, if any hop has an unsupported object type, or if any
    // device derived from the path is missing from the search results. Any exception also yields
    // false rather than propagating.
    try {
      if(!DeploymentUtils.isVeriflowEnabled()){
        return false;
      }
      // set of modelkeys we care
      final Set<ModelKey> mksToCheck = Sets.newHashSet();
      final List<PathComponent> pathComponents = path.getPathNodes();

      // check all the Mks in the path
      for (PathComponent pc : pathComponents) {
        // Each path node id is parsed as a model key; the cast assumes every component is a
        // PathNode.
        final PathNode pathNode = (PathNode) pc;
        final ModelKey modelKey =
            ModelKey.create(pathNode.getNode().getId());
        // we found unsupported object
        if (isUnsupportedTypeNAV(modelKey)) {
          return false;
        } else {
          // Only type 96 hops add devices to check. Other supported hops add nothing.
          addDeviceIfLogicalRouter(vrfDevice, modelKey, mksToCheck);
        }
      }

      // final result
      // get all the mk which that suppports NAV page
      final Set<ModelKey> supportedNAVModelKeys = getSupportedMksInNAV();
      // An empty check set makes this true, e.g. for a path with no type 96 hops and no
      // unsupported hop.
      return supportedNAVModelKeys.containsAll(mksToCheck);
    } catch (InterruptedException | ExecutionException e) {
      LOGGER.error("Couldn't fetch data from configStore " +
          e.getMessage());
      return false;
    } catch (Exception e) {
      LOGGER.error("Couldn't process", e);
      return false;
    }
  }

  /**
   * Get MKs which supports navigation to NAV page
   * 
   * @return set of modelkeys supported
   */
  private Set<ModelKey> getSupportedMksInNAV() throws ExecutionException, InterruptedException {
    final Set<ModelKey> mks = Sets.newHashSet();
    // get all the objects which we support from all modules
    mks.addAll(runSearch(FINAL_QUERY, customerId));

    // Search hits must become device keys before they are compared with the devices from the path.
    return getDevicesFromQuery(mks);
  }

  /**
   * Get devices for supported objects
   * 
   * @return set of device modelkeys.
   */
  private Set<ModelKey> getDevicesFromQuery(final Set<ModelKey> mks)
      throws ExecutionException, InterruptedException {

    final Set<ModelKey> deviceMks = Sets.newHashSet();

    for (ModelKey mk : mks) {
      // F5 Big IP lbCoreDevice lets look for device
      if (839 == mk.getObjectType()) {
        final LBCoreDevice lbCoreDevice = (LBCoreDevice) session
            .get(mk, BaseCoreEntity.PropertyName._canonical.name())
            .get();
        deviceMks.add(lbCoreDevice.getL3SwitchRef().getModelKey());
      }
      // we have a modelkey of a device. Just add them
      else {
        deviceMks.add(mk);
      }
    }
    return deviceMks;
  }

  private void addDeviceIfLogicalRouter(final Map<String, String> vrfToDeviceMap,
                                        final ModelKey modelKey, final Set<ModelKey> deviceMks)
      throws InterruptedException, ExecutionException {
    // Keys of any type other than 96 add nothing.
    if (modelKey.getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) return;

    // A VRF found in the map needs no store read. The device key is the text before the first
    // underscore of the mapped value, e.g. "abc_vrf1" gives "abc".
    if(vrfToDeviceMap.containsKey(modelKey.getKey())) {
      final String s = vrfToDeviceMap.get(modelKey.getKey());
      final ModelKey mk = ModelKey.create(s.substring(0, s.indexOf("_")));
      deviceMks.add(mk);
      return;
    }

    final LogicalRouter vrf = (LogicalRouter) session.get(modelKey,
        BaseCoreEntity.PropertyName._canonical.name()).get();

    if (vrf == null) {
      LOGGER.warn("VRF with mk={} not found", modelKey);
      return;
    }
    // An NSX-T router adds its parent VRF's router device instead of its own. With no parent, or a
    // parent without a router device, nothing is added.
    if (LogicalRouterHelper.isNsxtRouter(vrf)) {
      if(vrf.getParentVrf() == null) {
        return;
      }
      final LogicalRouter parentVrf = (LogicalRouter) session.get(vrf.getParentVrf().getModelKey(),
          BaseCoreEntity.PropertyName._canonical.name()).get();

      if (parentVrf != null && parentVrf.getRouterDevice() != null) {
        deviceMks.add(parentVrf.getRouterDevice().getModelKey());
      }
      return;
    }
    if (vrf.getRouterDevice() == null) {
      LOGGER.warn("VRF with mk={} does not have router device", modelKey);
      return;
    }
    final RouterDevice rd = (RouterDevice) session
        .get(vrf.getRouterDevice().getModelKey(),
            BaseCoreEntity.PropertyName._canonical.name()).get();

    if (rd == null) {
      return;
    }

    // Other routers add every device associated with their router device; a null list adds
    // nothing.
    for (final Reference deviceRef : CollectionUtils.emptyIfNull(rd.getAssociatedDevices())) {
      deviceMks.add(deviceRef.getModelKey());
    }
  }

  /**
   * Checks if the object Type is unsupported or not
   * 
   * @return true if the given object type is unsupported, false otherwise.
   */
  private boolean isUnsupportedTypeNAV(final ModelKey modelKey) {
    return UNSUPPORTED_NAV_OBJECT_TYPES.contains(modelKey.getObjectType());
  }

  /**
   * Runs the query as a program query at the single instant of the session init time and asks for
   * model keys only. Null or empty results and any exception give an empty set, so callers see no
   * supported devices instead of an error.
   */
  private Set<ModelKey> runSearch(final String query, final int customerId) {
    final Set<ModelKey> modelKeys = Sets.newHashSet();
    try {
      final QueryContext context = QueryContext.create(DateTimeZone.UTC);
      context.setQuerySource(QueryContext.QuerySource.PROGRAM);
      context.setDisableImplicitSort(true);
      context.setIncludeFacets(false);
      context.setIncludeModelKeyOnly(true);
      // Start and end are the same instant, so results reflect the state at the session's init
      // time.
      final DateTime dateTime = new DateTime(session.getSessionInitTime(), context.getTimeZone());
      context.setTimeRange(new TimeRange(dateTime, dateTime));
      LOGGER.info("Executing query [{}] at time={}", query, session.getSessionInitTime());
      final SearchUtils.QueryResult queryResult = (SearchUtils.QueryResult) searchUtils
          .runSearch(customerId, query, Collections.emptySet(), context).get();
      if (queryResult == null) {
        LOGGER.info("Query result null for query {}", query);
        return modelKeys;
      }
      final DocIds elements = queryResult.getDocIds();
      if (DocIds.isNullOrEmpty(elements)) {
        LOGGER.info("Empty docIds for query {}", query);
        return modelKeys;
      }
      modelKeys.addAll(DocIds.toMksSet(elements));
      LOGGER.info("Found {} modelKeys for query {}", NullOrEmpty.isTrue(modelKeys) ? 0 : modelKeys.size(), query);
      return modelKeys;
    } catch (Exception e) {
      LOGGER.error("Problem during running query", e);
      return modelKeys;
    }
  }

}
