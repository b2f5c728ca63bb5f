package com.pelvanix.events.firewall.mask;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.events.firewall.storage.BitMatrix;
import com.pelvanix.events.firewall.storage.IntLongMultimap;
import com.pelvanix.events.firewall.storage.LongIntMap;
import com.pelvanix.events.firewall.storage.LongIntMultimap;
import com.pelvanix.events.firewall.storage.SizeHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.vmware.nsxt.core.NSXTRouterDevice;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents IPSet or SecurityGroup membership masking stage to compute which earlier rules
 * mask a given rule.
 * Computation is based on the underlying IPSet or SecurityGroup members of the rule.
 * <p>
 *
 *  Implementation:
 *  <br>
 * The implementation builds an incidence matrix of SG/IPSet members vs rule indices
 * which is then ANDed to arrive at masking rules
 * <table style="border: 1px solid black; border-collapse: collapse;">
 * <thead>
 * <tr>
 * <th style="border: 1px solid black; border-collapse: collapse;"></th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R0</th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R1</th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R2</th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R3</th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R4</th>
 * <th style="border: 1px solid black; border-collapse: collapse;">R5</th>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 * <td style="border: 1px solid black; border-collapse: collapse;">SG1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * </tr>
 * <tr>
 * <td style="border: 1px solid black; border-collapse: collapse;">SG2</td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * </tr>
 * <tr>
 * <td style="border: 1px solid black; border-collapse: collapse;">SG3</td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;">1</td>
 * <td style="border: 1px solid black; border-collapse: collapse;"></td>
 * </tr>
 * </tbody>
 * </table>
 *
 */
public class GOMembershipMaskingStage extends MaskingChain.Stage
{
    private static final Logger logger = LoggerFactory.getLogger(GOMembershipMaskingStage.class);

    /**
     * Negative pseudo-oids used as keys in the index map. ANY_OID marks a rule whose members are
     * "any". IPSET_OID is the one row shared by all IPSets when IP range masking is enabled.
     */
    private static final long ANY_OID = -1L;
    private static final long IPSET_OID = -2L;
    private static final String PORT_TYPE_LINKPORT_T1 = "LogicalRouterLinkPortOnTIER1";
    private static final String PORT_TYPE_CENTRALIZED_SERVICE = "LogicalRouterCentralizedServicePort";
    /**
     * NSX-T router port types whose interfaces count as members of a router. Interfaces of any
     * other port type are skipped.
     */
    private static final Set<String> NSXT_EDGE_FW_PORT_TYPES =
            ImmutableSet.of("LogicalRouterUpLinkPort", "LogicalRouterLinkPortOnTIER1",
                    "LogicalRouterCentralizedServicePort");
    private static final String PORT_TYPE_SERVICE = "SERVICE";
    private static final String PORT_TYPE_EXTERNAL = "EXTERNAL";
    private static final String PORT_TYPE_T1_INTERFACE = "Tier1Interface";
    /**
     * The same filter for policy-model logical routers, which report different port type names.
     */
    private static final Set<String> NSXPOLICY_EDGE_FW_PORT_TYPES =
        ImmutableSet.of(PORT_TYPE_SERVICE, PORT_TYPE_EXTERNAL, PORT_TYPE_T1_INTERFACE);

    private MaskingContext context;

    private MaskingTypes.GO goType;

    /**
     * Highest rule index added so far. It starts at 1, so the matrix always has at least two
     * columns.
     */
    private AtomicInteger maxRuleIndex = new AtomicInteger(1);

    private Set<ModelKey> sgsWithExcl;

    private LongIntMap goIndexMap;
    private LongIntMultimap goChildrenIndexMap;
    /**
     * Next free row index. It comes from the context together with the index maps, so rows stay
     * unique for everything sharing them.
     */
    private AtomicInteger goIndexCtr;

    private BitMatrix memberRowToRuleColMatrix;

    private IntLongMultimap ruleMemberOidMap = new IntLongMultimap();

    /**
     * Oids whose children are being computed on the current thread's expansion path. Rules are
     * added from parallel tasks, so each thread keeps its own path.
     */
    private final ThreadLocal<Set<Long>> goOidsInProgress = ThreadLocal.withInitial(HashSet::new);

    private boolean considerIPRangeMasking;

    private boolean considerSGExclusion;

