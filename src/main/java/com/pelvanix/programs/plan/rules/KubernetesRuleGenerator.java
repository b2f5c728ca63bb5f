/*
 * Contract for turning one GeneratedRule into Kubernetes network policies, through two methods
 * that each return a list.
 */
package com.pelvanix.programs.plan.rules;

import io.kubernetes.client.models.V1NetworkPolicy;

import java.util.List;

public interface KubernetesRuleGenerator {
    List<V1NetworkPolicy> createNetworkPolicy(GeneratedRule rule);
    List<V1NetworkPolicy> createNetworkPolicyforOthers(GeneratedRule rule);
}
