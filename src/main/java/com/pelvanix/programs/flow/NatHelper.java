/*
 * Classifies a flow's source and destination IPs against NAT configuration and turns the result
 * into flow tags. getNatTags is the entry point. When NAT is enabled in the prefetched info, it
 * flags invalid lookup domains, then looks up the source IP as an SNAT entity and the destination
 * IP as a DNAT entity. Each lookup goes through the prefetched GUID-to-object-id map, then reads
 * the config store as of the flow timestamp. Callers then pass the resulting set to
 * invalidNatTagsPresent or addNatTags. Checked exceptions are rethrown unchecked through
 * Throwables.propagate.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.flow.lookup.LookupDomainFinder;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class NatHelper {

    /**
     * Internal NAT classification of a flow, mapped to FlowTag values by addNatTags; getNatTags
     * never adds MULTI_NICS, so that constant only has an effect when a caller puts it in the set.
     */
    public enum NatTags {
        MULTI_NICS,
        SRC_IP_IN_SNAT_RULE_TARGET,
        DST_IP_IN_DNAT_RULE_ORIGINAL,
        SRC_IP_MULTI_NAT_RULE,
        DNAT_IP_MULTI_NAT_RULE,
        INVALID_IP_DOMAIN
    }

    /**
     * Returns a mutable HashSet that may be empty; the source and destination tags are unioned, so
     * one flow can carry both SRC_IP_IN_SNAT_RULE_TARGET and DST_IP_IN_DNAT_RULE_ORIGINAL.
     */
    static Set<NatTags> getNatTags(int customerId,
                                   ConfigStore configStore,
                                   Layer3DomainHelper l3DomainHelper,
                                   long timestamp,
                                   LookupDomainFinder.WorkloadLookupDomain workloadLookupDomain,
                                   String srcIp,
                                   String dstIp,
                                   FlowStoreProgram.PrefetchedInfo prefetchedInfo) {

        Set<NatTags> natCategories = new HashSet<>();

        // With NAT disabled neither the domain check nor any config store read happens, and the
        // caller gets an empty mutable set.
        if (!prefetchedInfo.isNatEnabled) {
            return natCategories;
        }

        // check for invalid lookup domains
        try {
            // The domain check is independent of the NAT lookups below, so INVALID_IP_DOMAIN can
            // appear alongside the per-IP tags.
            if (l3DomainHelper.isInvalidIpDomain(customerId, workloadLookupDomain.srcLookupDomain)
                    || l3DomainHelper.isInvalidIpDomain(customerId, workloadLookupDomain.dstLookupDomain)) {
                natCategories.add(NatTags.INVALID_IP_DOMAIN);
            }

            natCategories.addAll(getNatTagsForSrcIp(customerId, configStore, timestamp, srcIp, prefetchedInfo));
            natCategories.addAll(getNatTagsForDstIp(customerId, configStore, timestamp, dstIp, prefetchedInfo));
            return natCategories;
        } catch (Exception e) {
            // RuntimeExceptions and Errors pass through unchanged and checked exceptions are
            // wrapped in a RuntimeException, so callers never see a checked exception.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Only the multi-rule and invalid-domain tags count; for example {SRC_IP_IN_SNAT_RULE_TARGET,
     * MULTI_NICS} yields false.
     */
    static boolean invalidNatTagsPresent(Set<NatTags> natCategories) {
        return natCategories.contains(NatTags.SRC_IP_MULTI_NAT_RULE) ||
                natCategories.contains(NatTags.DNAT_IP_MULTI_NAT_RULE) ||
                natCategories.contains(NatTags.INVALID_IP_DOMAIN);
    }

    /**
     * Most tags add TAG_NOT_ANALYZED as well; for {SRC_IP_IN_SNAT_RULE_TARGET,
     * DST_IP_IN_DNAT_RULE_ORIGINAL} the builder receives TAG_NOT_ANALYZED, TAG_SNAT_DNAT_FLOW,
     * TAG_NOT_ANALYZED again, TAG_SRC_IP_IN_SNAT_RULE_TARGET and TAG_DST_IP_IN_DNAT_RULE_ORIGINAL,
     * in that order.
     */
    static void addNatTags(FlowInfoDO.Builder builder, Set<NatTags> natTags) {
        if (natTags.contains(NatTags.DNAT_IP_MULTI_NAT_RULE)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_DNAT_IP_MULTI_NAT_RULE);
        }
        if (natTags.contains(NatTags.SRC_IP_MULTI_NAT_RULE)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_SRC_IP_MULTI_NAT_RULE);
        }
        if (natTags.contains(NatTags.MULTI_NICS)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_MULTINICS);
        }
        if (natTags.contains(NatTags.INVALID_IP_DOMAIN)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_INVALID_IP_DOMAIN);
        }
        // The combined check does not stop the two single checks below, so a SNAT-plus-DNAT flow
        // gets the combined tag and both individual tags.
        if (natTags.contains(NatTags.SRC_IP_IN_SNAT_RULE_TARGET) && natTags.contains(NatTags.DST_IP_IN_DNAT_RULE_ORIGINAL)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_SNAT_DNAT_FLOW);
        }
        if (natTags.contains(NatTags.SRC_IP_IN_SNAT_RULE_TARGET)) {
            builder.addTypeTag(FlowTag.TAG_NOT_ANALYZED);
            builder.addTypeTag(FlowTag.TAG_SRC_IP_IN_SNAT_RULE_TARGET);
        }
        // Unlike the other cases, this adds no TAG_NOT_ANALYZED, so a flow whose only tag is
        // DST_IP_IN_DNAT_RULE_ORIGINAL is not marked as not analyzed.
        if (natTags.contains(NatTags.DST_IP_IN_DNAT_RULE_ORIGINAL)) {
            builder.addTypeTag(FlowTag.TAG_DST_IP_IN_DNAT_RULE_ORIGINAL);
        }
    }

    /**
     * Returns an immutable empty set when the destination IP has no DNAT entity; otherwise it
     * returns a set with exactly one tag.
     */
    private static Set<NatTags> getNatTagsForDstIp(int customerId,
                                                   ConfigStore configStore,
                                                   long timestamp,
                                                   String dstIp,
                                                   FlowStoreProgram.PrefetchedInfo prefetchedInfo) {

        try {
            NattedIpEntity dstIpdnat = getNatIpEntity(customerId, configStore,
                    timestamp, dstIp, false, prefetchedInfo);

            if (dstIpdnat == null) {
                return Collections.emptySet();
            }

            Set<NatTags> dstIpNatTags = new HashSet<>();
            // Exactly one VRF NAT entry counts as a single rule; any other size, including zero,
            // yields DNAT_IP_MULTI_NAT_RULE.
            if (dstIpdnat.getVrfNatInfos().size() == 1) {
                dstIpNatTags.add(NatTags.DST_IP_IN_DNAT_RULE_ORIGINAL);
            } else {
                dstIpNatTags.add(NatTags.DNAT_IP_MULTI_NAT_RULE);
            }
            return dstIpNatTags;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

    }

    private static Set<NatTags> getNatTagsForSrcIp(int customerId,
                                                   ConfigStore configStore,
                                                   long timestamp,
                                                   String srcIp,
                                                   FlowStoreProgram.PrefetchedInfo prefetchedInfo) {
        NattedIpEntity srcIpSnat;
        try {
            srcIpSnat = getNatIpEntity(customerId, configStore, timestamp, srcIp,
                    true, prefetchedInfo);
            if (srcIpSnat == null) {
                return Collections.emptySet();
            }
            Set<NatTags> srcIpNatTags = new HashSet<>();
            // Same rule as the destination side: a size of 1 gives SRC_IP_IN_SNAT_RULE_TARGET, and
            // sizes 0, 2 or more give SRC_IP_MULTI_NAT_RULE.
            if (srcIpSnat.getVrfNatInfos().size() == 1) {
                srcIpNatTags.add(NatTags.SRC_IP_IN_SNAT_RULE_TARGET);
            } else {
                srcIpNatTags.add(NatTags.SRC_IP_MULTI_NAT_RULE);
            }
            return srcIpNatTags;
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * isSrc selects whether the GUID is built for an SNAT or a DNAT rule type. The method returns
     * null before any store access when the prefetched map is null or empty or lacks the GUID.
     * Otherwise it blocks on the asynchronous canonical read at ts.
     */
    private static NattedIpEntity getNatIpEntity(int cid,
                                                 ConfigStore configStore,
                                                 long ts,
                                                 String ip,
                                                 boolean isSrc,
                                                 FlowStoreProgram.PrefetchedInfo prefetchedInfo) throws Exception {
        // Guards the get below against a null map and skips GUID building when nothing was
        // prefetched.
        if (NullOrEmpty.isTrue(prefetchedInfo.natIpGuids)) {
            return null;
        }

        String natIpGuid = (isSrc) ?
                GuidUtils.getNatIpEntityGuid(NatRuleType.SNAT, ip) :
                GuidUtils.getNatIpEntityGuid(NatRuleType.DNAT, ip);

        // Only IPs present in the prefetched map lead to a config store read; a miss returns null
        // without touching the store.
        Long oid = prefetchedInfo.natIpGuids.get(natIpGuid);
        if (oid == null) {
            return null;
        }

        // 195 is the object type of natted IP entities
        return ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
                ModelKey.create(cid, ObjectType.NAT_IP_ENTITY_VALUE, oid.longValue()),
                NattedIpEntity.class, ts).get();
    }


}
