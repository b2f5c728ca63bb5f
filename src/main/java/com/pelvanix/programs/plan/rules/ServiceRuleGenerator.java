/*
 * Builds Kubernetes NetworkPolicy objects from generated rules and records one export line per
 * policy. generateArtifacts walks two rule maps: rules between services, and rules between a
 * service or namespace and a stray group. It hands each rule, this generator and a shared output
 * list to RuleGeneratorHelper. While policies are built, createNetworkPolicy and
 * createNetworkPolicyforOthers record each policy name against its cluster in two name-to-cluster
 * maps. The artifact loop then reads those maps, so the recording must happen before each lookup.
 * Pods are selected by a "Service-<service name>" label and namespaces by a "Namespace-<service
 * name>" label.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.plan.rules.RuleGenMessages.MessageType;
import com.pelvanix.resourcemanager.ResourceManager;

import io.kubernetes.client.models.V1LabelSelector;
import io.kubernetes.client.models.V1NetworkPolicy;
import io.kubernetes.client.models.V1NetworkPolicyBuilder;
import io.kubernetes.client.models.V1NetworkPolicyEgressRule;
import io.kubernetes.client.models.V1NetworkPolicyIngressRule;
import io.kubernetes.client.models.V1NetworkPolicyPeer;
import io.kubernetes.client.models.V1NetworkPolicySpec;
import io.kubernetes.client.models.V1ObjectMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates export messages for Container Service objects.
 */
