/*
 * Collects export rows for application members, keyed by ModelKey, as maps from property name to
 * string value. The constructor sorts the requested fields into three shared sets: properties for
 * micro-segmentation endpoint types, properties for IP endpoint entities, and names of computed
 * fields. For virtual members, stored properties are queried first and computed fields (pod count,
 * tor device names, member type) are then merged into the same maps. Physical IPs take a single
 * query. Each query text is built from one key, and the full key set goes separately to
 * ExportQueryHelper.runQueryForLargeFilter. Multiple values are joined with "-", and a missing
 * value becomes an empty string.
 */
package com.pelvanix.plan.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.AppExportContents;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.service.helper.ExportQueryHelper;
import com.pelvanix.plan2.Query;
import com.pelvanix.programs.appsuggestion.AppNetworkDataService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ApplicationExportService {

  public static final String POD_COUNT_COMPUTED_FIELD = "podCount";
  public static final String TOR_COMPUTED_FIELD = "tor";

  public static final String MULTI_VALUE_FIELD_DELIMITER = "-";
  public static final String CSV_FIELD_SEPARATOR = ",";

  public static final long DEFAULT_EXPORT_BATCH_LIMIT = 100_000;

  public static final String APPLICATION_APP_EXPORT_MEMBER_TYPE = "application";
  public static final String TIER_APP_EXPORT_MEMBER_TYPE = "tier";
  public static final String MEMBER_APP_EXPORT_MEMBER_TYPE = "member";

  public static final String MEMBER_TYPE_EXPORT_FIELD_NAME = "memberType";
  public static final String NAME_EXPORT_FIELD_NAME = "name";

  private final int customerId;
  private final SearchUtils searchUtils;
  private final Logger logger;
  private final ResourceManager resourceManager;
  private final AppNetworkDataService appNetworkDataService;

  final Set<AppExportContents.ExportFields.FieldDetails> microSegProps = new HashSet<>();
  final Set<AppExportContents.ExportFields.FieldDetails> ipComputedFields = new HashSet<>();
  final Set<String> computedPropNames = new HashSet<>();
  final AppExportContents requestedContents;

  /**
   * The three field sets are filled here and only read afterwards, so the requested contents must
   * be complete when the service is created.
   */
  public ApplicationExportService(
      int customerId,
      SearchUtils searchUtils,
      ResourceManager resourceManager,
      AppExportContents requestedContents,
      Logger logger) {

    // A null resourceManager fails here with a NullPointerException; a null data model or config
    // store fails with the given message.
    Preconditions.checkNotNull(resourceManager.getDataModel(), "dataModel");
    Preconditions.checkNotNull(resourceManager.getConfigStore(), "store");
    Preconditions.checkNotNull(logger, "logger");

    this.customerId = customerId;
    this.searchUtils = searchUtils;
    this.logger = logger;
    this.resourceManager = resourceManager;
    this.appNetworkDataService =
        new AppNetworkDataService(
            searchUtils,
            resourceManager);

    this.requestedContents = requestedContents;

    // Holds every concrete type that MICRO_SEG_ENDPOINT expands to, used to tell whether an export
    // group covers micro-segmentation members.
    List<ObjectType> microSegMeta =
        resourceManager.getDataModel().expandTypes(ObjectType.MICRO_SEG_ENDPOINT);

    // Collect the different properties of the different objects types from the request
    requestedContents
        .getExportTypeList()
        .stream()
        .forEach(
            exportFields -> {
              // A group's entity fields are added once if any of its type names is a
              // micro-segmentation type; the break stops further checks. valueOf throws
              // IllegalArgumentException on an unknown type name.
              for (String type : exportFields.getObjectTypeList()) {
                if (microSegMeta.contains(ObjectType.valueOf(type))) {
                  microSegProps.addAll(exportFields.getEntityFieldsList());
                  break;
                }
              }

              // The same group can also feed the IP field set when it lists ENDPOINT_IP_ENTITY.
              if (exportFields
                  .getObjectTypeList()
                  .contains(ObjectType.ENDPOINT_IP_ENTITY.name())) {
                ipComputedFields.addAll(exportFields.getEntityFieldsList());
              }

              // Computed fields are kept only by property name, merged across all groups.
              for (AppExportContents.ExportFields.FieldDetails fieldDetails : exportFields.getComputedFieldsList()) {
                computedPropNames.add(fieldDetails.getPropertyName());
              }
            });

    logger.info(
        "microSegProps: {}, computedPropNames: {}, ipComputedFields: {}",
        microSegProps,
        computedPropNames,
        ipComputedFields);
  }

  /**
   * The customerId argument is passed only to the computed-field step; the stored-property query
   * uses the customerId field.
   */
  public Map<ModelKey, Map<String, String>> getInfoForVirtualMembers(Set<ReferenceDO> memberRefs, int customerId) {
    // Get member MKs
    Set<String> memberKeys = memberRefs.stream().map(ref -> ref.getModelKey()).collect(Collectors.toSet());

    // Stored properties must come first: the computed step adds its fields to these maps in place.
    Map<ModelKey, Map<String, String>> memDetails =  getVirtualMemberInfoFor(memberKeys);
    getComputedInfoForVirtualMembers(memberKeys, customerId, memDetails);
    return memDetails;
  }

  /**
   * Get details of all the requested fields for virtual machines.
   *
   * @param memberKeys virtual member keys
   */
  public Map<ModelKey, Map<String, String>> getVirtualMemberInfoFor(Set<String> memberKeys) {
    Map<ModelKey, Map<String, String>> memberInfoMap = new HashMap<>();

    // A null or empty key set returns an empty map without querying.
    if (NullOrEmpty.isTrue(memberKeys)) {
      return memberInfoMap;
    }

    try {
      // props and nestedProps stay index-aligned: values[i] in the callback comes from
      // nestedProps[i] and is stored under props[i]. Only the first nested name of each field is
      // projected.
      List<String> props = new ArrayList<>(microSegProps.size());
      List<String> nestedProps = new ArrayList<>(microSegProps.size());

      for (AppExportContents.ExportFields.FieldDetails fd : microSegProps) {
        props.add(fd.getPropertyName());
        nestedProps.add(fd.getPropertyNestedName(0));
      }

      // The query text is built from one arbitrary key, and the expression with every key is
      // passed separately for the actual filtering.
      Expression.BaseBinaryExpression expression =
          ExportQueryHelper.getVmMkInExpression(new HashSet<>(Arrays.asList(memberKeys.iterator().next())), resourceManager);
      String query1 = getQuery(ObjectType.MICRO_SEG_ENDPOINT,
          expression.toQueryStr(), new ArrayList<>(props));
      Expression.BaseBinaryExpression allKeyExpression =
          ExportQueryHelper.getVmMkInExpression(memberKeys, resourceManager);

      ListenableFuture<SearchUtils.QueryResult> queryResult =
          ExportQueryHelper.runQueryForLargeFilter(customerId, query1,
              allKeyExpression, resourceManager, searchUtils);

      // get() blocks until the search finishes; a failure surfaces here and goes to the catch
      // below.
      DocIds elements = SearchUtils.queryResultToDocIds(queryResult).get();
      elements.docIdFieldsIter(
          nestedProps,
          (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            Map<String, String> appDetails = getCombinedFieldValue(props, values);
            memberInfoMap.put(mk, appDetails);
            return true;
          });
      return memberInfoMap;
    } catch (Exception e) {
      logger.error("Error in fetching info for virtual members of apps", e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Get the details of (computed) fields which are not available
   * in application model, but can be obtained from external data source.
   * @param memberKeys
   * @param customerId
   * @param memberInfo a map of (existing) attributes for each member.
   *                computed fields will be added to existing attributes.
   */
  public void getComputedInfoForVirtualMembers(Set<String> memberKeys, int customerId, Map<ModelKey, Map<String, String>> memberInfo) {
    // No members or no computed fields
    if (memberKeys.isEmpty() || computedPropNames.isEmpty()) {
      // Nothing is added to memberInfo when there are no members or no computed fields were
      // requested.
      return;
    }

    // Only members whose type is exactly VM among the GENERIC_VM-typed ones go to vcenterVM; other
    // GENERIC_VM types are skipped without a warning. Kubernetes services go to k8sKeys. Every
    // member still gets a row in the loop below.
    Set<String> vcenterVM = new HashSet<>();
    Set<String> k8sKeys = new HashSet<>();
    // Divide the members into different types
    memberKeys
        .stream()
        .forEach( memberKeyStr -> {
          ModelKey memberKey = new ModelKey(memberKeyStr);

          //Check if the type is managed by vcenter
          if (resourceManager.getDataModel().getMetaTypesFor(ObjectType.valueOf(memberKey.getObjectType()))
              .contains(ObjectType.GENERIC_VM)) {
            if (memberKey.getObjectType() == ObjectType.VM_VALUE) {
              vcenterVM.add(memberKeyStr);
            }
          } else if (memberKey.getObjectType() == ObjectType.KUBERNETES_SERVICE_VALUE) {
            k8sKeys.add(memberKeyStr);
          } else {
            logger.warn(
                "Members of object type {} are not handled",
                memberKey.getObjectType());
          }
        });

    boolean shouldExportPodCount = computedPropNames.contains(POD_COUNT_COMPUTED_FIELD);
    boolean shouldExportTor = computedPropNames.contains(TOR_COMPUTED_FIELD);
    boolean shouldExportMemberType = computedPropNames.contains(MEMBER_TYPE_EXPORT_FIELD_NAME);

    // Each lookup runs only when its field was requested; otherwise an empty map makes the
    // containsKey checks below fail.
    Map<ModelKey, Long> podCount = shouldExportPodCount ? getPodCount(k8sKeys) : new HashMap<>();

    Multimap<ModelKey, String> vmToDeviceNameMap = (shouldExportTor) ?
        appNetworkDataService.getNetworkTorDataForVms(customerId, vcenterVM, null) : HashMultimap.create();

    // Loops over all member keys, not just those the stored query found, so a member missing from
    // memberInfo gets a new map with only its computed fields.
    for (String mkStr : memberKeys) {
      ModelKey mk = new ModelKey(mkStr);
      // add existing attribute obtained from DB
      Map<String, String> details = memberInfo.getOrDefault(mk, new HashMap<>());

      // add computed fields
      if (shouldExportPodCount && podCount.containsKey(mk)) {
        // For example, a service with 3 pods gets "podCount" -> "3"; members without a count get
        // no podCount entry.
        details.put(POD_COUNT_COMPUTED_FIELD, podCount.get(mk).toString());
      }
      if (shouldExportTor && vmToDeviceNameMap.containsKey(mk)) {
        // Several device names for one VM are joined with "-", such as "a-b", in the multimap's
        // iteration order.
        details.put(TOR_COMPUTED_FIELD, String.join(MULTI_VALUE_FIELD_DELIMITER, vmToDeviceNameMap.get(mk)));
      }
      if (shouldExportMemberType) {
        // The member type is the enum name of the key's object type, added for every member when
        // requested.
        details.put(MEMBER_TYPE_EXPORT_FIELD_NAME, ObjectType.valueOf(mk.getObjectType()).name());
      }

      // Map updated with computed fields .
      memberInfo.put(mk, details);
    }


  }

  /**
   * Get details of all the requested fields for physical ips.
   *
   * @param ipRefs physical ip references
   */
  public Map<ModelKey, Map<String, String>> getPhysicalIpInfoForApp(Set<ReferenceDO> ipRefs) {
    Map<ModelKey, Map<String, String>> results = new HashMap<>();

    if (NullOrEmpty.isTrue(ipRefs)) {
      return results;
    }

    // Duplicate model keys among the references collapse into one key here.
    Set<String> ipMks = ipRefs.stream().map(ref -> ref.getModelKey()).collect(Collectors.toSet());
    try {
      // Same index alignment as for virtual members: values[i] is stored under props[i].
      List<String> props = new ArrayList<>(ipComputedFields.size());
      List<String> nestedProps = new ArrayList<>(ipComputedFields.size());

      for (AppExportContents.ExportFields.FieldDetails fd : ipComputedFields) {
        props.add(fd.getPropertyName());
        nestedProps.add(fd.getPropertyNestedName(0));
      }

      // The query is built with a single key; the filter with all keys is passed separately
      Expression.AndExpression expression =
          ExportQueryHelper.getPhysicalIpInExpression(new HashSet<>(Arrays.asList(ipMks.iterator().next())), resourceManager);
      String query = getQuery(ObjectType.ENDPOINT_IP_ENTITY,
          expression.toQueryStr(), new ArrayList<>(props));
      Expression.AndExpression allKeyExpression =
          ExportQueryHelper.getPhysicalIpInExpression(ipMks, resourceManager);

      ListenableFuture<SearchUtils.QueryResult> queryResult =
          ExportQueryHelper.runQueryForLargeFilter(customerId, query, allKeyExpression, resourceManager, searchUtils);

      DocIds elements = SearchUtils.queryResultToDocIds(queryResult).get();
      elements.docIdFieldsIter(
          nestedProps,
          (idx, cid, ot, oid, ts, name, values) -> {
            ModelKey mk = new ModelKey(cid, ot, oid, false);
            Map<String, String> appDetails = getCombinedFieldValue(props, values);
            // Unlike virtual members, IPs have no separate computed step, so member type is added
            // inside the result loop, taken from the document's object type.
            if (computedPropNames.contains(MEMBER_TYPE_EXPORT_FIELD_NAME)) {
              appDetails.put(MEMBER_TYPE_EXPORT_FIELD_NAME, ObjectType.valueOf(ot).name());
            }
            results.put(mk, appDetails);
            return true;
          });
      return results;
    } catch (Exception e) {
      // Logs how many references were requested, then rethrows unchecked.
      logger.error("Error while fetching physical ip info {} keys", ipRefs.size(), e);
      throw Throwables.propagate(e);
    }
  }

  /**
   * Counts pods for each Kubernetes service key and returns an empty map when there are no keys.
   * The pod query names services.modelKey in its second list, and its result is read as group-by
   * entries. Each entry pairs a service key with its pod count.
   */
  public Map<ModelKey, Long> getPodCount(Set<String> k8sKeys) {
    Map<ModelKey, Long> k8sServiceToPodCountMap = new HashMap<>();
    if (NullOrEmpty.isTrue(k8sKeys)) {
      return k8sServiceToPodCountMap;
    }

    // As in the other queries, the text comes from one key and the full key set is the separate
    // filter.
    Expression.BaseBinaryExpression singleMkExp = ExportQueryHelper.getK8SInExpressionForPodCount(new HashSet<>(Arrays.asList(k8sKeys.iterator().next())), resourceManager);
    String query = new Query(
        null,
        new ArrayList(Arrays.asList("services.modelKey")),
        ObjectType.KUBERNETES_POD,
        singleMkExp.toQueryStr(),
        null,
        resourceManager.getDataModel(),
        searchUtils.getQueryResultLoader()
    ).toString();
    Expression.BaseBinaryExpression allMkExp = ExportQueryHelper.getK8SInExpressionForPodCount(k8sKeys, resourceManager);

    try {
      SearchUtils.QueryResult queryResult = ExportQueryHelper.runQueryForLargeFilter(
          customerId,
          query,
          allMkExp,
          resourceManager,
          searchUtils)
          .get();

      // An absent or empty group-by result leaves the map empty and is logged at info, not treated
      // as an error.
      if (queryResult.groupByResult != null && queryResult.groupByResult.entries != null && queryResult.groupByResult.entries.size() != 0) {
        for (QueryNode.GroupByResult.Entry entry : queryResult.groupByResult.entries) {
          String modelKey = String.valueOf(entry.value);
          // avoid adding null to keys i.e. K8s pods without services
          if (k8sKeys.contains(modelKey)) {
            // Only group values that match a requested key are parsed back into ModelKeys.
            k8sServiceToPodCountMap.put(ModelKey.create(modelKey), entry.count);
          }
        }
      } else {
        logger.info("No pod found with query {} and key size : {}", query, k8sKeys.size());
      }
    } catch (Exception e) {
      logger.error("Error in searching for podcount with query: {} and keysize : {}", query, k8sKeys.size(), e);
      throw Throwables.propagate(e);
    }

    return k8sServiceToPodCountMap;
  }

  /**
   * Assign names to different values based on requested properties
   *
   * @param props requested properties
   * @param values value corresponding to each properties
   * @return Map of property name to combined values
   */
  private Map<String, String> getCombinedFieldValue(List<String> props, Set<Object>[] values) {
    // For example, props ["name","os"] with values [{vm1}, null] give {name: "vm1", os: ""}, and a
    // value set {a,b} becomes "a-b". values must have at least props.size() entries.
    Map<String, String> appDetails = new HashMap<>();
    for (int i = 0; i < props.size(); i++) {
      Set<Object> fieldValues = NullOrEmpty.isFalse(values[i]) ? values[i] : ImmutableSet.of("");

      String val =
          String.join(
              MULTI_VALUE_FIELD_DELIMITER,
              fieldValues.stream().map(value -> value.toString()).collect(Collectors.toList()));
      appDetails.put(props.get(i), val);
    }
    return appDetails;
  }

  /**
   * Builds a query that projects the given properties and leaves the second list null, unlike the
   * pod-count query.
   */
  private String getQuery(ObjectType objectType, String expression, List<String> projections) {
    return new Query(
        projections,
        null,
        objectType,
        expression,
        null,
        resourceManager.getDataModel(),
        searchUtils.getQueryResultLoader()).toString();
  }

}
