/*
 * Converts a stored firewall rule into a RuleBuilder.Rule, and returns null whenever the rule
 * cannot be converted in full. convert rejects rules that have no manager or whose manager is not
 * of the NSX manager type. It then fills the source, destination and service parts of a
 * RuleBuilder. addToRule dispatches each source or destination reference by its object type. For
 * security groups and IP sets, the objects are fetched from ConfigStore at time ts, so that their
 * numeric IP ranges are added next to the references.
 */
package com.pelvanix.programs.flow.ruleengine;

import com.google.common.collect.Lists;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPSetDO;
import com.pelvanix.model.denormalized.ProtocolPortRange;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.SecurityGroupDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsxRuleConverter {
    private static final Logger logger = LoggerFactory.getLogger(NsxRuleConverter.class);

    /**
     * The builder is created with the rule's model key and seqId, and null here means the rule was
     * skipped.
     */
    public static RuleBuilder.Rule convert(final ConfigStore configStore, final RuleDataDO rule, final int seqId, final long ts)
        throws Exception {
        if (!rule.hasManager()) {
            logger.warn("rule {} has no manager", rule.getModelKey());
            return null;
        }
        final ReferenceDO managerRef = rule.getManager();
        // Rules from other manager types are dropped without logging, unlike rules with no
        // manager.
        if (ModelKey.create(managerRef.getModelKey()).getObjectType() != ObjectType.NSX_MANAGER_VALUE) {
            return null;
        }

        final RuleBuilder b = new RuleBuilder(rule.getModelKey(), seqId);
        // When the rule allows any source, the inversion flag and the configured source list are
        // both ignored.
        if (rule.getAnySource()) {
            b.setAnySource();
        } else {
            if (rule.getSourceInversion()) {
                b.invertSrc();
            }
            for (ReferenceDO s : rule.getConfiguredSourcesList()) {
                // A single unsupported source entity discards the whole rule rather than
                // converting it partially.
                if (!addToRule(configStore, b, s, true, ts)) {
                    return null;
                }
            }
        }
        if (rule.getAnyDestination()) {
            b.setAnyDst();
        } else {
            if (rule.getDestInversion()) {
                b.invertDst();
            }
            for (ReferenceDO d : rule.getConfiguredDestinationsList()) {
                if (!addToRule(configStore, b, d, false, ts)) {
                    return null;
                }
            }
        }
        // "Any service" is expressed only as any TCP port plus any UDP port.
        if (rule.getAnyService()) {
            b.setAnyTcpPort();
            b.setAnyUdpPort();
        } else {
            // Counts the accepted TCP or UDP entries, matched case-insensitively against the enum
            // names. One other protocol plus one UDP entry gives added = 1, and the rule keeps
            // only its UDP ports. Non-TCP/UDP entries alone give 0, and null is returned.
            int added = 0;
            for (ProtocolPortRange protoPorts : rule.getProtocolPortRangeList()) {
                if (!protoPorts.getProtocol().equalsIgnoreCase(Protocol.TCP.name()) && !protoPorts.getProtocol().equalsIgnoreCase(Protocol.UDP.name())) {
                    logger.warn("unsupported protocol {}", protoPorts);
                } else {
                    b.addPorts(protoPorts.getPortRangeList(),
                        protoPorts.getProtocol().equalsIgnoreCase(Protocol.TCP.name()) ? Protocol.TCP : Protocol.UDP);
                    added++;
                }
            }
            if (added == 0) {
                logger.warn("rule does not have any valid port/protocols");
                return null;
            }
        }
        return b.build();
    }

    /**
     * Returns false only for object types that reach the default branch. Types that are ignored
     * with a warning still return true, so the rule continues without them.
     */
    private static boolean addToRule(final ConfigStore configStore, final RuleBuilder b, final ReferenceDO r,
                                     final boolean isSrc, final long ts) throws Exception {
        final ModelKey mk = ModelKey.create(r.getModelKey());
        switch (mk.getObjectType()) {
            case ObjectType.VM_VALUE:
                b.addVm(Lists.newArrayList(mk), isSrc);
                break;
            case 3:
            case 83: {
                logger.warn("ignoring src/dst {} as src {}", mk, isSrc);
            }
            break;
            case ObjectType.VXLAN_L2_NETWORK_VALUE:
                b.addL2(Lists.newArrayList(mk), isSrc);
                break;
            case ObjectType.VNIC_VALUE:
                b.addVnic(Lists.newArrayList(mk), isSrc);
                break;
            case 66:
                b.addCluster(Lists.newArrayList(mk), isSrc);
                break;
            case 79:
                b.addRp(Lists.newArrayList(mk), isSrc);
                break;
            case ObjectType.SECURITY_GROUP_VALUE:
            case 213: {
                b.addSg(Lists.newArrayList(mk), isSrc);
                // Blocks on the asynchronous fetch. The group reference is added even if the
                // object is not found, but its IP sets are indexed only when it resolves.
                SecurityGroupDO sg = (SecurityGroupDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, mk, SecurityGroupDO.newBuilder(), ts).get();
                if (sg != null) {
                    indexIpSets(configStore, b, sg.getAllIPSetsList(), isSrc, ts);
                }
            }
            break;
            case ObjectType.IPSET_VALUE:
            case ObjectType.IP_COLLECTION_VALUE:
            case 214:
                // The reference itself is wrapped in a list, so a direct IP-set reference is
                // indexed like an IP set that belongs to a group.
                indexIpSets(configStore, b, Lists.newArrayList(r), isSrc, ts);
                break;
            case 105:
                b.addDC(Lists.newArrayList(mk), isSrc);
                break;
            default:
                logger.warn("unsupported src/dst entity type {}", r);
                return false;
        }
        return true;
    }

    /**
     * For each reference, adds the IP-set key on the given side and then, if the object resolves
     * at ts, its numeric ranges on the same side.
     */
    private static void indexIpSets(final ConfigStore configStore, final RuleBuilder b,
                                    final List<ReferenceDO> ipsets, final boolean isSrc, final long ts) throws Exception {
        for (ReferenceDO ref : ipsets) {
            ModelKey mk = ModelKey.create(ref.getModelKey());
            if (isSrc) {
                b.addIpSet(Lists.newArrayList(mk), true);
            } else {
                b.addIpSet(Lists.newArrayList(mk), false);
            }
            // Blocks on the fetch, and a missing object leaves the reference in the rule without
            // any IP ranges.
            IPSetDO ipSet = (IPSetDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, mk, IPSetDO.newBuilder(), ts).get();
            if (ipSet != null) {
                if (isSrc) {
                    b.addIps(ipSet.getIpNumericRangeList(), true);
                } else {
                    b.addIps(ipSet.getIpNumericRangeList(), false);
                }
            }
        }
    }
}
