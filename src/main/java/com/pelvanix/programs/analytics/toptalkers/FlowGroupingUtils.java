/*
 * Turns one flow record into group-by bucket keys for top-talker aggregation. computeProperties
 * asks getPropertyValues for the (oid, ot) pairs the flow carries for each requested property
 * name. getPropertyValues reads flow fields directly, or asks the group membership cache for tier
 * oids, and getValues drops pairs whose oid is unset. The per-property lists fill two fixed slots,
 * which getAllBucketKeys crosses into AggregatesKey values, and getMks maps such a key back to
 * model keys. getGroupByProperties splits a group-by string into a list of property names.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.ArkinGroupMembershipCache;
import com.pelvanix.plan2.StaleArkinGroupCacheException;
import com.pelvanix.programs.analytics.AnaLimitsBreachedException;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for grouping and aggregating flows.
 */
public class FlowGroupingUtils {
    private static final Logger logger = LoggerFactory.getLogger(FlowGroupingUtils.class);

    public static final int UNSET_INT = -1;
    /**
     * Sentinel for an absent oid or object type. A pair of UNSET fills a group slot that no
     * property uses, and both getValues and getMks skip it.
     */
    public static final long UNSET = -1L;

    /**
     * Variant without a size limit, so no breach can be thrown. Any exception from the limited
     * variant is logged and becomes an empty list, meaning the flow adds to no bucket.
     */
    public static List<List<Long>> computeProperties(MinFlowInfo flowInfo, List<String> propertyNames,
                                                     ArkinGroupMembershipCache arkinGroupMembershipCache) {
        try {
            return computeProperties(flowInfo, propertyNames, arkinGroupMembershipCache, null);
        } catch (Exception e) {
            logger.error("Error while getting properties for flow: {}, props: {}, e: ", flowInfo.oid,
                    propertyNames, e);
            return Collections.emptyList();
        }
    }

    /**
     * @return for each group by property, a flat list of (oid, ot) pairs of its values in the flow;
     * unused property slots hold a single unset pair
     */
    public static List<List<Long>> computeProperties(MinFlowInfo flowInfo, List<String> propertyNames,
                                                     ArkinGroupMembershipCache arkinGroupMembershipCache, Long limit) {
        // These preconditions run outside the try, so a null flow or a null property list throws
        // instead of returning an empty list.
        Preconditions.checkNotNull(flowInfo, "min flow should not be null");
        Preconditions.checkNotNull(propertyNames, "property names should not be null");
        // There are exactly two slots, one per group-by property. Each is preset to a single unset
        // pair, so a query with one property still crosses against one placeholder in
        // getAllBucketKeys.
        List<List<Long>> groupToValList = new ArrayList();
        groupToValList.add(ImmutableList.of(UNSET, UNSET));
        groupToValList.add(ImmutableList.of(UNSET, UNSET));
        // Running product of pair counts across properties, which is the number of buckets this
        // flow would fan out to.
        long totalGroups = 1;

        try {
            // With no properties both slots stay unset, which gives a single bucket key made of
            // UNSET values.
            if (NullOrEmpty.isTrue(propertyNames)) {
                return groupToValList;
            }
            for (int i = 0; i < propertyNames.size(); i++) {
                String propName = propertyNames.get(i);
                List<Long> valueSet = getPropertyValues(flowInfo, propName, arkinGroupMembershipCache);
                // check if propertyValues are inside size limit
                totalGroups *= (long) (valueSet.size() / 2);
                // Each property contributes size/2 pairs. For example, vm with two set VMs (2
                // pairs) then cluster with two clusters (2 pairs) gives 1*2*2 = 4, and a limit of
                // 4 already trips because the test is >=. This check runs before the empty check,
                // so an empty list drops the product to 0 and is then handled below.
                if (limit != null && totalGroups >= limit) {
                    String errorMsg = String.format("Too many values ( >= %d ) found for group by property %s for flow %d:%d:%d for cid %d",
                            limit, propertyNames, flowInfo.cid, 515, flowInfo.oid, flowInfo.cid);
                    logger.error(errorMsg);
                    throw new AnaLimitsBreachedException(errorMsg, AnaLimitsBreachedException.BreachType.BUCKET);
                }

                // A property with no values means the flow cannot form any key, so the whole
                // result is empty rather than keeping a placeholder slot.
                if (NullOrEmpty.isTrue(valueSet)) {
                    return Collections.emptyList();  // at least one entry should be present
                } else {
                    // Slot i is replaced, so property order decides which side of the key (first
                    // or second oid/ot) the property fills.
                    groupToValList.set(i, valueSet);
                }
            }
            return groupToValList;

        } catch (AnaLimitsBreachedException e) {
            // Throwables.propagate rethrows, so the breach reaches the caller instead of being
            // swallowed by the generic catch below.
            Throwables.propagate(e);
            return groupToValList;
        } catch (Exception e) {
            logger.error("Error while getting properties for flow: {}, props: {}, e: ", flowInfo.oid,
                    propertyNames, e);
            return Collections.emptyList();
        }
    }

