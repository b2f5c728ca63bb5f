/*
 * Builds parts of application models from discovered CMDB applications: basic info with creation
 * and modification stamps, and search membership definitions that match endpoints by IP address or
 * by VM name. It also tracks retries of self-describing messages through one "retry_count"
 * metadata entry. addRetryCountToSdm writes that entry, getRetryCount reads it, and shouldRetry
 * compares it with a per-customer policy limit that falls back to 3. getUpdateCIFailMetric
 * supplies a failure counter tagged by source, operation and retry number.
 */
package com.pelvanix.programs.cmdb.servicenow.utils;

import com.codahale.metrics.Counter;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.MembershipDef;
import com.pelvanix.model.denormalized.MembershipDefType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SearchMembershipDef;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.plan.service.helper.AppUpdateUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class which has functions necessary to create Application Models from CMDB Discovered applications
 */

public class DiscoveredApplicationUtils {
  private static final String TIER_MEMBERSHIP_NAME_PROPERTY_VALUE = "name";
  private static final String CREATED_BY = "system";
  /**
   * The %s in each format is filled with the members joined by ", ", so members a and b give "name
   * in ( a, b )".
   */
  private static final String CUSTOM_VM_NAME_SEARCH_EXPRESSION_FORMAT = "name in ( %s )";
  private static final String CUSTOM_IP_ADDRESS_SEARCH_EXPRESSION_FORMAT = "IP address in ( %s )";
  private static final String COMMA_SPACE_SEPARATOR = ", ";
  /**
   * These three keys tag the failure counter built in getUpdateCIFailMetric.
   */
  public static final String OPERATION_SOURCE = "operation_source";
  public static final String OPERATION = "operation";
  public static final String RETRY = "retry";

  public static enum OperationSource {
    SERVICE_NOW, FLOW_BASED, FLOW_BASED_INVENTORY;
  }

  /**
   * Create info for a particular application model
   * @param oldInfo the information for the old application model
   * @param name the name for the application model we are creating
   * @return the BasicInfo for the application model we are creating
   */
  public static BasicInfo createInfo(BasicInfo oldInfo, String name) {
    BasicInfo.Builder newInfo = BasicInfo.newBuilder();
    // With no previous info the model counts as new: it is created now by "system" and gets no
    // last-modified fields. Otherwise the creator and creation time are carried over, and only the
    // modification fields are set to now.
    if (oldInfo == null) {
      newInfo.setName(name);
      newInfo.setCreationTimestamp(Clock.instance().getCurrentTimeMillis());
      newInfo.setCreatedBy(CREATED_BY);
    } else {
      newInfo.setName(name);
      newInfo.setCreatedBy(oldInfo.getCreatedBy());
      newInfo.setCreationTimestamp(oldInfo.getCreationTimestamp());
      newInfo.setLastModifiedTimestamp(Clock.instance().getCurrentTimeMillis());
      newInfo.setLastModifiedBy(CREATED_BY);
    }
    return newInfo.build();
  }

  public static MembershipDef buildCustomIpCriteria(Set<String> ipMembers) {
    MembershipDef.Builder membershipBuilder = MembershipDef.newBuilder();
    membershipBuilder.setType(MembershipDefType.SEARCH);

    // IP members are joined as given, without the string-constant rendering that VM names get, and
    // they follow set iteration order.
    String expression = String.format(CUSTOM_IP_ADDRESS_SEARCH_EXPRESSION_FORMAT, String.join(COMMA_SPACE_SEPARATOR, ipMembers));
    SearchMembershipDef.Builder membership = SearchMembershipDef.newBuilder();
    membership.setType(ObjectType.ENDPOINT_IP_ENTITY);
    membership.setProperty("custom_ip_search");
    membership.setValue(expression);
    // Value and expression hold the same string, so the UI shows exactly the query that is
    // evaluated.
    membership.setExpression(expression);
    membershipBuilder.setExtension(SearchMembershipDef.searchMembershipDef, membership.build());
    return membershipBuilder.build();
  }

  /**
   * Converts a String list to constant expression list
   * @param values list of string to be converted to constant expression
   * @return converted values
   */
  public static List<Expression.ConstantExpression> convertStringToConstantExpression(Iterable<String> values) {
    List<Expression.ConstantExpression> stringExpressions = Lists.newArrayList();
    // One string constant is produced per input value, in iteration order, and duplicates are
    // kept.
    for (String val : values) {
      Expression.StringConstantExpression exp = new Expression.StringConstantExpression(val, true);
      stringExpressions.add(exp);
    }
    return stringExpressions;
  }

