/*
 * Turns a set of service model keys into CSV label lines and appends them to message lists held by
 * the shared messages object. There are three lists: service labels, namespace labels, and IP
 * labels for stray groups. The constructor copies the keys into a set and keeps references to the
 * lookup maps. generateArtifacts wraps the work in a tracker timing and returns an empty multimap,
 * so the output exists only in the message lists.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates export message for Service Label.
 */
public class ServiceLabelGenerator extends AbstractEntityArtifactGenerator {
  public static final Logger logger = LoggerFactory.getLogger(ServiceRuleGenerator.class);
  /**
   * Built from the constructor's list as a HashSet, so a key given twice yields one set of lines,
   * and iteration order does not follow the input list.
   */
  private final Set<String> srcDestList;

  /**
   * These maps are keyed by service model key and supply the cluster, namespace and service
   * columns that precede each label.
   */
  private final Map<String, String> serviceMkToNamespaceNameMap;
  private final Map<String, String> serviceMkToClusterNameMap;
  private final Map<String, String> serviceMkToServiceNameMap;
  private final Map<String, String> serviceMkToLabelMap;
  private final Map<String, String> serviceMknamespaceToLabelMap;
  /**
   * Labels from this map are written with the service label format, so they land in the same list
   * and column layout as ordinary service labels.
   */
  private final Map<String, String> serviceMkToOthersLabelMap;
  /**
   * Maps each stray group name to the IP or CIDR strings exported for it, one line per entry.
   */
  private final Map<String, Set<String>> othersToCidrRangeMap;

  private final TimeTracker tracker;

  public ServiceLabelGenerator(ResourceManager resourceManager, List<String> srcDestList, RuleGenMessages messages,
                        long time, Map<String, String> serviceMkToClusterNameMap,
                        Map<String, String> serviceMktoServiceNameMap, Map<String, String> serviceMkToNamespaceNameMap,
                        Map<String, String> serviceMkToLabelMap, Map<String, String> serviceMknamespaceToLabelMap,
                        Map<String, String> serviceMkToOthersLabelMap, Map<String, Set<String>> othersToCidrRangeMap,
                        TimeTracker tracker) {
    super(resourceManager, messages, time, tracker, false);
    // A null list fails here with a NullPointerException carrying the message "rules", before any
    // field is set.
    Preconditions.checkNotNull(srcDestList, "rules");
    this.srcDestList = new HashSet<>(srcDestList);
    this.serviceMkToNamespaceNameMap = serviceMkToNamespaceNameMap;
    this.serviceMkToClusterNameMap = serviceMkToClusterNameMap;
    this.tracker = tracker;
    this.serviceMkToServiceNameMap = serviceMktoServiceNameMap;
    this.serviceMkToLabelMap = serviceMkToLabelMap;
    this.serviceMknamespaceToLabelMap = serviceMknamespaceToLabelMap;
    this.serviceMkToOthersLabelMap = serviceMkToOthersLabelMap;
    this.othersToCidrRangeMap = othersToCidrRangeMap;
  }

  /**
   * This is to generate the Label export messages for the csv exports.
   */
  @Override
  public ListMultimap<String, Artifact> generateArtifacts() {
    // The start and stop calls must use the same key for the timing to pair up.
    tracker.start("generate_container_service_rule_artifacts");
    ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
      createServiceLabels();
    tracker.stop("generate_container_service_rule_artifacts");
    return managerArtifactsMap;
  }

  private void createServiceLabels() {
    final MessageType serviceLabelMessageType = MessageType.CONTAINER_SERVICE_LABELS_MESSAGE;
    // Each message type has its own list and format string; lines are appended to the list
    // returned for that type.
    final List<String> serviceLabelMessageList = messages.getMessageList(serviceLabelMessageType);
    final String serviceLabelMessageTypeMessageFormat = serviceLabelMessageType.getMessageFormat();

    final MessageType namespaceLabelMessageType = MessageType.CONTAINER_NAMESPACE_LABELS_MESSAGE;
    final List<String> namespaceLabelMessageList = messages.getMessageList(namespaceLabelMessageType);
    final String namespaceLabelMessageTypeMessageFormat = namespaceLabelMessageType.getMessageFormat();

    final MessageType othersIpLabelMessageType = MessageType.CONTAINER_OTHERS_IP_LABELS_MESSAGE;
    final List<String> othersIpLabelMessageList = messages.getMessageList(othersIpLabelMessageType);
    final String othersIpMessageTypeMessageFormat = othersIpLabelMessageType.getMessageFormat();

    // Stray group names take the IP branch only. Every other key can add up to three lines: a
    // service label, a namespace label and an others label.
    for (String serviceMk : srcDestList) {
      // Stray groups only get their IP labels exported.
      if (serviceMk.equals("Others") || serviceMk.equals("Others_Physical")
              || serviceMk.equals("Others_Virtual")
              || serviceMk.equals("Virtual") || serviceMk.equals("Physical")
              || serviceMk.equals("Shared Physical")  || serviceMk.equals("Shared Virtual")) {
        // Each address in the group's set adds one line holding the group name and the address,
        // both CSV-escaped. For example, "Others" with two addresses gives two lines.
        for (String ip : othersToCidrRangeMap.get(serviceMk)) {
          othersIpLabelMessageList.add(String.format(othersIpMessageTypeMessageFormat,
                  StringEscapeUtils.escapeCsv(serviceMk), StringEscapeUtils.escapeCsv(ip)));
        }

        // Skips the label lookups below, which are keyed by service and do not apply to stray
        // groups.
        continue;
      }

      // A missing or null label means no line for that kind. The cluster, namespace and service
      // columns are read without a null check.
      if (serviceMkToLabelMap.get(serviceMk) != null) {
        serviceLabelMessageList.add(String.format(serviceLabelMessageTypeMessageFormat,
                StringEscapeUtils.escapeCsv(serviceMkToClusterNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToNamespaceNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToServiceNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToLabelMap.get(serviceMk))));
      }
      // Namespace label lines have three columns (cluster, namespace, label) and carry no service
      // name.
      if (serviceMknamespaceToLabelMap.get(serviceMk) != null) {
        namespaceLabelMessageList.add(String.format(namespaceLabelMessageTypeMessageFormat,
                StringEscapeUtils.escapeCsv(serviceMkToClusterNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToNamespaceNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMknamespaceToLabelMap.get(serviceMk))));
      }
      if (serviceMkToOthersLabelMap.get(serviceMk) != null) {
        serviceLabelMessageList.add(String.format(serviceLabelMessageTypeMessageFormat,
                StringEscapeUtils.escapeCsv(serviceMkToClusterNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToNamespaceNameMap.get(serviceMk)),
                StringEscapeUtils.escapeCsv(serviceMkToServiceNameMap.get(serviceMk)),
                    StringEscapeUtils.escapeCsv(serviceMkToOthersLabelMap.get(serviceMk))));
      }
    }
  }
}
