/*
 * Turns planned namespace traffic rules into Kubernetes NetworkPolicy objects and groups them as
 * artifacts by cluster name. generateArtifacts makes two passes over the supplied rule maps: one
 * for namespace-to-namespace rules and one for namespace-to-"others" rules. Each rule goes to
 * RuleGeneratorHelper together with this generator. createNetworkPolicy and
 * createNetworkPolicyforOthers build the policies and record each policy name against its cluster.
 * The artifact loop then reads those records to choose the multimap key and the CSV message line.
 * Namespace and cluster names come from two maps keyed by namespace model key, and CIDR blocks for
 * others come from othersToCidrRangeMap.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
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
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamespaceRuleGenerator extends AbstractEntityArtifactGenerator implements KubernetesRuleGenerator {

    public static final Logger logger = LoggerFactory.getLogger(NamespaceRuleGenerator.class);
    /**
     * Maps a namespace model key to its cluster name, which is used both in peer labels and as the
     * cluster recorded for each built policy.
     */
    private final Map<String, String> namespaceMktoClusterNameMap;
    /**
     * Maps a namespace model key to the namespace's name, which is used in policy names and peer
     * selectors.
     */
    private final Map<String, String> namespaceMktoNamespaceNameMap;
    /**
     * Maps a policy name to its cluster name; only createNetworkPolicy fills it, and the first
     * pass reads it to key and report artifacts.
     */
    private final Map<String, String> networkPolicyToClusterNameMap = new HashMap<>();
    /**
     * Holds the same policy-to-cluster record for policies built by createNetworkPolicyforOthers,
     * and is read only in the second pass.
     */
    private final Map<String,String> networkPolicyOthersToClusterNameMap = new HashMap<>();
    private Map<String, List<GeneratedRule>> keyToGeneratedRuleMap;
    private Map<String, List<GeneratedRule>> otherToGeneratedRuleMap;
    /**
     * Maps an other id to its CIDR ranges; getV1NetworkPolicySpec reads it, and the second pass
     * hands it to the helper.
     */
    private Map<String, Set<String>> othersToCidrRangeMap;

    /**
     * Times the whole artifact build under the label "generate_rule_artifacts".
     */
    private final TimeTracker tracker;

    public NamespaceRuleGenerator(ResourceManager resourceManager,
                                  RuleGenMessages messages,
                                  long time,
                                  Map<String, String> namespaceMktoClusterNameMap,
                                  Map<String, String> namespaceMktoNamespaceNameMap,
                                  Map<String, List<GeneratedRule>> keyToGeneratedRuleMap,
                                  Map<String, List<GeneratedRule>> otherToGeneratedRuleMap,
                                  Map<String, Set<String>> othersToCidrRangeMap,
                                  TimeTracker tracker){

        super(resourceManager, messages, time, tracker,false);
        this.namespaceMktoClusterNameMap = namespaceMktoClusterNameMap;
        this.namespaceMktoNamespaceNameMap = namespaceMktoNamespaceNameMap;
        this.keyToGeneratedRuleMap = keyToGeneratedRuleMap;
        this.otherToGeneratedRuleMap = otherToGeneratedRuleMap;
        this.othersToCidrRangeMap = othersToCidrRangeMap;
        this.tracker = tracker;
    }

    @Override
    public ListMultimap<String, Artifact> generateArtifacts() {
        // Keyed by cluster name, so every policy for one cluster collects under the same key in
        // insertion order.
        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        // Start and stop bracket both passes, so the tracker measures them together.
        tracker.start("generate_rule_artifacts");
        createNetworkPolicyArtifact(managerArtifactsMap);
        tracker.stop("generate_rule_artifacts");
        return managerArtifactsMap;

    }

    /**
     * Runs two passes: namespace-to-namespace entries first, then entries toward "others". Each
     * entry holds the rules of one pair, in one or both directions. The cluster lookups
     * below only find names recorded while this list's policies were built.
     */
    private void createNetworkPolicyArtifact(ListMultimap<String, Artifact> managerArtifactsMap){
        logger.info("Create Network Policy Artifact");
        RuleGenMessages.MessageType ruleMessageType = RuleGenMessages.MessageType.CONTAINER_RULES_MESSAGE;
        // Each artifact built below also appends one formatted line to this message list.
        List<String> exportedRulesList = this.messages.getMessageList(ruleMessageType);
        for (Map.Entry<String, List<GeneratedRule>> entry : this.keyToGeneratedRuleMap.entrySet()) {
            // Created fresh for each entry, so each entry's artifacts come only from its own
            // rules.
            List<V1NetworkPolicy> networkPolicy = new ArrayList<>();
            List<GeneratedRule> rules = entry.getValue();
            // Every rule of the entry, in either direction, gets its own policies.
            rules.forEach(rule -> RuleGeneratorHelper.createNetworkPolicyUniDirectionalForServiceOrNamespace(this, Lists.newArrayList(rule), networkPolicy));
            for(V1NetworkPolicy v1NetworkPolicy : networkPolicy){
                Artifact artifact = RuleGeneratorHelper.getFirewallArtifact(v1NetworkPolicy);
                // The policy name is the only link between a built policy and the cluster it was
                // recorded under.
                managerArtifactsMap.put(networkPolicyToClusterNameMap.get(artifact.name), artifact);
                // escapeCsv wraps values that hold commas, quotes or line breaks in quotes, so a
                // cluster named a,b is written with surrounding quotes.
                exportedRulesList.add(String.format(RuleGenMessages.MessageType.CONTAINER_RULES_MESSAGE.getMessageFormat(),
                        StringEscapeUtils.escapeCsv(networkPolicyToClusterNameMap.get(artifact.name)),
                        StringEscapeUtils.escapeCsv(artifact.name)));
            }
        }
        for (Map.Entry<String, List<GeneratedRule>> entry : this.otherToGeneratedRuleMap.entrySet()) {
            List<V1NetworkPolicy> networkPolicy = new ArrayList<>();
            List<GeneratedRule> rules = entry.getValue();
            // Splits each rule on its own like the first pass, but the helper also gets the CIDR
            // map to resolve the other side.
            rules.forEach(rule -> RuleGeneratorHelper.createNetworkPolicyUniDirectionalForServiceOrNamespaceToOthers(this, Lists.newArrayList(rule), networkPolicy, othersToCidrRangeMap));
            for(V1NetworkPolicy v1NetworkPolicy : networkPolicy){
                Artifact artifact = RuleGeneratorHelper.getFirewallArtifact(v1NetworkPolicy);
                // Looked up in the others map, which the first pass never writes to.
                managerArtifactsMap.put(this.networkPolicyOthersToClusterNameMap.get(artifact.name), artifact);
                exportedRulesList.add(String.format(RuleGenMessages.MessageType.CONTAINER_RULES_MESSAGE.getMessageFormat(),
                        StringEscapeUtils.escapeCsv(networkPolicyOthersToClusterNameMap.get(artifact.name)),
                        StringEscapeUtils.escapeCsv(artifact.name)));
            }
        }
    }

    /**
     * Builds one policy for a rule between a namespace and an "other": Egress from the namespace
     * when the namespace is the source, otherwise Ingress into it. The rule must hold at least one
     * source, protocol and port, because the first of each is read. Only the first protocol and
     * port appear in the name, while the spec gets all of them.
     */
    @Override
    public List<V1NetworkPolicy> createNetworkPolicyforOthers(GeneratedRule rule) {
        List<V1NetworkPolicy> v1NetworkPolicyList = new ArrayList<>();
        String otherId = RuleGeneratorHelper.getOtherIdFromRule(rule);
        String namespaceMk = RuleGeneratorHelper.getNamespaceOrServiceMkForOthers(rule);
        GeneratedRule.Entity source = rule.sources.iterator().next();
        String sourceEntity;
        // The source counts as the namespace when the first source has a ref whose model key
        // passes NullOrEmpty.isFalse; in every other case the traffic is taken to come from the
        // other.
        if(source != null && source.ref != null && NullOrEmpty.isFalse(source.ref.getModelKey())){
            sourceEntity = namespaceMk;
        }
        else {
            sourceEntity = otherId;
        }
        Set<String> ports = rule.ports;
        Set<String> protocol = rule.protocols;
        String protocolName = rule.protocols.iterator().next();
        // Both names are looked up by the namespace key whichever side it is on, so the policy
        // always sits in the namespace and is recorded under its cluster.
        String nameSpaceOfSource = namespaceMktoNamespaceNameMap.get(namespaceMk);
        String clusterNameOfSource = namespaceMktoClusterNameMap.get(namespaceMk);
        if (namespaceMk!= null && namespaceMk.equalsIgnoreCase(sourceEntity)) {
            // Namespace and cluster are joined with a dash, so web on east gives web-east; this
            // fills the source part of a "network-policy-src" name, with the other id as the peer
            // part.
            V1ObjectMeta v1ObjectMeta  =  RuleGeneratorHelper.getV1ObjectMeta("network-policy-src", nameSpaceOfSource.concat("-"+clusterNameOfSource), otherId, nameSpaceOfSource, protocolName , ports.iterator().next(), "");
            V1NetworkPolicyBuilder v1NetworkPolicyBuilder = RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta, getV1NetworkPolicySpec("Egress", otherId, protocol, ports));
            v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
            // Records the name so the second pass of createNetworkPolicyArtifact can key this
            // artifact by the namespace's cluster.
            networkPolicyOthersToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName() , namespaceMktoClusterNameMap.get(namespaceMk));
        }
        else {
            // Mirrors the egress case: the other id fills the source part and the
            // namespace-cluster string the destination part of a "network-policy-dest" name.
            V1ObjectMeta v1ObjectMeta  =  RuleGeneratorHelper.getV1ObjectMeta("network-policy-dest", otherId, nameSpaceOfSource.concat("-"+clusterNameOfSource), nameSpaceOfSource, protocolName , ports.iterator().next(), "");
            V1NetworkPolicyBuilder v1NetworkPolicyBuilder = RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta, getV1NetworkPolicySpec("Ingress", otherId, protocol, ports));
            v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
            networkPolicyOthersToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName() , namespaceMktoClusterNameMap.get(namespaceMk));
        }
        return v1NetworkPolicyList;
    }

    /**
     * Builds policies only when the first source and first destination are both Kubernetes
     * namespaces, judged by ModelKey object type; any other pair is logged and yields an empty
     * list. The destination's namespace name must be in the map, because the branch below compares
     * it.
     */
    @Override
    public List<V1NetworkPolicy> createNetworkPolicy(GeneratedRule rule) {
        List<V1NetworkPolicy> v1NetworkPolicyList = new ArrayList<>();
        Set<GeneratedRule.Entity> sources = rule.sources;
        String sourceModelKey = sources.iterator().next().ref.modelKey;
        String nameSpaceOfSource = namespaceMktoNamespaceNameMap.get(sourceModelKey);
        String clusterNameOfSource = namespaceMktoClusterNameMap.get(sourceModelKey);

        Set<GeneratedRule.Entity> dest = rule.destinations;
        String destinationModelKey = dest.iterator().next().ref.modelKey;
        String nameSpaceOfDestination = namespaceMktoNamespaceNameMap.get(destinationModelKey);
        String clusterNameOfDestination = namespaceMktoClusterNameMap.get(destinationModelKey);

        Set<String> ports = rule.ports;
        Set<String> protocol = rule.protocols;

        if( ModelKey.create(sourceModelKey).getObjectType() == ObjectType.KUBERNETES_NAMESPACE_VALUE  &&
            ModelKey.create(destinationModelKey).getObjectType() == ObjectType.KUBERNETES_NAMESPACE_VALUE) {
                // src and destination in same namespace
                if (nameSpaceOfDestination.equals(nameSpaceOfSource) && Objects.equals(clusterNameOfDestination, clusterNameOfSource)) {
                    // Same namespace on the same cluster (Objects.equals also treats two null
                    // clusters as equal) gives a single policy that allows both ingress and egress
                    // with that namespace as its peer.
                    V1ObjectMeta v1ObjectMeta  =  RuleGeneratorHelper.getV1ObjectMeta(rule, "network-policy", nameSpaceOfSource, clusterNameOfSource, clusterNameOfDestination, ports.iterator().next());
                    // An empty pod selector matches every pod in the namespace, so the policy
                    // covers the whole namespace.
                    V1NetworkPolicySpec spec = new V1NetworkPolicySpec();
                    V1LabelSelector podSelectorSource = new V1LabelSelector();
                    spec.setPodSelector(podSelectorSource);
                    spec.setPolicyTypes(RuleGeneratorHelper.getPolicyTypes());
                    V1NetworkPolicyIngressRule ingressRule = new V1NetworkPolicyIngressRule();
                    // Built from the source key, this peer names the same namespace as the egress
                    // peer below, since source and destination match here.
                    V1NetworkPolicyPeer peer = getV1NetworkPolicyPeerNamespace(namespaceMktoNamespaceNameMap.get(sourceModelKey), namespaceMktoClusterNameMap.get(sourceModelKey));
                    ingressRule.setFrom(Lists.newArrayList(peer));
                    ingressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
                    spec.setIngress(Lists.newArrayList(ingressRule));

                    V1NetworkPolicyEgressRule egressRule = new V1NetworkPolicyEgressRule();
                    peer = getV1NetworkPolicyPeerNamespace(namespaceMktoNamespaceNameMap.get(destinationModelKey), namespaceMktoClusterNameMap.get(destinationModelKey));
                    egressRule.setTo(Lists.newArrayList(peer));
                    egressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
                    spec.setEgress(Lists.newArrayList(egressRule));

                    V1NetworkPolicyBuilder v1NetworkPolicyBuilder = RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta, spec);
                    v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
                    // Recorded under the source cluster, which in this branch equals the
                    // destination cluster.
                    networkPolicyToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName(), namespaceMktoClusterNameMap.get(sourceModelKey));
                } else {
                    // src and dest in different namespace
                    V1ObjectMeta v1ObjectMeta  =  RuleGeneratorHelper.getV1ObjectMeta(rule, "network-policy-src", nameSpaceOfSource, clusterNameOfSource, clusterNameOfDestination, ports.iterator().next());
                    // Different namespaces or clusters give two one-way policies: Egress in the
                    // source namespace toward the destination, then Ingress in the destination
                    // namespace from the source.
                    V1NetworkPolicySpec spec = new V1NetworkPolicySpec();
                    V1LabelSelector podSelectorSource = new V1LabelSelector();
                    spec.setPodSelector(podSelectorSource);
                    List<String> policyTypes = new ArrayList<>();
                    policyTypes.add("Egress");
                    spec.setPolicyTypes(policyTypes);
                    V1NetworkPolicyEgressRule egressRule = new V1NetworkPolicyEgressRule();
                    V1NetworkPolicyPeer peer = getV1NetworkPolicyPeerNamespace(namespaceMktoNamespaceNameMap.get(destinationModelKey), namespaceMktoClusterNameMap.get(destinationModelKey));
                    egressRule.setTo(Lists.newArrayList(peer));
                    egressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
                    spec.setEgress(Lists.newArrayList(egressRule));

                    V1NetworkPolicyBuilder v1NetworkPolicyBuilder = RuleGeneratorHelper.getNetworkPolicyBuilder(v1ObjectMeta, spec);
                    v1NetworkPolicyList.add(v1NetworkPolicyBuilder.build());
                    // The egress half is recorded under the source cluster and the ingress half
                    // below under the destination cluster, so each lands on the cluster that hosts
                    // its namespace.
                    networkPolicyToClusterNameMap.put(v1NetworkPolicyBuilder.getMetadata().getName(), namespaceMktoClusterNameMap.get(sourceModelKey));
                    // Cluster arguments keep source-then-destination order in both halves; only
                    // the namespace and the name prefix change.
                    V1ObjectMeta destinationObjectMeta  =  RuleGeneratorHelper.getV1ObjectMeta(rule, "network-policy-dest", nameSpaceOfDestination, clusterNameOfSource, clusterNameOfDestination, ports.iterator().next());
                    V1NetworkPolicySpec destinationSpec = new V1NetworkPolicySpec();
                    V1LabelSelector podSelectorDestination = new V1LabelSelector();
                    destinationSpec.setPodSelector(podSelectorDestination);
                    List<String> destinationPolicyTypes = new ArrayList<>();
                    destinationPolicyTypes.add("Ingress");
                    destinationSpec.setPolicyTypes(destinationPolicyTypes);
                    V1NetworkPolicyIngressRule ingressRule = new V1NetworkPolicyIngressRule();
                    V1NetworkPolicyPeer destinationPeer = getV1NetworkPolicyPeerNamespace(namespaceMktoNamespaceNameMap.get(sourceModelKey), namespaceMktoClusterNameMap.get(sourceModelKey));
                    ingressRule.setFrom(Lists.newArrayList(destinationPeer));
                    ingressRule.setPorts(RuleGeneratorHelper.toK8sPorts(protocol, ports));
                    destinationSpec.setIngress(Lists.newArrayList(ingressRule));
                    V1NetworkPolicyBuilder destinationPolicyBuilder = RuleGeneratorHelper.getNetworkPolicyBuilder(destinationObjectMeta, destinationSpec);
                    v1NetworkPolicyList.add(destinationPolicyBuilder.build());
                    networkPolicyToClusterNameMap.put(destinationPolicyBuilder.getMetadata().getName(), namespaceMktoClusterNameMap.get(destinationModelKey));
                }
        }
        else {
            // A non-namespace pair adds no policy, so createNetworkPolicyArtifact records no
            // cluster for it.
            logger.info("Skipping rule as source or destination is not Kubernetes namespace");
        }
        return v1NetworkPolicyList;
    }

    /**
     * Selects namespaces by one label whose key is "Namespace-" plus the namespace name and whose
     * value is the cluster, so web on east matches the label Namespace-web=east.
     */
    private V1NetworkPolicyPeer getV1NetworkPolicyPeerNamespace(String namespaceName, String clusterName) {
        V1NetworkPolicyPeer peer = new V1NetworkPolicyPeer();
        V1LabelSelector namespaceSelector = new V1LabelSelector();
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("Namespace-"+namespaceName, clusterName);
        namespaceSelector.setMatchLabels(tempMap);
        peer.setNamespaceSelector(namespaceSelector);
        return peer;
    }

    /**
     * Builds a spec with a single policy type over all pods in the namespace, with rules toward
     * otherId's CIDR ranges. A policy value other than "Egress" or "Ingress" leaves the spec with
     * that type and no rules.
     */
    private V1NetworkPolicySpec getV1NetworkPolicySpec(String policy, String otherId, Set<String> protocol, Set<String> ports){
        V1NetworkPolicySpec spec = new V1NetworkPolicySpec();
        V1LabelSelector podSelectorSource = new V1LabelSelector();
        spec.setPodSelector(podSelectorSource);
        List<String> policyTypes = new ArrayList<>();
        policyTypes.add(policy);
        spec.setPolicyTypes(policyTypes);
        // Null when otherId has no entry; it is passed to the helper unchanged.
        Set<String> cidrList = othersToCidrRangeMap.get(otherId);
        if(policy.equals("Egress")){
            RuleGeneratorHelper.setEgressRuleListInSpec(spec, cidrList, protocol, ports);
        }
        else if(policy.equals("Ingress")) {
            RuleGeneratorHelper.setIngressRuleListInSpec(spec, cidrList, protocol, ports);
        }
        return spec;
    }
}