    public GOMembershipMaskingStage(MaskingTypes.GO goType, MaskingContext context)
    {
        this.goType = goType;
        this.context = context;
        this.considerIPRangeMasking = context.getMaskingConfig().isIPRangeMaskingEnabled();
        this.considerSGExclusion = context.getMaskingConfig().isSGExclusionConsidered();
        this.goIndexMap = context.getGOIndexMap();
        this.goIndexCtr = context.getGOIndexCounter();
        this.goChildrenIndexMap = context.getGOChildrenIndexMap();
        this.sgsWithExcl = MaskingUtils.getSGsWithExcludedMembers(context);

        // The ANY row always exists. An "any" rule therefore gets a cell in every row, and a
        // masked "any" rule can only be masked by earlier "any" rules. putIfAbsent keeps a row
        // that the shared map already holds.
        goIndexMap.putIfAbsent(ANY_OID, goIndexCtr.getAndIncrement());
        if (considerIPRangeMasking) {
            goIndexMap.putIfAbsent(IPSET_OID, goIndexCtr.getAndIncrement());
        }

        context.getMemoryWatcher().watch(ruleMemberOidMap, "ruleMemberOidMap" + "[" + goType + "]");
        context.getMemoryWatcher().watch(this.goChildrenIndexMap, "goChildrenIndexMap");
        context.getMemoryWatcher().watch(this.goIndexMap, "goIndexMap");
    }