    // Turns (ot, oid) pairs into (oid, ot) pairs, skipping pairs whose oid is unset
    private static List<Long> getValues(List<Long> values) {
        List<Long> finalValues = new ArrayList<>();
        if (NullOrEmpty.isFalse(values)) {
            // The input must hold whole pairs, since an odd length makes get(i + 1) throw. The oid
            // sits at the odd index, so [a, b] becomes [b, a], and [a, UNSET] adds nothing.
            for (int i = 0; i < values.size(); i += 2) {
                long val = values.get(i + 1);
                if (UNSET != val) {
                    finalValues.add(val);
                    finalValues.add(values.get(i));
                }
            }
        }
        return finalValues;
    }

    /**
     * @return flat list of (oid, ot) pairs the flow has for the given property, empty for unknown properties
     */
    private static List<Long> getPropertyValues(MinFlowInfo flowInfo, String prop,
                                                ArkinGroupMembershipCache arkinGroupMembershipCache) {
        // Accumulator for the cases that merge source and destination values; single-side cases
        // return directly.
        List<Long> values = new ArrayList<>();
        switch (prop) {
            // Combined cases list source pairs before destination pairs, so a flow whose source
            // and destination match yields the same pair twice.
            case "vm": {
                values.addAll(getValues(ImmutableList.of((long) flowInfo.srcVmOt, flowInfo.srcVm)));
                values.addAll(getValues(ImmutableList.of((long) flowInfo.dstVmOt, flowInfo.dstVm)));
                break;
            }
            case "srcVm": {
                return getValues(ImmutableList.of((long) flowInfo.srcVmOt, flowInfo.srcVm));
            }
            case "dstVm": {
                return getValues(ImmutableList.of((long) flowInfo.dstVmOt, flowInfo.dstVm));
            }
            case "svcEp": {
                // Fixed object types in these cases pass through unchanged; only the oid decides
                // whether a pair is kept.
                return getValues(ImmutableList.of(605L, flowInfo.svcEp));
            }
            case "cluster": {
                values.addAll(getValues(ImmutableList.of(66L, flowInfo.srcCluster)));
                values.addAll(getValues(ImmutableList.of(66L, flowInfo.dstCluster)));
                break;
            }
            case "l2Network": {
                values.addAll(getValues(ImmutableList.of((long) flowInfo.srcL2Ot, flowInfo.srcL2)));
                values.addAll(getValues(ImmutableList.of((long) flowInfo.dstL2Ot, flowInfo.dstL2)));
                break;
            }
            case "srcL2Net": {
                return getValues(ImmutableList.of((long) flowInfo.srcL2Ot, flowInfo.srcL2));
            }
            case "dstL2Net": {
                return getValues(ImmutableList.of((long) flowInfo.dstL2Ot, flowInfo.dstL2));
            }
            case "subnet": {
                // Subnets carry UNSET as their object type and are skipped when the getter returns
                // null. The combined case lists destination before source.
                Long val = flowInfo.getDstSubnet();
                if (null != val) {
                    values.addAll(getValues(ImmutableList.of(UNSET, val)));
                }
                val = flowInfo.getSrcSubnet();
                if (null != val) {
                    values.addAll(getValues(ImmutableList.of(UNSET, val)));
                }
                break;
            }
            case "srcSubnet": {
                Long val = flowInfo.getSrcSubnet();
                if (null != val) {
                    values.addAll(getValues(ImmutableList.of(UNSET, val)));
                }
                break;
            }
            case "dstSubnet": {
                Long val = flowInfo.getDstSubnet();
                if (null != val) {
                    values.addAll(getValues(ImmutableList.of(UNSET, val)));
                }
                break;
            }
            // Security group arrays are flat (ot, oid) sequences, boxed with ArrayUtils.toObject
            // so getValues can reorder and filter them; a null array adds nothing.
            case "sg": {
                if (null != flowInfo.srcSg) {
                    values.addAll(getValues(Arrays.asList(ArrayUtils.toObject(flowInfo.srcSg))));
                }
                if (null != flowInfo.dstSg) {
                    values.addAll(getValues(Arrays.asList(ArrayUtils.toObject(flowInfo.dstSg))));
                }
                break;
            }
            case "srcSg": {
                if (null != flowInfo.srcSg) {
                    return getValues(Arrays.asList(ArrayUtils.toObject(flowInfo.srcSg)));
                }
                // Breaking with nothing added reaches the empty return, which makes
                // computeProperties return an empty list for the flow.
                break;
            }
            case "dstSg": {
                if (null != flowInfo.dstSg) {
                    return getValues(Arrays.asList(ArrayUtils.toObject(flowInfo.dstSg)));
                }
                break;
            }
            case "srcIpEntity": {
                return getValues(ImmutableList.of(541L, flowInfo.srcIpEntity));
            }
            // Both spellings read the same field.
            case "dstIpEntity":
            case "dstIPEntity": {
                return getValues(ImmutableList.of(541L, flowInfo.dstIpEntity));
            }
            case "k8sCluster": {
                values.addAll(getValues(ImmutableList.of(1501L, flowInfo.srcK8sCluster)));
                values.addAll(getValues(ImmutableList.of(1501L, flowInfo.dstK8sCluster)));
                break;
            }
            case "srcK8sInfo.k8sCluster": {
                return getValues(ImmutableList.of(1501L, flowInfo.srcK8sCluster));
            }
            case "dstK8sInfo.k8sCluster": {
                return getValues(ImmutableList.of(1501L, flowInfo.dstK8sCluster));
            }
            case "k8sNode": {
                values.addAll(getValues(ImmutableList.of(1502L, flowInfo.srcK8sNode)));
                values.addAll(getValues(ImmutableList.of(1502L, flowInfo.dstK8sNode)));
                break;
            }
            case "srcK8sInfo.k8sNode": {
                return getValues(ImmutableList.of(1502L, flowInfo.srcK8sNode));
            }
            case "dstK8sInfo.k8sNode": {
                return getValues(ImmutableList.of(1502L, flowInfo.dstK8sNode));
            }
            case "k8sNamespace": {
                values.addAll(getValues(ImmutableList.of(1503L, flowInfo.srcK8sNamespace)));
                values.addAll(getValues(ImmutableList.of(1503L, flowInfo.dstK8sNamespace)));
                break;
            }
            case "srcK8sInfo.k8sNamespace": {
                return getValues(ImmutableList.of(1503L, flowInfo.srcK8sNamespace));
            }
            case "dstK8sInfo.k8sNamespace": {
                return getValues(ImmutableList.of(1503L, flowInfo.dstK8sNamespace));
            }
            case "k8sService": {
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.srcK8sService)));
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.dstK8sService)));
                break;
            }
            case "srcK8sInfo.k8sService": {
                return getValues(ImmutableList.of(1504L, flowInfo.srcK8sService));
            }
            case "dstK8sInfo.k8sService": {
                return getValues(ImmutableList.of(1504L, flowInfo.dstK8sService));
            }
            case "cloudNetwork": {
                values.addAll(getValues(ImmutableList.of(1701L, flowInfo.srcCloudNetwork)));
                values.addAll(getValues(ImmutableList.of(1701L, flowInfo.dstCloudNetwork)));
                break;
            }
            case "srcCloudNetwork": {
                return getValues(ImmutableList.of(1701L, flowInfo.srcCloudNetwork));
            }
            case "dstCloudNetwork": {
                return getValues(ImmutableList.of(1701L, flowInfo.dstCloudNetwork));
            }
            case "port.ianaPortDisplay": {
                // The port range is packed into one long by ByteUtils.packTwoInts and given an
                // UNSET type. The pair is dropped only if the packed value equals UNSET.
                return getValues(ImmutableList.of(UNSET, ByteUtils.packTwoInts(flowInfo.portSt, flowInfo.portEnd)));
            }
            // The VM and the k8s service are each added when set. The IP entity is used only when
            // neither is set, so this side yields zero, one or two pairs.
            case "srcEndpoint": {
                values.addAll(getValues(ImmutableList.of((long) flowInfo.srcVmOt, flowInfo.srcVm)));
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.srcK8sService)));
                if (flowInfo.srcVm == UNSET && flowInfo.srcK8sService == UNSET) {
                    values.addAll(getValues(ImmutableList.of(541L, flowInfo.srcIpEntity)));
                }
                break;
            }
            case "dstEndpoint": {
                values.addAll(getValues(ImmutableList.of((long) flowInfo.dstVmOt, flowInfo.dstVm)));
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.dstK8sService)));
                if (flowInfo.dstVm == UNSET && flowInfo.dstK8sService == UNSET) {
                    values.addAll(getValues(ImmutableList.of(541L, flowInfo.dstIpEntity)));
                }
                break;
            }
            // Order is source VM, destination VM, source service, destination service, then the
            // per-side IP entity fallbacks.
            case "endpoint": {
                values.addAll(getValues(ImmutableList.of((long) flowInfo.srcVmOt, flowInfo.srcVm)));
                values.addAll(getValues(ImmutableList.of((long) flowInfo.dstVmOt, flowInfo.dstVm)));
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.srcK8sService)));
                values.addAll(getValues(ImmutableList.of(1504L, flowInfo.dstK8sService)));
                if (flowInfo.srcVm == UNSET && flowInfo.srcK8sService == UNSET) {
                    values.addAll(getValues(ImmutableList.of(541L, flowInfo.srcIpEntity)));
                }
                if (flowInfo.dstVm == UNSET && flowInfo.dstK8sService == UNSET) {
                    values.addAll(getValues(ImmutableList.of(541L, flowInfo.dstIpEntity)));
                }
                break;
            }
            // On a stale cache the error is logged and the list stays empty, so computeProperties
            // returns an empty list for this flow rather than failing.
            case "srcMsegTier": {
                try {
                    values.addAll(getTiersFromFlows(flowInfo.cid, flowInfo.srcIpEntity, flowInfo.srcK8sService, arkinGroupMembershipCache));
                } catch (StaleArkinGroupCacheException e) {
                    String msg = String.format("Cannot fetch source tiers for cid %s, flowOid %s",
                            flowInfo.cid, flowInfo.oid);
                    logger.error(msg, e);
                }
                return values;
            }
            case "dstMsegTier": {
                try {
                    values.addAll(getTiersFromFlows(flowInfo.cid, flowInfo.dstIpEntity, flowInfo.dstK8sService, arkinGroupMembershipCache));
                } catch (StaleArkinGroupCacheException e) {
                    String msg = String.format("Cannot fetch destination tiers for cid %s, flowOid %s",
                            flowInfo.cid, flowInfo.oid);
                    logger.error(msg, e);
                }
                return values;
            }
        }
        // Property names that match no case return the empty list.
        return values;
    }

    /**
     * @return flat list of (tier oid, tier ot) pairs for the tiers the ip entity and k8s service belong to
     */
    private static List<Long> getTiersFromFlows(int cid, long ipEntityOid, long k8ServiceOid,
                                                ArkinGroupMembershipCache arkinGroupMembershipCache) throws StaleArkinGroupCacheException {
        // The hash set merges tiers shared by the IP entity and the k8s service. Output order
        // follows set iteration.
        Set<Long> tiers = new LongOpenHashSet();
        LongArrayList list = new LongArrayList();
        // An unset oid is not looked up, so a flow with neither an IP entity nor a k8s service
        // yields no tiers.
        if (ipEntityOid != UNSET) {
            ModelKey ipEntityMk = new ModelKey(cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, ipEntityOid);
            tiers.addAll(arkinGroupMembershipCache.getTierOidsForMember(ipEntityMk));
        }
        if (k8ServiceOid != UNSET) {
            ModelKey k8ServiceMk = new ModelKey(cid, ObjectType.KUBERNETES_SERVICE_VALUE, k8ServiceOid);
            tiers.addAll(arkinGroupMembershipCache.getTierOidsForMember(k8ServiceMk));
        }
        for (long tierOid : tiers) {
            // getValues takes (ot, oid), so the fixed tier type goes first and comes back second.
            list.addAll(getValues(ImmutableList.of(562L, tierOid)));
        }
        return list;
    }

    /**
     * Removes the literal "group by" and an "order by" clause, then splits on commas and trims.
     * For example, "group by vm, cluster order by sum(bytes)" gives [vm, cluster]. A null string
     * throws, and an empty one gives a single empty name.
     */
    public static List<String> getGroupByProperties(String groupByString) {
        List<String> grpByList = new ArrayList<>();
        for (String group : groupByString.replaceAll("group by", "").replaceAll("order by [A-z(.)]+", "").split(",")) {
            grpByList.add(group.trim());
        }
        return grpByList;
    }

    /**
     * Cross product of the two slots: each pair in slot 0 meets each pair in slot 1. For example,
     * 2 pairs against the single unset placeholder give 2 keys whose second oid and ot are UNSET.
     * Only the first two slots are read, and object types are narrowed to int.
     */
    public static Set<AggregatesKey> getAllBucketKeys(List<List<Long>> groupToValList) {
        if (NullOrEmpty.isTrue(groupToValList)) {
            // Empty input, such as a failed computeProperties result, produces no keys.
            return Collections.EMPTY_SET;
        }
        Set<AggregatesKey> resultKeys = new HashSet<>();
        for (int i = 0; i < groupToValList.get(0).size(); i = i + 2) {
            long oid1 = groupToValList.get(0).get(i);
            long ot1 = groupToValList.get(0).get(i + 1);
            for (int j = 0; j < groupToValList.get(1).size(); j = j + 2) {
                long oid2 = groupToValList.get(1).get(j);
                long ot2 = groupToValList.get(1).get(j + 1);
                AggregatesKey aggregatesKey = new AggregatesKey((int) ot1, (int) ot2, oid1, oid2);
                resultKeys.add(aggregatesKey);
            }
        }
        return resultKeys;
    }

    public static List<ModelKey> getMks(int cid, AggregatesKey aggKey) {
        List<ModelKey> mks = new ArrayList<>();

        // A side is emitted only when both its oid and type are set. Placeholder slots and
        // UNSET-typed subnet or port values therefore give no model key, and the list holds 0 to 2
        // entries.
        if (aggKey.getOid1() != FlowGroupingUtils.UNSET && aggKey.getOt1() != FlowGroupingUtils.UNSET) {
            mks.add(ModelKey.create(cid, aggKey.getOt1(), aggKey.getOid1()));
        }

        if (aggKey.getOt2() != FlowGroupingUtils.UNSET && aggKey.getOid2() != FlowGroupingUtils.UNSET) {
            mks.add(ModelKey.create(cid, aggKey.getOt2(), aggKey.getOid2()));
        }
        return mks;
    }
}
