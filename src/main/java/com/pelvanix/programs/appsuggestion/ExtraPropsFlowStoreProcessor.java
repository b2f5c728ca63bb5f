/*
 * Computes extra properties for applications from flow records as a FlowStore concurrent
 * processor. process turns one batch into its own map: each flow's source and destination
 * endpoints are mapped to candidate app ids through memMkAppIdMap, and those apps' ExtraProps are
 * updated. The flow fields used come from the attribute configured for extraProp. Only endWave
 * writes the shared globalExtraProps, merging each batch's output into it, and getExtraPropsMap
 * exposes the result.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FirewallAction;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.ProtectionStatus;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraPropsFlowStoreProcessor implements FlowStore.ConcurrentProcessor<Map<String, ApplicationFlowService.ExtraProps>> {
    private static final Logger logger = LoggerFactory.getLogger(ExtraPropsFlowStoreProcessor.class);

    /**
     * True means flows are matched through their VMs; false means through IP entities and
     * Kubernetes services.
     */
    private final boolean isVM;
    private final int customerId;
    private final String extraProp;
    private final Multimap<String, String> memMkAppIdMap;
    /**
     * Maps an extraProp name to an expression whose variable and value give the single field used
     * for every flow; it must contain extraProp.
     */
    private final Map<String, Expression.BaseBinaryExpression> extraPropFlowAttributeMap;

    /**
     * Built up across endWave calls and returned as is by getExtraPropsMap.
     */
    private final Map<String, ApplicationFlowService.ExtraProps> globalExtraProps = new HashMap<>();

    public ExtraPropsFlowStoreProcessor(boolean isVM, int customerId, String extraProp, Multimap<String, String> memMkAppIdMap,
            Map<String, Expression.BaseBinaryExpression> extraPropFlowAttributeMap) {
        this.isVM = isVM;
        this.customerId = customerId;
        this.extraProp = extraProp;
        this.memMkAppIdMap = memMkAppIdMap;
        this.extraPropFlowAttributeMap = extraPropFlowAttributeMap;
    }

    @Override
    public Map<String, ApplicationFlowService.ExtraProps> process(List<MinFlowInfo> flows) {
        logger.info("Processing extraProp flow batch of size {}", flows.size());
        Map<String, ApplicationFlowService.ExtraProps> extraPropsMap = new HashMap<>();
        flows.forEach(flow -> {
            Map<String, Set<Object>> fields = new HashMap<>();
            Set<String> srcCandidateAppIds = new HashSet<>();
            Set<String> dstCandidateAppIds = new HashSet<>();
            // 541: IP entity object type, 1504: Kubernetes service object type
            if (!isVM && flow.srcIpEntity != -1) {
                srcCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.srcIpEntity)));
            }
            if (!isVM && flow.dstIpEntity != -1) {
                dstCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.dstIpEntity)));
            }
            if (!isVM && flow.srcK8sService != -1) {
                srcCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, ObjectType.KUBERNETES_SERVICE_VALUE, flow.srcK8sService)));
            }
            if (!isVM && flow.dstK8sService != -1) {
                dstCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, ObjectType.KUBERNETES_SERVICE_VALUE, flow.dstK8sService)));
            }
            if (isVM && flow.srcVm != -1) {
                // For VMs the object type comes from the flow instead of being fixed.
                srcCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, flow.srcVmOt, flow.srcVm)));
            }
            if (isVM && flow.dstVm != -1) {
                dstCandidateAppIds.addAll(memMkAppIdMap.get(ModelKey.createKey(customerId, flow.dstVmOt, flow.dstVm)));
            }
            // The field is taken from the configured expression, not from the flow, so every flow
            // in the batch gets the same fields. Example: if the key's query string is
            // "flowAction" and the value's is "DENY", every candidate app is marked dropped.
            final String fieldKey = extraPropFlowAttributeMap.get(extraProp).variable.toQueryStr();
            final String fieldVal = extraPropFlowAttributeMap.get(extraProp).value.toQueryStr();
            fields.put(fieldKey, Sets.newHashSet(fieldVal));
            // For "shared" only destination apps are updated; the other listed names update both
            // sides, and any other name adds no entries.
            switch (extraProp) {
                case "dropped_flows":
                case "protected_flows":
                case "talking_to_internet":
                case "unprotected":
                    updateExtraProps(extraPropsMap, fields, Sets.union(srcCandidateAppIds, dstCandidateAppIds));
                    break;
                case "shared":
                    updateExtraProps(extraPropsMap, fields, dstCandidateAppIds);
                    break;
                default:
                    break;
            }
        });
        return extraPropsMap;
    }

    public void endWave(Collection<Map<String, ApplicationFlowService.ExtraProps>> batchOut) {
        batchOut.forEach(batch -> mergeExtraProps(batch, globalExtraProps));
    }

    /**
     * Reads three optional fields: the typeTag set, and the first value of protectionStatus and of
     * flowAction. A missing field leaves its flags false. Each candidate app's flags are updated
     * from these values, and its protected flow count is incremented only for PROTECTED.
     */
    public static void updateExtraProps(Map<String, ApplicationFlowService.ExtraProps> appIdExtraPropsMap, Map<String, Set<Object>> flowFields,
                                        Set<String> candidateAppIds) {
        Set<String> typeTags = new HashSet<>();
        if (flowFields.containsKey("typeTag")) {
            flowFields.get("typeTag").forEach(tag -> typeTags.add(String.valueOf(tag)));
        }
        final boolean shared = typeTags.contains(FlowTag.TAG_SHARED_SERVICE.name());
        final boolean talkingToInternet = typeTags.contains(FlowTag.TAG_SRC_IP_INTERNET.name())
                || typeTags.contains(FlowTag.TAG_DST_IP_INTERNET.name()) || typeTags.contains(FlowTag.TAG_INTERNET_TRAFFIC.name());
        String protectionStatusVal = null;
        if (flowFields.containsKey("protectionStatus")) {
            // Only one value is used; with several values, the set's iteration order decides which
            // one.
            protectionStatusVal = String.valueOf(flowFields.get("protectionStatus").iterator().next());
        }
        final boolean protectionStatus = ProtectionStatus.PROTECTED.name().equals(protectionStatusVal);
        final boolean unprotectedStatus = ProtectionStatus.UN_PROTECTED.name().equals(protectionStatusVal);
        String reportedAction = null;
        if (flowFields.containsKey("flowAction")) {
            reportedAction = String.valueOf(flowFields.get("flowAction").iterator().next());
        }
        final boolean dropped = FirewallAction.DENY.name().equals(reportedAction);
        for (String appId : candidateAppIds) {
            // An app's entry is created the first time the app is seen in this map.
            final ApplicationFlowService.ExtraProps extraProps = appIdExtraPropsMap.computeIfAbsent(appId, k -> new ApplicationFlowService.ExtraProps());
            extraProps.updateShared(shared);
            extraProps.updateTalkingToInternet(talkingToInternet);
            extraProps.updateUnprotected(unprotectedStatus);
            if (protectionStatus) {
                extraProps.incProtectedFlowCount();
            }
            extraProps.updateDropped(dropped);
            // The timestamp is the time of processing, not the flow's own time.
            extraProps.setUpdatedTs(Clock.instance().getCurrentTimeMillis());
        }
    }

    /**
     * The first ExtraProps seen for an app is stored as the same object rather than a copy. Later
     * ones have their flags applied through the update calls and their protected counts added, so
     * counts of 3 and 2 give 5, while the first entry's timestamp is kept.
     */
    public static void mergeExtraProps(Map<String, ApplicationFlowService.ExtraProps> inp, Map<String, ApplicationFlowService.ExtraProps> merged) {
        inp.forEach((app, extraProp) -> {
            if (merged.containsKey(app)) {
                final ApplicationFlowService.ExtraProps result = merged.get(app);
                result.updateDropped(extraProp.isDropped());
                result.incProtectedFlowCount(extraProp.getProtectedFlowCount());
                result.updateShared(extraProp.isShared());
                result.updateUnprotected(extraProp.isUnprotected());
                result.updateTalkingToInternet(extraProp.isTalkingToInternet());
            } else {
                merged.put(app, extraProp);
            }
        });
    }

    /**
     * Returns the live map that endWave fills, not a copy.
     */
    public Map<String, ApplicationFlowService.ExtraProps> getExtraPropsMap() {
        return globalExtraProps;
    }
}