    @Override
    public boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO)
    {
        try {
            Pair<Boolean, Set<ModelKey>> anyOrMembers = MaskingUtils.getRuleGOMembers(ruleDataDO, goType);
            boolean isAny = anyOrMembers.getLeft();
            Set<ModelKey> ruleMemberMks = anyOrMembers.getRight();

            // special handling of rules with large number of direct SG or IPSet members
            long directMemberPerRuleLimit = context.getMaskingConfig().getDirectMembersPerRuleLimit();
            // The comparison is strict, so with the default limit of 5000 a rule with exactly 5000
            // direct members is still accepted.
            if (ruleMemberMks.size() > directMemberPerRuleLimit) {
                logger.error("[{}] Direct members count exceeded [{}] for rule {}. Ignoring", goType,
                        ruleMemberMks.size(), ruleIndex);
                if (context.getProtectionEventService() != null) {
                    context.getProtectionEventService().openEvent(ProtectionLimitType.FwMaskRuleDirectMemberCount,
                            new ModelKey(ruleDataDO.getModelKey()), context.getManagerMk(),
                            Sets.newHashSet(context.getFwConfigMk()), directMemberPerRuleLimit,
                            (long) ruleMemberMks.size(),
                            context.getSession().getSessionInitTime(),
                            MaskingUtils.getProtectionEventBookmark(context.getFwConfigMk()));
                }
                // Returning false makes the chain drop this rule from the stages that already took
                // it.
                return false;
            }

            // Rules that reference a security group with excluded members are rejected unless
            // exclusion handling is enabled.
            if (!considerSGExclusion && !Sets.intersection(ruleMemberMks, sgsWithExcl).isEmpty()) {
                logger.warn("[{}] Ignoring rule {} because it contains SG with excluded members", goType, ruleIndex);
                return false;
            }

            // This is called for its side effect of filling goChildrenIndexMap, which postAddRules
            // reads; the returned set is not used. An "any" rule has no members to expand.
            if(!isAny) {
                // Compute Children indicies for each direct member
                goOidsInProgress.get().clear();
                ruleMemberMks.forEach(this::computeGOChildrenIndices);
            }

            // Map rule index to the oids of its direct members
            ruleMemberOidMap.put(ruleIndex, toMkOids(anyOrMembers));

            maxRuleIndex.updateAndGet(v -> Math.max(v, ruleIndex));

            return true;

        } catch (Exception e) {
            // Any failure rejects only this rule; the rest of the chain keeps running.
            logger.error("[{}] Error while adding rule {} in stage - {}", goType, ruleIndex, e);
            return false;
        }
    }

    /**
     * An "any" rule becomes the single entry ANY_OID. Otherwise there is one oid per direct
     * member.
     */
    private long[] toMkOids(Pair<Boolean, Set<ModelKey>> anyOrMembers)
    {
        boolean isAny = anyOrMembers.getLeft();
        Set<ModelKey> mks = anyOrMembers.getRight();
        long[] oids;
        if (isAny) {
            oids = new long[] {ANY_OID};
        } else {
            oids = new long[mks.size()];
            int i = 0;
            for (ModelKey mk : mks) {
                oids[i] = mk.getObjectId();
                i++;
            }
        }
        return oids;
    }

    @Override
    public void removeRule(Integer ruleIndex)
    {
        // This only has an effect before postAddRules, which clears the map once the matrix is
        // built.
        ruleMemberOidMap.remove(ruleIndex);
    }

    @Override
    public void postAddRules()
    {
        // Rows are the counter value plus one spare. Columns cover rule indices 0..maxRuleIndex,
        // e.g. highest rule 7 gives 8 columns.
        int rowSize = getBitMatrixRowSize();
        int colSize = getBitMatricColSize();

        memberRowToRuleColMatrix = new BitMatrix(rowSize, colSize);

        context.getMemoryWatcher().watch(memberRowToRuleColMatrix, "bitMatrix[" + goType + "]");

        // A live view of every registered row, including the ANY row and the IPSET row if present.
        Collection<Integer> anyMemberIndices = goIndexMap.values();

        // fill member to rule cells
        ruleMemberOidMap.forEach((ruleIndex, directMemberOids) -> {
            Collection<Integer> allMemberIndices = new HashSet<>();

            for (long memberOid : directMemberOids) {
                if (memberOid == ANY_OID) {
                    // An "any" rule covers every row, so its other members need no expansion.
                    allMemberIndices = anyMemberIndices;
                    break;
                }
                // These indices were cached during addRule. A security group contributes the rows
                // of its nested leaf members, not a row of its own.
                int[] childIndices = goChildrenIndexMap.get(memberOid);
                for (int childIndex : childIndices) {
                    allMemberIndices.add(childIndex);
                }
            }

            for (int memberIndex : allMemberIndices) {
                memberRowToRuleColMatrix.setCell(memberIndex, ruleIndex);
            }
        });

        logger.info("[{}] Created bitMatrix of rowSize {}, colSize {} and sizeInMb {}", goType, rowSize, colSize,
                memberRowToRuleColMatrix.getSizeInBytes() / (float) SizeHelper.MB_TO_BYTES);

        // Once the matrix is built the oid lists are dropped, and later removeRule calls find
        // nothing.
        ruleMemberOidMap.clear();
        context.getMemoryWatcher().unwatch(ruleMemberOidMap);
    }

    private int getBitMatrixRowSize()
    {
        return goIndexCtr.get()+1;
    }

    private int getBitMatricColSize()
    {
        return maxRuleIndex.get() + 1;
    }

    @Override
    public MaskingChain.StageResult getMaskingRules(Integer maskedRuleIndex, MaskingChain.StageResult prevStageResult)
    {
        // The first query releases the shared index maps. All addRule and postAddRules calls must
        // finish before any getMaskingRules call, including those of other stages using these
        // context maps.
        if(!goChildrenIndexMap.isEmpty()) {
            goChildrenIndexMap.clear();
            context.getMemoryWatcher().unwatch(goChildrenIndexMap);
        }
        if(!goIndexMap.isEmpty()) {
            goIndexMap.clear();
            context.getMemoryWatcher().unwatch(goIndexMap);
        }

        BitSet presetBitSet = null;
        // A non-empty result from the previous stage is the starting set, so this stage only
        // narrows it. That BitSet is ANDed in place, which modifies the previous stage's result
        // object.
        if (prevStageResult != null && !prevStageResult.isEmpty()) {
            int colSize = getBitMatricColSize();
            presetBitSet = prevStageResult.getMaskingBitSet(colSize);
        }

        Pair<Boolean, BitSet> maskingBitSet = computeMaskingBitSet(maskedRuleIndex, presetBitSet);
        if (maskingBitSet.getLeft()) {
            logger.debug("[{}] Membership masking rules {} for masked rule {}", goType, maskingBitSet.getRight(),maskedRuleIndex);
            return new MaskingChain.StageResult(maskingBitSet.getRight());
        }

        logger.debug("[{}] No masking rules found for {}", goType, maskedRuleIndex);
        return new MaskingChain.StageResult();
    }

    /**
     * Returns (true, bits) when at least one earlier rule has every member row of the masked rule.
     * Example: masked rule 4 sits in rows {2, 5}, row 2 has columns {1, 3} and row 5 has {3}. The
     * AND over columns 0..3 leaves {3}, so rule 3 masks rule 4.
     */
    private Pair<Boolean, BitSet> computeMaskingBitSet(int maskedRuleInd, BitSet presetBitSet)
    {
        // the first rule has no earlier rules that could mask it
        if (maskedRuleInd == 1) {
            return Pair.of(false, null);
        }

        List<Integer> maskedRuleMemberIndices = getRuleMemberIndices(maskedRuleInd);

        // A rejected rule, or one whose members expanded to no rows, has no cells, so nothing
        // masks it.
        if (maskedRuleMemberIndices.isEmpty()) {
            return Pair.of(false, null);
        }

        // get(0, maskedRuleInd) copies only the columns before the masked rule. Later rules are
        // never reported, and the AND never alters the matrix. Starting from the first row ANDs it
        // with itself once, which changes nothing.
        BitSet andedMemberRow = presetBitSet == null ?
                memberRowToRuleColMatrix.getRow(maskedRuleMemberIndices.get(0)).get(0, maskedRuleInd) :
                presetBitSet;

        boolean isMasked = true;
        for (Integer onesIndex : maskedRuleMemberIndices) {
            andedMemberRow.and(memberRowToRuleColMatrix.getRow(onesIndex).get(0, maskedRuleInd));
            // Stop once no candidate is left, since further ANDs cannot set bits again.
            if (andedMemberRow.nextSetBit(0) < 0) { // Range starts from 0 index. it returns -1 if set bit is not available.
                isMasked = false;
                break;
            }
        }

        return Pair.of(isMasked, andedMemberRow);
    }


    /**
     * This scans every row for the rule's column, so the cost grows with the number of distinct
     * members.
     */
    private List<Integer> getRuleMemberIndices(int ruleIndex)
    {
        List<Integer> memberIndices = new ArrayList<>();

        int rowCount = memberRowToRuleColMatrix.getRowCount();
        for (int r = 0; r < rowCount; r++) {
            boolean memberExists = memberRowToRuleColMatrix.getCell(r, ruleIndex);
            if (memberExists) {
                memberIndices.add(r);
            }
        }

        return memberIndices;
    }


    /**
     * Results are memoized by object id and cached only after recursion. Security groups recurse
     * into their members, and routers recurse into interfaces whose port type passes the edge
     * filter. Only leaves get a row of their own (see getGOIndex).
     */
    private Collection<Integer> computeGOChildrenIndices(ModelKey goMk) {
        // Check if computed list exists in map. Return it directly if exists
        long oid = goMk.getObjectId();
        if (goChildrenIndexMap.containsKey(oid)) {
            return Ints.asList(goChildrenIndexMap.get(oid));
        }
        if (!goOidsInProgress.get().add(oid)) {
            return Collections.emptySet();
        }
        Set<Integer> goChildrenIndices = new HashSet<>();
        getGOIndex(goMk).ifPresent(goChildrenIndices::add);

        if (VmwareUtils.isSecurityGroupType(goMk.getObjectType())) {
            SecurityGroup sg = (SecurityGroup) Futures.getUnchecked(
                    context.getSession().get(goMk, BaseCoreEntity.PropertyName._canonical.name()));
            if(sg != null) {
                for (Reference memberRef : sg.getMembers()) {
                    goChildrenIndices.addAll(computeGOChildrenIndices(memberRef.getModelKey()));
                }
            } else {
                // The oid is still cached with no rows, so rules referencing this group gain no
                // cells from it.
                logger.warn("Security group {} does not exist", goMk);
            }
        } else if (VmwareUtils.isNSXTLogicalRouter(goMk.getObjectType())) {
            NSXTRouterDevice device = (NSXTRouterDevice) Futures.getUnchecked(
                    context.getSession().get(goMk, BaseCoreEntity.PropertyName._canonical.name()));
            if (null != device) {
                device.getRouterInterfaces().forEach(inf -> {
                    RouterInterface ri = (RouterInterface) Futures.getUnchecked(
                            context.getSession().get(inf.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
                    if (null != ri && null != ri.getRouterPortType() && NSXT_EDGE_FW_PORT_TYPES.contains(ri.getRouterPortType())) {
                        goChildrenIndices.addAll(computeGOChildrenIndices(inf.getModelKey()));
                    }
                });
            }
        } else if (VmwareUtils.isLogicalRouter(goMk.getObjectType())){
            LogicalRouter device = (LogicalRouter) Futures.getUnchecked(
                    context.getSession().get(goMk, BaseCoreEntity.PropertyName._canonical.name()));
            if (null != device) {
                device.getRouterInterfaces().forEach(inf -> {
                    RouterInterface ri = (RouterInterface) Futures.getUnchecked(
                            context.getSession().get(inf.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
                    if (null != ri && null != ri.getRouterPortType() && NSXPOLICY_EDGE_FW_PORT_TYPES.contains(ri.getRouterPortType())) {
                        goChildrenIndices.addAll(computeGOChildrenIndices(inf.getModelKey()));
                    }
                });
            }
        }
        goChildrenIndexMap.put(oid, Ints.toArray(goChildrenIndices));
        goOidsInProgress.get().remove(oid);
        return goChildrenIndices;
    }

    /**
     * Container types get no row and are represented only through their children. With IP range
     * masking on, every IPSet maps to the shared IPSET row, so this stage treats all IPSets as one
     * member. Every other leaf gets a row keyed by its own oid.
     */
    private Optional<Integer> getGOIndex(ModelKey goMk) {
        int objectType = goMk.getObjectType();
        if(!VmwareUtils.isSecurityGroupType(objectType) && !VmwareUtils.isNSXTLogicalRouter(objectType)
                && !VmwareUtils.isLogicalRouter(objectType)) {
            if (considerIPRangeMasking && VmwareUtils.isIPSetType(objectType)) {
                return  Optional.of(goIndexMap.computeIfAbsent(IPSET_OID, (mk) -> goIndexCtr.getAndIncrement()));
            } else {
                return Optional.of(goIndexMap.computeIfAbsent(goMk.getObjectId(), (mk) -> goIndexCtr.getAndIncrement()));
            }
        }
        return Optional.empty();
    }
}