  private static void setCustomSearchVmMemberValues(SearchMembershipDef.Builder membership, Set<ReferenceDO> vmMembers) {
    // Names are gathered into a set, so references with equal names yield a single entry.
    Set<String> values = vmMembers.stream().map(ref -> ref.getName()).collect(Collectors.toSet());
    List<Expression.ConstantExpression> vmMkValues = convertStringToConstantExpression(values);
    String memberValue =
        vmMkValues.stream().map(val -> val.toQueryStr()).collect(Collectors.joining(COMMA_SPACE_SEPARATOR));
    // The search is a single "name in (...)" clause, with each name rendered by toQueryStr.
    String expression = String.format(CUSTOM_VM_NAME_SEARCH_EXPRESSION_FORMAT, memberValue);
    membership.setValue(expression);
    membership.setExpression(expression);
  }

  /**
   * The value keeps the comma-joined names for display, while the expression ORs one equality test
   * per pair of variable and name. For example, 2 variables and 3 names give 6 clauses joined by "
   * or ". If either list is empty, the expression is set to null.
   */
  private static void setVmMemberValues(DataModel dataModel, SearchMembershipDef.Builder membership, Set<ReferenceDO> vmMembers) {
    // 1. Convert type and property to symbolExpressions
    List<Expression.VariableExpression> vmExpVars =
        ParserUtils.parseVariables(dataModel, membership.getType(), membership.getProperty(), false);

    // 2. set membership values and expression
    // values are to display in UI and expressions are for query evaluation
    // values are the vm mks
    Set<String> values = vmMembers.stream().map(ref -> ref.getName()).collect(Collectors.toSet());
    List<Expression.ConstantExpression> vmMkValues = convertStringToConstantExpression(values);
    String memberValue =
        vmMkValues.stream().map(val -> val.toQueryStr()).collect(Collectors.joining(COMMA_SPACE_SEPARATOR));
    membership.setValue(memberValue);
    // expression should be E1 op v1 or E2 op v2 .. OR 1MK1, 1MK2/2MK1,2MK2
    String expression = null;
    for (Expression.VariableExpression var : vmExpVars) {
      for (Expression.ConstantExpression vmMk : vmMkValues) {
        Expression.BooleanExpression vmMkExp = new Expression.BaseBinaryExpression(var, Expression.BinaryOp.EQ, vmMk);
        expression =
            (expression == null) ? vmMkExp.toQueryStr() : expression + " or " +
                vmMkExp.toQueryStr();
      }
    }
    membership.setExpression(expression);
  }

  public static void addRetryCountToSdm(int currentRetryCount, SelfDescribingMessageDO.Builder sdmBuilder)
      throws Exception {
    // Replaces the message metadata with the incremented count as a decimal string, so a current
    // count of 2 is stored as "3".
    sdmBuilder.setMetadata(KeyValueDO.newBuilder()
        .setKey("retry_count")
        .setValue("" + (currentRetryCount + 1))
        .build());
  }

  public static boolean shouldRetry(ConfigStore configStore, SelfDescribingMessageDO sdm)
      throws Exception {
    int retryCount = getRetryCount(sdm);
    return shouldRetry(configStore, sdm, retryCount);
  }

  public static boolean shouldRetry(ConfigStore configStore, SelfDescribingMessageDO sdm, int retryCount)
      throws Exception {
    // policy manager
    PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
    // A fresh PolicyManager is loaded on each call. A retry is allowed only while the count is
    // strictly below the limit, so with the default of 3, counts 0, 1 and 2 retry and a count of 3
    // stops.
    return retryCount < getCURetrySDMCountPolicy(sdm.getCustomerId(), policyManager);
  }

  public static int getRetryCount(SelfDescribingMessageDO sdm) {
    // Metadata whose key is anything other than "retry_count" is rejected. A message with no key
    // has not been retried and counts as 0. A non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    if (sdm.getMetadata() != null && sdm.getMetadata().hasKey() && !sdm.getMetadata()
        .getKey()
        .equals("retry_count")) {
      throw new RuntimeException("Retry count key is missing");
    }
    return (sdm.getMetadata() != null && sdm.getMetadata().hasKey()) ?
        Integer.valueOf(sdm.getMetadata().getValue()) :
        0;

  }

  public static long getCURetrySDMCountPolicy(int customerId, PolicyManager policyManager) {
    // Without a policy manager the limit is 3, which is the same default used when the policy has
    // no value for this customer.
    if (policyManager == null) {
      return 3L;
    }
    return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.DISCOVERED_APP_POLICY.value,
        IPolicyManager.PROPERTY.CURATION_SDM_RETRY_COUNT.value, 3L);
  }

  public static Counter getUpdateCIFailMetric(OperationSource source, AppUpdateUtils.Operation operation, int retry) {
    // The metric name joins AppUpdateUtils' simple name plus ".lock" with "UpdateCIFromDAFailed".
    // The trailing arguments are tag key and value pairs, with the retry number passed as a
    // string.
    return PelvanixMetrics.counter(PelvanixMetrics
            .createMetricName(AppUpdateUtils.class.getSimpleName() + "." + "lock", "UpdateCIFromDAFailed"),
        PelvanixMetrics.DD_REPORTER, OPERATION_SOURCE,source.name(), OPERATION, operation.name(), RETRY,String.valueOf(retry));
  }
}
