/*
 * Builds NSX-T topology search queries from format templates, runs them through a QueryRunner at
 * the session's start time, and packs the results into PropertyBags. For an entity query,
 * genericResponsePropertyBag stores the entity count and query text, then counts the same entities
 * that have a problem. getAllEventsOnEntity adds the count of open problems anchored to one
 * entity. A failed count becomes an ERROR key naming it, except that a FEATURE_NOT_SUPPORTED
 * status is only logged, which leaves a null bag from getPropertyBag or a missing key.
 */
package com.pelvanix.programlibrary;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.common.QueryException;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.session.IReadSession;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTTopologyService {

   private final Logger logger = LoggerFactory.getLogger(getClass().getName());
   private final int customerId;
   private final IReadSession session;
   private final SearchUtils searchUtils;
   /**
    * Each template is filled by String.format with the values handed to getPropertyBag or
    * getAllMks, in order; COMPUTE_MANAGED_VMS_QUERY, STANDALONE_VMS_QUERY, PODS_QUERY and
    * TIER_ROUTER_QUERY each need two values.
    */
   public static final String VC_DSS_QUERY = "vc where associatedManagers.modelKey = '%s'";
   public static final String PKS_DSS_QUERY = "TKGI Data Source where nsxManagerId = '%s'";
   public static final String OPENSHIFT_DSS_QUERY = "Kubernetes Data Source where dataSourceType = 'OPENSHIFT' AND nsxManagerId = '%s'";
   public static final String K8S_DSS_QUERY = "Kubernetes Data Source where dataSourceType = 'NATIVE_KUBERNETES' AND nsxManagerId = '%s'";
   public static final String COMPUTE_MANAGED_VMS_QUERY = "vm where nsxManager.modelkey = '%s' and vc.associatedManagers.modelkey = '%s'";
   public static final String STANDALONE_VMS_QUERY = "vm where nsxManager.modelkey = '%s' and vc.associatedManagers.modelkey != '%s'";
   public static final String PODS_QUERY = "Kubernetes Pod where objectMeta.k8scluster.nsxManager.modelkey= '%s' and objectMeta.k8scluster.runningAs = '%s'";
   public static final String ESXI_HOSTS_QUERY = "NSX-T Transport Node where manager.modelkey = '%s'"
         + " and fabricnode.nodetype = 'HostNode' and fabricnode.ostype = 'ESXI'";
   public static final String EDGE_CLUSTER_QUERY = "NSX-T Edge Cluster where manager.modelkey = '%s'";
   public static final String FW_QUERY = "NSX-T Firewall where Manager.modelkey = '%s'";
   public static final String NS_GROUP_QUERY = "NSGroup where manager.modelKey = '%s'";
   public static final String L2_NETWORK_QUERY = "NSX-T Layer2 Network where Manager.modelkey = '%s' and creator != 'SYSTEM'";
   public static final String TIER_ROUTER_QUERY = "nsx-t routers where manager.modelKey = '%s' and tierRouterType = '%s'";

   public static final String NSXT_MP_NODES = "nsx-t management node where manager.modelkey = '%s'";
   public static final String NSXT_CONTROLLER_NODES = "nsx-t controller where manager.modelkey = '%s'";

   /**
    * Wraps a whole entity query so only its entities with a problem are counted, e.g. "NSX-T Edge
    * Cluster where manager.modelkey = 'K'" becomes "NSX-T Edge Cluster where manager.modelkey =
    * 'K' AND Problem is set".
    */
   public static final String ENTITIES_WITH_PROBLEM_QUERY = "%s AND Problem is set";
   public static final String OPEN_EVENTS_QUERY = "Open Problem where archived = false and anchorEntities.modelKey.key = '%s'";
   /**
    * Each count is stored next to the query text it came from (COUNT with QUERY, PROBLEM_COUNT
    * with PROBLEM_QUERY, EVENT_COUNT with EVENT_QUERY); the stored text lacks the "count of "
    * prefix that QueryRunner adds.
    */
   public static final String COUNT = "COUNT";
   public static final String QUERY = "QUERY";
   public static final String PROBLEM_COUNT = "PROBLEM_COUNT";
   public static final String PROBLEM_QUERY = "PROBLEM_QUERY";
   /**
    * The value stored under ERROR names the count that failed, either COUNT, PROBLEM_COUNT or
    * EVENT_COUNT.
    */
   public static final String ERROR = "ERROR";
   public static final String EVENT_COUNT = "EVENT_COUNT";
   public static final String EVENT_QUERY = "EVENT_QUERY";
   private final QueryRunner queryRunner;

   public NSXTTopologyService(int customerId, IReadSession session, SearchUtils searchUtils) {
      this.customerId = customerId;
      this.session = session;
      this.searchUtils = searchUtils;
      this.queryRunner = new QueryRunner();
   }

   /**
    * Uses the same customer, session start time and USER source as the entity count in
    * genericResponsePropertyBag.
    */
   private Integer getProblemEntitiesCount(String eventSearchQuery) throws Exception {
      Integer eventCount = queryRunner.getSearchCountResult(customerId, eventSearchQuery, searchUtils, session.getSessionInitTime(), QueryContext.QuerySource.USER);
      return eventCount;
   }

   /**
    * A failure of the entity count is not caught here and propagates to getPropertyBag before any
    * key is set; only the problem count is guarded, so a bag can hold COUNT and QUERY together
    * with ERROR = PROBLEM_COUNT.
    */
   PropertyBag genericResponsePropertyBag(String entitiesSearchQuery) throws Exception {

      PropertyBag properties = new PropertyBag();

      // Count total number of entities
      Integer count = queryRunner.getSearchCountResult(customerId, entitiesSearchQuery, searchUtils, session.getSessionInitTime(), QueryContext.QuerySource.USER);
      properties.setProperty(COUNT, count);
      properties.setProperty(QUERY, entitiesSearchQuery);

      try {
         // Get the Events Count on the entities.
         String eventSearchQuery = String.format(ENTITIES_WITH_PROBLEM_QUERY, entitiesSearchQuery);
         Integer eventCount = getProblemEntitiesCount(eventSearchQuery);
         properties.setProperty(PROBLEM_COUNT, eventCount);
         properties.setProperty(PROBLEM_QUERY, eventSearchQuery);
      } catch (Exception e) {
         logger.warn("Failed to retrieve event count from search query: {}, error: {}", entitiesSearchQuery, e.getMessage());
         // A non-QueryException gives a null status, which differs from FEATURE_NOT_SUPPORTED and
         // so is flagged as an error; only an unsupported feature leaves the bag with neither
         // PROBLEM_COUNT nor ERROR.
         QueryException.Status status = e instanceof QueryException ? ((QueryException) e).status : null;
         if (status != QueryException.Status.FEATURE_NOT_SUPPORTED) {
            properties.setProperty(ERROR, PROBLEM_COUNT);
         }
      }

      return properties;
   }

   /**
    * This method returns propertyBag for generic query. This search query consist of entities count, its event count & relevant errors if any.
    */
   PropertyBag getPropertyBag(String template, String... arg) {
      // Formatting runs outside the try, so a template given too few values throws to the caller
      // instead of producing an ERROR bag; surplus values are ignored by String.format.
      String searchQuery = String.format(template, arg);

      try {
         return genericResponsePropertyBag(searchQuery);
      } catch (Exception e) {
         // An unsupported feature on the entity count returns null instead of a bag; any other
         // failure returns a bag holding only ERROR = COUNT, with no count or query.
         if (e instanceof QueryException) {
            QueryException.Status status = ((QueryException) e).status;
            if (status == QueryException.Status.FEATURE_NOT_SUPPORTED) {
               logger.warn("Feature is not supported for the query {}, error: {}", searchQuery, e.getMessage());
               return null;
            }
         }

         logger.error("Failed to run the query {}, error: {}", searchQuery, e.getMessage());
         PropertyBag propertyBag = new PropertyBag();
         propertyBag.setProperty(ERROR, COUNT);
         return propertyBag;
      }
   }

   /**
    * This method returns list of entities model-keys for the given query
    */
   Set<ModelKey> getAllMks(String template, String... args) {
      // Runs with QueryRunner's default overload, which disables implicit sort and returns model
      // keys only, at the session's start time.
      String searchQuery = String.format(template, args);
      try {
         Set<ModelKey> result = queryRunner.runQuery(searchQuery, searchUtils, customerId, session.getSessionInitTime());
         return result;
      } catch (Exception e) {
         // Any failure yields an empty set, so callers cannot tell a failed query from one with no
         // matches; the exception message is not logged.
         logger.error("Failed to run this search query : {}", searchQuery);
         return Collections.emptySet();
      }
   }

   /**
    * This method puts the count and query of open events on the given entity into the property bag
    */
   void getAllEventsOnEntity(ModelKey entityMk, PropertyBag propertyBag) {
      // The query matches on the key part of the model key (anchorEntities.modelKey.key), so only
      // entityMk.getKey() is inserted; a null entityMk throws here, outside the try.
      String searchQuery = String.format(OPEN_EVENTS_QUERY, entityMk.getKey());

      try {
         Integer eventCount = queryRunner.getSearchCountResult(customerId, searchQuery, searchUtils, session.getSessionInitTime(), QueryContext.QuerySource.USER);
         propertyBag.setProperty(EVENT_COUNT, eventCount);
         propertyBag.setProperty(EVENT_QUERY, searchQuery);
      } catch (Exception e) {
         // Handled like getPropertyBag, but the result goes into the caller's bag: an unsupported
         // feature leaves it unchanged, while any other failure adds ERROR = EVENT_COUNT.
         if (e instanceof QueryException) {
            QueryException.Status status = ((QueryException) e).status;
            if (status == QueryException.Status.FEATURE_NOT_SUPPORTED) {
               logger.warn("Feature is not supported for the query {}, error: {}", searchQuery, e.getMessage());
               return;
            }
         }
         logger.error("Failed to run the query {}, error: {}", searchQuery, e.getMessage());
         propertyBag.setProperty(ERROR, EVENT_COUNT);
      }
   }

}
