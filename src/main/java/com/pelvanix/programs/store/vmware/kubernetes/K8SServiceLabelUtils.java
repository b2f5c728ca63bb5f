/*
 * Keeps a process-wide cache from a label-set guid, scoped by namespace, cluster and manager, to a
 * Kubernetes service model key, and resolves which service a set of tags selects.
 * mapLabelsToService is called while a service is stored and records its selectors in the cache.
 * getServices checks the cache first; on a miss it builds a query over stored Kubernetes services
 * matching every label, the namespace, the cluster API server and the manager, runs it with
 * QueryRunner and caches the first result. Both methods derive the guid from the same nested
 * getObjectGuid calls over the label list's string form, so a hit needs the same label strings in
 * the same order.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.plan2.ExpressionUtils;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class helper to map k8s service label to  service and get service key given the labels
 * for Generic Reference during ETL
 */
public class K8SServiceLabelUtils {
    private static final Logger logger = LoggerFactory.getLogger(K8SServiceLabelUtils.class);
    /**
     * Tag key dropped from pod labels before matching, because services do not select on it.
     */
    private static final String POD_TEMPLATE = "pod-template-hash";
    /**
     * The next four constants are property paths or a query prefix joined into the search
     * expression built in getServices.
     */
    private static final String NAMESPACE_KEY = "nameSpace.vendor ID";
    private static final String API_SERVER_KEY = "objectMeta.k8scluster.apiServer";
    private static final String NSX_MANAGER_KEY = "manager";
    private static final String SELECTOR_KEY = "selectorsKeyVal";
    /**
     * The AND expression is appended directly after this prefix to form the full query text.
     */
    private static final String K8S_SERVICE_EXPR = "Kubernetes services where";
    // Cache labels GUID to service model key
    private static LoadingCache<String, String> labelsToServiceUid  = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) {
                    return key;
                }
            });

    /**
     * Records which service model key a set of selector labels belongs to, scoped by namespace,
     * cluster and manager.
     */
    public static void mapLabelsToService(String managerId, String clusterUid, String namespace, List<GenericTag> labels,
            String serviceMk) {
        // Any missing scope part or empty label list means nothing is cached; the call only logs.
        if (NullOrEmpty.isTrue(managerId) || NullOrEmpty.isTrue(clusterUid) || NullOrEmpty.isTrue(namespace) ||
                NullOrEmpty.isTrue(labels)) {
            logger.info("Unable to store labels {} for service model key {}", labels, serviceMk);
            return;
        }
        // Namespace is scoped by cluster first and then by manager; getServices repeats this exact
        // nesting so the guids match.
        String namespaceGuid = VMwareModelUtils.getObjectGuid(
                VMwareModelUtils.getObjectGuid(namespace, clusterUid), managerId);
        // The labels are flattened without skipping pod-template-hash and turned into the list's
        // string form, for example [x, y], which becomes part of the guid.
        String labelsGuid = VMwareModelUtils.getObjectGuid(getLabels(labels, false).toString(), namespaceGuid);
        logger.info("addLabelsToServiceUid - labelsGuid {}, serviceUid {}", labelsGuid, serviceMk);
        // A later put for the same labels in the same scope replaces the earlier service key.
        labelsToServiceUid.put(labelsGuid, serviceMk);
    }

    /**
     * Finds the service whose selectors equal the given pod tags, returning a reference to its
     * model key, or null when inputs are missing or nothing matches.
     */
    public static Reference getServices(String managerId, String clusterUid, String namespace,
                                                List<GenericTag> tags, int customerId, DataModel dataModel, Schema schema,
                                                ConfigStore configStore, ESClient esClient, long time)
            throws Exception {
        if (NullOrEmpty.isTrue(managerId) || NullOrEmpty.isTrue(clusterUid) || NullOrEmpty.isTrue(namespace) ||
                NullOrEmpty.isTrue(tags)) {
            logger.info("Unable to get the service for the corresponding tags {} ", tags);
            return null;
        }
        String namespaceGuid = VMwareModelUtils.getObjectGuid(VMwareModelUtils.
                getObjectGuid(namespace, clusterUid), managerId);
        // Get labels without the pod-template-hash tag
        List<String> labels = getLabels(tags, true);
        // If every tag was pod-template-hash, the list is empty and no lookup is attempted.
        if (NullOrEmpty.isTrue(labels)) {
            logger.info("Unable to get the service for the corresponding labels {} ", labels);
            return null;
        }
        String labelsGuid = VMwareModelUtils.getObjectGuid(labels.toString(), namespaceGuid);

        // Search in the map directly
        String serviceMk = labelsToServiceUid.getIfPresent(labelsGuid);
        // A cache hit skips the search entirely and builds the reference from the cached key
        // string.
        if (NullOrEmpty.isFalse(serviceMk)) {
            return new Reference(ModelKey.create(serviceMk));
        }
        // Get service from ES if not found in map
        // Select the first record and add it to the map
        String labelExpr = ExpressionUtils.and(buildLabelExpr(labels));
        String nsExpr = buildExpr(NAMESPACE_KEY, namespace);
        String clusterExpr = buildExpr(API_SERVER_KEY, clusterUid);
        String managerExpr = buildExpr(NSX_MANAGER_KEY, managerId);

        // Scope clauses are ANDed with the label clauses so a service from another namespace,
        // cluster or manager cannot match.
        String andExpr = ExpressionUtils.and(Lists.newArrayList(labelExpr, nsExpr, clusterExpr, managerExpr));
        String query = K8S_SERVICE_EXPR + andExpr;
        logger.info("Constructed the Query expr: {} to get the service for the " +
                "corresponding lables {}", query, labels.toString());

        // A fresh SearchUtils and QueryRunner are built for each cache miss.
        SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, null, esClient, false, true);
        QueryRunner queryRunner = new QueryRunner();
        Set<ModelKey> modelKeys = queryRunner.runQuery(query, searchUtils, customerId, time);
        logger.info("getServiceUid - model keys: {}", modelKeys.toString());
        if (NullOrEmpty.isTrue(modelKeys)) {
            logger.info("Model Keys is empty for the corresponding query: {}", query);
            return null;
        }
        // Only the first model key from the result set is used and cached, so when several
        // services match, the set's iteration order decides which one is returned.
        labelsToServiceUid.put(labelsGuid, modelKeys.iterator().next().getKey());
        return new Reference(modelKeys.iterator().next());
    }

    /**
     * Get List of labels from the generic tags
     * @param labels set of Generic tags
     * @param isPod whether to skip the pod-template-hash tag
     * @return list of labels
     */
    private static List<String> getLabels(List<GenericTag> labels, boolean isPod) {
        // Returns null rather than an empty list when there are no tags; getServices handles both
        // through its emptiness check.
        if (NullOrEmpty.isTrue(labels)) return null;
        List<String> labelsList = new ArrayList<>();
        for (GenericTag tag: labels) {
            // if the label has pod-template-hash, skip that. Required for label matching with k8s services
            if (isPod && tag.getKey().equals(POD_TEMPLATE)) {
                continue;
            }
            // Every key-value string of each tag is added, so one tag can contribute several
            // labels.
            labelsList.addAll(tag.getKeyVals());
        }
        return labelsList;
    }

    private static List<String> buildLabelExpr(List<String> labels) {
        // Each label is trimmed and wrapped in single quotes as the value of one selector clause.
        return labels.stream()
                .map(p -> String.format(SELECTOR_KEY + " = '%s'",  p.trim()))
                .collect(Collectors.toList());
    }

    private static String buildExpr(String property, String value) {
        // Callers pass only values they have already checked are non-empty, since a null value
        // would fail on trim.
        return String.format(property + " = '%s'",  value.trim());
    }

    @VisibleForTesting
    protected static void clearCache() {
        // Clears every cached label-to-service mapping.
        labelsToServiceUid.invalidateAll();
    }
}
