/*
 * Writes CSV label messages for one batch of namespace and Others keys into the shared
 * RuleGenMessages. generateArtifacts runs createNamespaceLabels and returns an empty multimap, so
 * this generator's only output is those messages. Each key is checked against the seven Others
 * ids. A matching key gets one Others IP message per CIDR range in othersToCidrRangeMap. Any other
 * key gets one namespace message built from the cluster-name, namespace-name and label maps filled
 * during pre-processing.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates label messages for namespaces and for the IP ranges of Others entities.
 */
public class NamespaceLabelGenerator extends AbstractEntityArtifactGenerator {

    public static final Logger logger = LoggerFactory.getLogger(NamespaceLabelGenerator.class);
    /**
     * Held as a set, so a key repeated in the given list is labelled once, and keys come out in
     * HashSet order rather than list order.
     */
    private final Set<String> srcDestList;

    /**
     * The namespace maps are only read here, and the same map objects are handed to every label
     * generator.
     */
    private final Map<String, String> namespaceMktoClusterNameMap;
    private final Map<String, String> namespaceMkToNamespaceNameMap;
    private final Map<String, String> namespaceMkToLabelMap;

    private final Map<String, Set<String>> othersToCidrRangeMap;
    private final TimeTracker tracker;

    public NamespaceLabelGenerator(ResourceManager resourceManager, List<String> srcDestList,
                                   RuleGenMessages messages, long now,
                                   Map<String, String> namespaceMktoClusterNameMap,
                                   Map<String, String> namespaceMkToNamespaceNameMap,
                                   Map<String, String> namespaceMkToLabelMap,
                                   Map<String, Set<String>> othersToCidrRangeMap,
                                   TimeTracker tracker) {
        super(resourceManager, messages, now, tracker, false);
        Preconditions.checkNotNull(srcDestList, "rules");
        this.srcDestList = new HashSet<>(srcDestList);
        this.namespaceMktoClusterNameMap = namespaceMktoClusterNameMap;
        this.namespaceMkToNamespaceNameMap = namespaceMkToNamespaceNameMap;
        this.namespaceMkToLabelMap = namespaceMkToLabelMap;
        this.othersToCidrRangeMap = othersToCidrRangeMap;
        this.tracker = tracker;
    }

    @Override
    public ListMultimap<String, Artifact> generateArtifacts() {
        tracker.start("generate_container_namespace_rule_artifacts");
        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        createNamespaceLabels();
        tracker.stop("generate_container_namespace_rule_artifacts");
        // Nothing is ever added to this map, so merging it contributes no artifacts.
        return managerArtifactsMap;
    }

    private void createNamespaceLabels() {
        RuleGenMessages.MessageType namespaceLabelMessageType = RuleGenMessages.MessageType.CONTAINER_NAMESPACE_LABELS_MESSAGE;
        List<String> namespaceLabelMessageList = messages.getMessageList(namespaceLabelMessageType);
        String namespaceLabelMessageTypeMessageFormat = namespaceLabelMessageType.getMessageFormat();

        // Code to create labels for others ips
        RuleGenMessages.MessageType othersIpLabelMessageType = RuleGenMessages.MessageType.CONTAINER_OTHERS_IP_LABELS_MESSAGE;
        List<String> othersIpLabelMessageList = messages.getMessageList(othersIpLabelMessageType);
        String othersIpMessageTypeMessageFormat = othersIpLabelMessageType.getMessageFormat();

        for (String namespaceMk : srcDestList) {
            // Keys equal to one of the Others ids are Others entities; every other key is taken as
            // a namespace model key.
            if (namespaceMk.equals("Others") ||
                    namespaceMk.equals("Others_Physical") || namespaceMk.equals("Others_Virtual") ||
                    namespaceMk.equals("Virtual") || namespaceMk.equals("Physical") ||
                    namespaceMk.equals("Shared Physical") || namespaceMk.equals("Shared Virtual")) {
                // One message per CIDR range, so an Others key with three ranges yields three
                // rows.
                for (String ip : othersToCidrRangeMap.get(namespaceMk)) {
                    othersIpLabelMessageList.add(String.format(othersIpMessageTypeMessageFormat,
                            StringEscapeUtils.escapeCsv(namespaceMk),
                            StringEscapeUtils.escapeCsv(ip)));
                }
            } else {
                // Cluster name, namespace name and label are each CSV-escaped into a single row
                // for the namespace.
                namespaceLabelMessageList.add(String.format(namespaceLabelMessageTypeMessageFormat,
                        StringEscapeUtils.escapeCsv(namespaceMktoClusterNameMap.get(namespaceMk)),
                        StringEscapeUtils.escapeCsv(namespaceMkToNamespaceNameMap.get(namespaceMk)),
                        StringEscapeUtils.escapeCsv(namespaceMkToLabelMap.get(namespaceMk))));
            }
        }
    }
}