public class ServiceRuleGenerator extends AbstractEntityArtifactGenerator implements
        KubernetesRuleGenerator {
  public static final Logger logger = LoggerFactory.getLogger(ServiceRuleGenerator.class);


  private final Map<String, String> serviceMkToNamespaceNameMap;
  private final Map<String, String> serviceMkToClusterNameMap;
  private final Map<String, String> serviceMkToServiceNameMap;
  /**
   * Rules between services, grouped by key. Each rule in a group is turned into policies on its
   * own.
   */
  private Map<String, List<GeneratedRule>> keyToGeneratedRuleMap;
  /**
   * Filled by createNetworkPolicy with policy name mapped to the cluster of the service whose pods
   * the policy selects. Read back when artifacts are keyed and exported.
   */
  private final Map<String, String> networkPolicyToClusterNameMap = new HashMap<>();
  /**
   * The same mapping as the map above, but for policies between a service or namespace and a stray
   * group, which createNetworkPolicyforOthers fills.
   */
  private final Map<String, String> networkPolicyOthersToClusterNameMap = new HashMap<>();
  private final TimeTracker tracker;

  private Map<String, List<GeneratedRule>> otherToGeneratedRuleMap;
  /**
   * Maps a stray group id to its CIDR strings. These become the peers of the group policies, and
   * the first one goes into names when ports form a range.
   */
  private Map<String, Set<String>> othersToCidrRangeMap;

  public ServiceRuleGenerator(ResourceManager resourceManager, RuleGenMessages messages,
                       long time, Map<String, String> serviceMkToNamespaceNameMap,
                       Map<String, String> serviceMktoClusterNameMap,
                       Map<String, String> serviceMktoServiceNameMap,
                       Map<String, List<GeneratedRule>> keyToGeneratedRuleMap,
                       Map<String, List<GeneratedRule>> otherToGeneratedRuleMap,
                       Map<String, Set<String>> othersToCidrRangeMap, TimeTracker tracker) {
    super(resourceManager, messages, time, tracker, false);
    this.serviceMkToNamespaceNameMap = serviceMkToNamespaceNameMap;
    this.serviceMkToClusterNameMap = serviceMktoClusterNameMap;
    this.tracker = tracker;
    this.serviceMkToServiceNameMap = serviceMktoServiceNameMap;
    this.otherToGeneratedRuleMap = otherToGeneratedRuleMap;
    this.othersToCidrRangeMap = othersToCidrRangeMap;
    this.keyToGeneratedRuleMap = keyToGeneratedRuleMap;
  }

  /**
   * This is to generate the Network policy object artifacts for the registered rule.
   */
  @Override
  public ListMultimap<String, Artifact> generateArtifacts() {
    tracker.start("generate_rule_artifacts");
    ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
    createNetworkPolicyArtifact(managerArtifactsMap);
    tracker.stop("generate_rule_artifacts");
    return managerArtifactsMap;
  }

  private void createNetworkPolicyArtifact(ListMultimap<String, Artifact> managerArtifactsMap) {
    final MessageType ruleMessageType = MessageType.CONTAINER_RULES_MESSAGE;
    // Both loops below append one "cluster, policy name" line to this list for every policy they
    // produce.
    final List<String> exportedRulesList = messages.getMessageList(ruleMessageType);
    for (Map.Entry<String, List<GeneratedRule>> entry : keyToGeneratedRuleMap.entrySet()) {
      // A fresh list per key keeps the policies of one key separate from those already exported.
      List<V1NetworkPolicy> networkPolicy = new ArrayList<>();
      List<GeneratedRule> rules = entry.getValue();
      // Every rule of the key, in either direction, gets its own policies.
      rules.forEach(rule -> RuleGeneratorHelper.createNetworkPolicyUniDirectionalForServiceOrNamespace(this,
              Lists.newArrayList(rule), networkPolicy));
      for (V1NetworkPolicy v1NetworkPolicy : networkPolicy) {
        Artifact artifact = RuleGeneratorHelper.getFirewallArtifact(v1NetworkPolicy);
        // Artifacts are grouped by cluster. The lookup by artifact.name depends on it matching the
        // metadata name recorded when the policy was built.
        managerArtifactsMap.put(networkPolicyToClusterNameMap.get(artifact.name), artifact);
        exportedRulesList.add(String.format(MessageType.CONTAINER_RULES_MESSAGE.getMessageFormat(),
                StringEscapeUtils.escapeCsv(networkPolicyToClusterNameMap.get(artifact.name)),
                StringEscapeUtils.escapeCsv(artifact.name)));
      }
    }

    // This loop follows the same steps for stray group rules, except that the CIDR map goes to the
    // helper and cluster names come from the others map.
    for (Map.Entry<String, List<GeneratedRule>> entry : otherToGeneratedRuleMap.entrySet()) {
      List<V1NetworkPolicy> networkPolicy = new ArrayList<>();
      List<GeneratedRule> rules = entry.getValue();
      // Every rule of the key, in either direction, gets its own policies.
      rules.forEach(rule -> RuleGeneratorHelper.createNetworkPolicyUniDirectionalForServiceOrNamespaceToOthers(this,
              Lists.newArrayList(rule), networkPolicy, othersToCidrRangeMap));
      for (V1NetworkPolicy v1NetworkPolicy : networkPolicy) {
        Artifact artifact = RuleGeneratorHelper.getFirewallArtifact(v1NetworkPolicy);
        managerArtifactsMap.put(networkPolicyOthersToClusterNameMap.get(artifact.name), artifact);
        exportedRulesList.add(String.format(MessageType.CONTAINER_RULES_MESSAGE.getMessageFormat(),
                StringEscapeUtils.escapeCsv(networkPolicyOthersToClusterNameMap.get(artifact.name)),
                StringEscapeUtils.escapeCsv(artifact.name)));

      }
    }
  }

  /**
   * Builds one policy for a rule between a service or namespace and a stray group, with the
   * direction taken from the rule's first source. If that source has a reference with a non-empty
   * model key, the service side sends, giving an Egress policy named "network-policy-src".
   * Otherwise the group sends, giving an Ingress policy named "network-policy-dest". In both cases
   * the policy selects the service's pods, and its peers are the group's CIDRs.
   */
  @Override
  public List<V1NetworkPolicy> createNetworkPolicyforOthers(GeneratedRule rule) {
    List<V1NetworkPolicy> v1NetworkPolicyList = new ArrayList<>();
    String otherId = RuleGeneratorHelper.getOtherIdFromRule(rule);
    String serviceMk = RuleGeneratorHelper.getNamespaceOrServiceMkForOthers(rule);
    // Only the first source is looked at, and an empty source set throws NoSuchElementException
    // here.
    GeneratedRule.Entity source = rule.sources.iterator().next();
    String sourceEntity;
    if ((source != null) && (source.ref != null) && NullOrEmpty.isFalse(source.ref.getModelKey())) {
      sourceEntity = serviceMk;
    } else if (source != null) {
      sourceEntity = otherId;
    } else {
      sourceEntity = otherId;
    }

    Set<String> ports = rule.ports;
    Set<String> protocol = rule.protocols;
    // Only the first protocol appears in the policy name, while the whole protocol and port sets
    // go into the spec.
    String protocolName = rule.protocols.iterator().next();
    String serviceNameOfSource = serviceMkToServiceNameMap.get(serviceMk);
    String namespaceOfSource = serviceMkToNamespaceNameMap.get(serviceMk);


    if ((sourceEntity != null) && (sourceEntity.equalsIgnoreCase(serviceMk))) {
      V1ObjectMeta v1ObjectMeta;
      // For a single port the name gets an empty CIDR part. For a port range, the group's first
      // CIDR is added so that policies sharing a first port still get distinct names.
      if (RuleGeneratorHelper.isPortRange(ports) == false) {
        v1ObjectMeta = RuleGeneratorHelper.getV1ObjectMeta("network-policy-src",
                serviceNameOfSource.concat("-" + namespaceOfSource),
                otherId, namespaceOfSource, protocolName, ports.iterator().next(), "");
      } else {
        v1ObjectMeta = RuleGeneratorHelper.getV1ObjectMeta("network-policy-src",
                serviceNameOfSource.concat("-" + namespaceOfSource),
                otherId, namespaceOfSource, protocolName, ports.iterator().next(),
            othersToCidrRangeMap.get(otherId).iterator().next());
      }

      V1NetworkPolicyBuilder v1NetworkPolicyBuilder =
              RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta,
              getV1NetworkPolicySpec("Egress", otherId, protocol, ports,  serviceMk));
      v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
      // The policy is recorded under the service's cluster, which createNetworkPolicyArtifact
      // later reads by name.
      networkPolicyOthersToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName(), serviceMkToClusterNameMap.get(serviceMk));
    } else if ((sourceEntity != null) && (sourceEntity.equalsIgnoreCase(otherId))) {
      V1ObjectMeta v1ObjectMeta;
      if (RuleGeneratorHelper.isPortRange(ports) == false) {
        v1ObjectMeta = RuleGeneratorHelper.getV1ObjectMeta("network-policy-dest",
                otherId, serviceNameOfSource.concat("-" + namespaceOfSource),
                namespaceOfSource, protocolName, ports.iterator().next(), "");
      } else {
        v1ObjectMeta = RuleGeneratorHelper.getV1ObjectMeta("network-policy-dest", otherId,
            serviceNameOfSource.concat("-"  + namespaceOfSource),
                namespaceOfSource, protocolName, ports.iterator().next(),
            othersToCidrRangeMap.get(otherId).iterator().next());
      }

      V1NetworkPolicyBuilder v1NetworkPolicyBuilder =
              RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta,
              getV1NetworkPolicySpec("Ingress", otherId, protocol, ports, serviceMk));
      v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
      // The Ingress policy is also stored under the service's cluster, because it selects that
      // service's pods.
      networkPolicyOthersToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName(), serviceMkToClusterNameMap.get(serviceMk));
    } else {
      logger.error("Source entity is not equal to others or Service");
    }
    return v1NetworkPolicyList;
  }

  /**
   * Turns a rule between two services into two policies. The first is an Egress policy on the
   * source's pods that allows traffic to the destination's pods. The second is an Ingress policy
   * on the destination's pods that allows traffic from the source's pods. Each policy is recorded
   * under the cluster of the service it selects. Any other rule gives an empty list.
   */
  @Override
  public List<V1NetworkPolicy> createNetworkPolicy(GeneratedRule rule) {
    List<V1NetworkPolicy> v1NetworkPolicyList = new ArrayList<>();

    Set<GeneratedRule.Entity> sources = rule.sources;
    // Only the first source and destination are used, and each needs a non-null ref.
    String sourceModelKey = sources.iterator().next().ref.modelKey;
    String nameSpaceOfSource = serviceMkToNamespaceNameMap.get(sourceModelKey);
    String namespaceNameOfSource = serviceMkToNamespaceNameMap.get(sourceModelKey);

    Set<GeneratedRule.Entity> dest = rule.destinations;
    String destinationModelKey = dest.iterator().next().ref.modelKey;
    String nameSpaceOfDestination = serviceMkToNamespaceNameMap.get(destinationModelKey);
    String namespaceNameOfDestination = serviceMkToNamespaceNameMap.get(destinationModelKey);

    Set<String> ports = rule.ports;
    Set<String> protocol = rule.protocols;

    // Only rules between two Kubernetes services (object type 1504) are handled.
    if (((ModelKey.create(sourceModelKey).getObjectType()) == ObjectType.KUBERNETES_SERVICE_VALUE)
            && ((ModelKey.create(destinationModelKey)).getObjectType()
            == ObjectType.KUBERNETES_SERVICE_VALUE)) {
      V1ObjectMeta v1ObjectMeta = RuleGeneratorHelper.getV1ObjectMeta(rule,
              "network-policy-src", nameSpaceOfSource,
              namespaceNameOfSource, namespaceNameOfDestination, ports.iterator().next());
      V1NetworkPolicySpec spec = new V1NetworkPolicySpec();
      spec.setPodSelector(setPodSelector(serviceMkToServiceNameMap.get(sourceModelKey),
              serviceMkToNamespaceNameMap.get(sourceModelKey)));
      List<String> policyTypes = new ArrayList<>();
      policyTypes.add("Egress");
      spec.setPolicyTypes(policyTypes);
      V1NetworkPolicyEgressRule egressRule = new V1NetworkPolicyEgressRule();
      V1NetworkPolicyPeer peer = getV1NetworkPolicyPeerService(
              serviceMkToServiceNameMap.get(destinationModelKey),
              serviceMkToNamespaceNameMap.get(destinationModelKey));

      // A peer with only a pod selector matches pods in the policy's own namespace. So when the
      // two services sit in different namespaces, a namespace selector is added to reach the other
      // one.
      if (nameSpaceOfSource.equals(nameSpaceOfDestination) == false) {
        peer.setNamespaceSelector(setNamespaceForService(destinationModelKey));
      }
      egressRule.setTo(Lists.newArrayList(peer));
      egressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
      spec.setEgress(Lists.newArrayList(egressRule));
      V1NetworkPolicyBuilder v1NetworkPolicyBuilder =
              RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta, spec);
      v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
      networkPolicyToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName(),
              serviceMkToClusterNameMap.get(sourceModelKey));

      // The destination policy takes the destination's namespace but keeps the same source and
      // destination naming parts as the source policy.
      V1ObjectMeta v1ObjectMeta1 = RuleGeneratorHelper.getV1ObjectMeta(rule,
              "network-policy-dest", nameSpaceOfDestination,
              namespaceNameOfSource, namespaceNameOfDestination, ports.iterator().next());
      V1NetworkPolicySpec spec1 = new V1NetworkPolicySpec();
      spec1.setPodSelector(setPodSelector(serviceMkToServiceNameMap.get(destinationModelKey),
              serviceMkToNamespaceNameMap.get(destinationModelKey)));
      List<String> policyTypes1 = new ArrayList<>();
      policyTypes1.add("Ingress");
      spec1.setPolicyTypes(policyTypes1);

      V1NetworkPolicyIngressRule ingressRule = new V1NetworkPolicyIngressRule();
      V1NetworkPolicyPeer peer1 = getV1NetworkPolicyPeerService(
              serviceMkToServiceNameMap.get(sourceModelKey),
              serviceMkToNamespaceNameMap.get(sourceModelKey));
      if (nameSpaceOfSource.equals(nameSpaceOfDestination) == false) {
        peer1.setNamespaceSelector(setNamespaceForService(sourceModelKey));
      }
      ingressRule.setFrom(Lists.newArrayList(peer1));
      ingressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
      spec1.setIngress(Lists.newArrayList(ingressRule));
      V1NetworkPolicyBuilder v1NetworkPolicyBuilder1
              = RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta1, spec1);
      v1NetworkPolicyList.add(v1NetworkPolicyBuilder1.build());
      // Egress is stored under the source's cluster and Ingress under the destination's, so for
      // services in two clusters each cluster gets one of the pair.
      networkPolicyToClusterNameMap.put(v1NetworkPolicyBuilder1.getMetadata().getName(),
              serviceMkToClusterNameMap.get(destinationModelKey));
    } else {
      logger.info("Skipping rule as source or destination is not of type Kuberentes Service");
    }
    return v1NetworkPolicyList;
  }

  /**
   * Builds a single-label selector. For service "web" in namespace "shop" the label is
   * {"Namespace-web": "shop"}.
   */
  private V1LabelSelector setNamespaceForService(String modelKey) {
    V1LabelSelector namepsaceSelector = new V1LabelSelector();
    Map<String, String> tempMap = new HashMap<>();
    tempMap.put("Namespace-" + serviceMkToServiceNameMap.get(modelKey),
            serviceMkToNamespaceNameMap.get(modelKey));
    namepsaceSelector.setMatchLabels(tempMap);
    return namepsaceSelector;
  }

  /**
   * The label value is a namespace name for rules between services. For stray group rules it is
   * the group id, as passed from getV1NetworkPolicySpec.
   */
  private V1LabelSelector setPodSelector(String serviceName, String othersOrNamespace) {
    V1LabelSelector podSelector = new V1LabelSelector();
    Map<String, String> tempMap = new HashMap<>();
    tempMap.put("Service-" + serviceName, othersOrNamespace);
    podSelector.setMatchLabels(tempMap);
    return podSelector;
  }

  /**
   * The peer carries only a pod selector, and the caller adds a namespace selector when the peer
   * sits in another namespace.
   */
  private V1NetworkPolicyPeer getV1NetworkPolicyPeerService(String serviceName,
                                                            String namespaceName) {
    V1NetworkPolicyPeer peer = new V1NetworkPolicyPeer();
    V1LabelSelector podSelector = new V1LabelSelector();
    Map<String, String> tempMap = new HashMap<>();
    tempMap.put("Service-" + serviceName, namespaceName);
    podSelector.setMatchLabels(tempMap);
    peer.setPodSelector(podSelector);
    return peer;
  }

  /**
   * Builds the spec for a stray group policy. The policy argument picks which helper adds
   * CIDR-based rules, and any value other than "Egress" or "Ingress" leaves the spec with no
   * rules.
   */
  private V1NetworkPolicySpec getV1NetworkPolicySpec(String policy, String otherId,
                                                     Set<String> protocol, Set<String> ports,
                                                     String serviceMk) {
    V1NetworkPolicySpec spec = new V1NetworkPolicySpec();
    spec.setPodSelector(setPodSelector(serviceMkToServiceNameMap.get(serviceMk), otherId));
    List<String> policyTypes = new ArrayList<>();
    policyTypes.add(policy);
    spec.setPolicyTypes(policyTypes);
    Set<String> cidrList = othersToCidrRangeMap.get(otherId);
    if (policy.equals("Egress")) {
      RuleGeneratorHelper.setEgressRuleListInSpec(spec, cidrList, protocol, ports);
    } else if (policy.equals("Ingress")) {
      RuleGeneratorHelper.setIngressRuleListInSpec(spec, cidrList, protocol, ports);
    }
    return spec;
  }
}
