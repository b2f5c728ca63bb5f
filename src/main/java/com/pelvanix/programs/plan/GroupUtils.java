/*
 * Builds the aggregated flow view of one parent group by running a series of filtered aggregations
 * over the same documents and merging their results. A GroupUtils instance is fixed to one group
 * type, parent key and PlanType; expandInternal and expandExternal each call a fixed sequence of
 * process methods. Each process method composes a filter from PlanUtils building blocks, picks
 * source and destination GroupByDescriptors plus ExistsDescriptors that pair them, and hands them
 * to AggregationUtils. Most composed filters are registered with the instance's FilterIdAssigner
 * first, and most passes are merged only when they yield at least one exists entry.
 */
package com.pelvanix.programs.plan;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.search.AggregationResult;
import com.pelvanix.programs.search.AggregationResult.Exists;
import com.pelvanix.programs.search.AggregationResult.GroupBy;
import com.pelvanix.programs.search.AggregationUtils;
import com.pelvanix.programs.search.BoolFilter;
import com.pelvanix.programs.search.ComparatorFilter;
import com.pelvanix.programs.search.ComparatorFilter.Operator;
import com.pelvanix.programs.search.ExistsDescriptor;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters.AndDocumentBoolFilter;
import com.pelvanix.programs.search.Filters.DocumentBoolFilter;
import com.pelvanix.programs.search.Filters.DocumentComparatorFilter;
import com.pelvanix.programs.search.GroupByDescriptor;
import com.pelvanix.programs.utils.FilterIdAssigner;
import com.pelvanix.storage.flowstore.Document;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import static com.pelvanix.programs.plan.PlanConstants.RELATION_PROPERTIES;

/**
 * Per-parent state (the id property names and the all flag) is computed once in the constructor;
 * the FilterIdAssigner and AggregationUtils are created per instance and reused by every pass.
 */
public final class GroupUtils {
    /**
     * Object type passed to PlanUtils.existsDescriptor and portFn when pairing the caller's
     * sub-groups.
     */
    private final ObjectType groupType;
    /**
     * Parent group key; getKey() is compared against idSrcMkProp and idDstMkProp whenever all is
     * false.
     */
    private final ModelKey id;
    /**
     * Source-side fully qualified property name for the parent's object type; set only when all is
     * false, so it stays null for every PlanType except OTHERS.
     */
    private String idSrcMkProp;
    private String idDstMkProp;
    /**
     * True for every PlanType but OTHERS; when true, filters skip the parent-key tests and match
     * across all groups.
     */
    private boolean all;
    private final PlanType planType;

    /**
     * Shared by every pass; composed filters are passed to setIdentity before the aggregation that
     * uses them.
     */
    private final FilterIdAssigner filterIdAssigner;

    private final AggregationUtils aggregationUtils;

    /**
     * Rejects a null id, planType or groupType with NullPointerException, checked in that order.
     */
    public GroupUtils(ObjectType groupType, ModelKey id, PlanType planType) {
        Preconditions.checkNotNull(id, "parent group id");
        Preconditions.checkNotNull(planType, "plan type");
        Preconditions.checkNotNull(groupType, "group type");
        this.groupType = groupType;
        this.id = id;
        this.planType = planType;
        // Resolved for every PlanType, though only used below when all is false.
        ObjectType idObjectType = ObjectType.valueOf(id.getObjectType());
        // For example PlanType.VMS gives all=true and leaves both property names null, while
        // PlanType.OTHERS gives all=false and restricts filters to flows whose endpoints are
        // tested against id.getKey().
        all = planType != PlanType.OTHERS;
        if (!all) {
            idSrcMkProp = PlanUtils.getFullyQualifiedPropertyName(idObjectType, true);
            idDstMkProp = PlanUtils.getFullyQualifiedPropertyName(idObjectType, false);
        }
        aggregationUtils = new AggregationUtils();
        filterIdAssigner = new FilterIdAssigner();
    }

    /**
     * Runs the internal-view passes in a fixed order and folds each into the running total with
     * AggregationResult.merge. The two booleans of processSharedServices are (internal, physical),
     * so (false, true) is the shared physical pass and (true, false) the internal shared pass;
     * processDCServices takes only physical.
     */
    public AggregationResult expandInternal(GroupByDescriptor srcSubGroup, GroupByDescriptor dstSubGroup,
                                             Iterable<Document> docs, Set<String> vmScopeModelKeys) {
        AggregationResult finalResult = new AggregationResult();

        // Internal groups (exclude shared)
        finalResult = AggregationResult.merge(finalResult, processInternalGroups(docs, srcSubGroup, dstSubGroup, vmScopeModelKeys));

        // Shared physical services
        finalResult = AggregationResult.merge(finalResult, processSharedServices(docs, srcSubGroup, dstSubGroup, false, true, vmScopeModelKeys));

        // Datacenter physical services
        finalResult = AggregationResult.merge(finalResult, processDCServices(docs, srcSubGroup, dstSubGroup, true, vmScopeModelKeys));

        // Internal shared services
        finalResult = AggregationResult.merge(finalResult, processSharedServices(docs, srcSubGroup, dstSubGroup, true, false, vmScopeModelKeys));

        // ALL is left out here, so ALL plans get no virtual shared or virtual DC groups, while
        // OTHERS and VMS do.
        if (planType == PlanType.OTHERS || planType == PlanType.VMS) {
            // Shared virtual
            finalResult = AggregationResult.merge(finalResult, processSharedServices(docs, srcSubGroup, dstSubGroup, false, false, vmScopeModelKeys));

            // DCVirtual
            finalResult = AggregationResult.merge(finalResult, processDCServices(docs, srcSubGroup, dstSubGroup, false, vmScopeModelKeys));
        }

        // Internet services
        finalResult = AggregationResult.merge(finalResult, processInternetServices(docs, srcSubGroup, dstSubGroup));

        return finalResult;
    }

    /**
     * Same accumulation as expandInternal but with externalMode true, so the shared and DC passes
     * pair service groups with the single collapsed internal group instead of the caller's
     * sub-groups. No virtual or internal-shared passes run, and internet flows go through
     * processInternalInternetServices.
     */
    public AggregationResult expandExternal(GroupByDescriptor srcSubGroup, GroupByDescriptor dstSubGroup,
                                             Iterable<Document> docs, Set<String> vmScopeModelKeys) {
        AggregationResult finalResult = new AggregationResult();

        // Internal-External groups
        finalResult = AggregationResult.merge(finalResult, processInternalExternalGroups(docs, srcSubGroup, dstSubGroup, vmScopeModelKeys));

        // Shared physical services
        finalResult = AggregationResult.merge(finalResult, processSharedServices(docs, srcSubGroup, dstSubGroup,
                false, true, vmScopeModelKeys, true));

        // Datacenter services
        finalResult = AggregationResult.merge(finalResult, processDCServices(docs, srcSubGroup, dstSubGroup, true,
                vmScopeModelKeys, true));

        // Internal-internet services
        finalResult = AggregationResult.merge(finalResult, processInternalInternetServices(docs));

        return finalResult;
    }

    /**
     * Overload that always excludes shared flows.
     */
    private AggregationResult processInternalGroups(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                    GroupByDescriptor dstSubGroup, Set<String> vmScopeModelKeys) {
        return processInternalGroups(docs, srcSubGroup, dstSubGroup, false, vmScopeModelKeys);
    }

    /**
     * Group by on port for internal VMs.
     */
    public AggregationResult processInternalGroups(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                    GroupByDescriptor dstSubGroup, boolean includeShared, Set<String> vmScopeModelKeys) {
        // Sets dedupe descriptors, so passing the same descriptor instance for source and
        // destination yields a single group descriptor.
        Set<GroupByDescriptor> groupDescs = new HashSet<>();
        Set<ExistsDescriptor> existDescs = new HashSet<>();

        groupDescs.add(srcSubGroup);
        groupDescs.add(dstSubGroup);

        // For ALL, OTHERS and VMS, PlanUtils adds companion 'others' groups and exists entries
        // derived from the primary ones.
        if (allOrVmOrGroup()) {
            PlanUtils.addOthersGroups(srcSubGroup, dstSubGroup, groupDescs);
        }

        ExistsDescriptor existsDescriptor = PlanUtils.existsDescriptor(Lists.newArrayList(
                srcSubGroup.getGroupProperty(), dstSubGroup.getGroupProperty()), RELATION_PROPERTIES, groupType);
        existDescs.add(existsDescriptor);

        if (allOrVmOrGroup()) {
            PlanUtils.addOthersExists(existsDescriptor, existDescs);
        }

        // With includeShared false, flows must also match NOT_SHARED_FILTER on top of BOTH_VMS.
        BoolFilter<Document> commonFilter = includeShared ? PlanUtils.BOTH_VMS :
                new AndDocumentBoolFilter(PlanUtils.BOTH_VMS, PlanUtils.NOT_SHARED_FILTER);
        filterIdAssigner.setIdentity(commonFilter);

        // Scope narrowing applies only to VMS plans with a scope set passing NullOrEmpty.isFalse:
        // both the source and destination VM keys must be MEMBER_OF vmScopeModelKeys.
        if (planType == PlanType.VMS && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            commonFilter = new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.MEMBER_OF, vmScopeModelKeys),
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.MEMBER_OF, vmScopeModelKeys)));
        }

        // The wrapped filter gets its own identity; the base filter was registered separately
        // above.
        filterIdAssigner.setIdentity(commonFilter);

        // When all is false, both endpoints must equal the parent key, keeping only flows inside
        // the parent group.
        BoolFilter<Document> internalGroups = all ? commonFilter : new AndDocumentBoolFilter(commonFilter,
                new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()),
                        new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey())));
        filterIdAssigner.setIdentity(internalGroups);

        // Returned directly, without the empty-exists check that aggregateAndMergeResult applies.
        return aggregationUtils.aggregate(docs, groupDescs, existDescs, internalGroups);
    }

    /**
     * Aggregates flows where one side is expanded out of the parent: srcExpanded or dstExpanded
     * marks the side that lies outside (NEQ the parent key and, under VMS scope, NOT_MEMBER_OF),
     * while the other side stays inside (EQ, MEMBER_OF).
     */
    public AggregationResult processExpandedGroups(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                   GroupByDescriptor dstSubGroup, Set<String> vmScopeModelKeys,
                                                   boolean srcExpanded, boolean dstExpanded, boolean physical, boolean internet) {
        Set<GroupByDescriptor> groupDescs = new HashSet<>();
        Set<ExistsDescriptor> existDescs = new HashSet<>();

        groupDescs.add(srcSubGroup);
        groupDescs.add(dstSubGroup);

        ExistsDescriptor existsDescriptor = PlanUtils.existsDescriptor(Lists.newArrayList(
                srcSubGroup.getGroupProperty(), dstSubGroup.getGroupProperty()), RELATION_PROPERTIES, groupType);
        existDescs.add(existsDescriptor);

        BoolFilter<Document> commonFilter = null;
        // With all set, only srcExpanded decides: true selects NOT_SRC_VM with DST_VM, false
        // selects NOT_DST_VM with SRC_VM; physical and dstExpanded are not read here.
        if (all) {
            commonFilter = srcExpanded ? new AndDocumentBoolFilter(PlanUtils.NOT_SRC_VM_FILTER, PlanUtils.DST_VM_FILTER) :
                    new AndDocumentBoolFilter(PlanUtils.NOT_DST_VM_FILTER, PlanUtils.SRC_VM_FILTER);
        } else {
            // Otherwise physical picks whether the expanded side uses the NOT_ VM filter or the
            // plain VM filter; the other side always uses the VM filter. Example:
            // srcExpanded=true, physical=false gives SRC_VM_FILTER with DST_VM_FILTER.
            if (srcExpanded) {
                commonFilter = new AndDocumentBoolFilter(physical ? PlanUtils.NOT_SRC_VM_FILTER : PlanUtils.SRC_VM_FILTER,
                        PlanUtils.DST_VM_FILTER);
            } else if (dstExpanded) {
                commonFilter = new AndDocumentBoolFilter(PlanUtils.SRC_VM_FILTER, physical ? PlanUtils.NOT_DST_VM_FILTER :
                        PlanUtils.DST_VM_FILTER);
            }
        }

        // Exactly one of INTERNET_FILTER and NOT_INTERNET_FILTER is always appended.
        if (internet) {
            commonFilter = new AndDocumentBoolFilter(commonFilter, PlanUtils.INTERNET_FILTER);
        } else {
            commonFilter = new AndDocumentBoolFilter(commonFilter, PlanUtils.NOT_INTERNET_FILTER);
        }

        // Example under VMS with scope {a, b}: srcExpanded=true, dstExpanded=false requires the
        // source VM NOT_MEMBER_OF {a, b} and the destination VM MEMBER_OF {a, b}.
        if (planType == PlanType.VMS && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            commonFilter = new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true),
                            srcExpanded ? Operator.NOT_MEMBER_OF : Operator.MEMBER_OF, vmScopeModelKeys),
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false),
                            dstExpanded ? Operator.NOT_MEMBER_OF : Operator.MEMBER_OF, vmScopeModelKeys)));
        }

        filterIdAssigner.setIdentity(commonFilter);

        // Same side mapping for the parent key: an expanded side uses NEQ and the other EQ; with
        // both flags false both sides use EQ.
        BoolFilter<Document> groups = all ? commonFilter : new AndDocumentBoolFilter(commonFilter,
                new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp,
                        srcExpanded ? ComparatorFilter.Operator.NEQ : ComparatorFilter.Operator.EQ, id.getKey()),
                        new DocumentComparatorFilter(idDstMkProp,
                                dstExpanded ? ComparatorFilter.Operator.NEQ : ComparatorFilter.Operator.EQ, id.getKey())));
        filterIdAssigner.setIdentity(groups);

        return aggregationUtils.aggregate(docs, groupDescs, existDescs, groups);
    }

    /**
     * Three passes, each merged only if it yields exists entries: outside-to-inside,
     * inside-to-outside, then inside-to-inside. The inside side is always collapsed into the
     * single internal group from getInternalGroupByDescriptor.
     */
    private AggregationResult processInternalExternalGroups(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                            GroupByDescriptor dstSubGroup, Set<String> vmScopeModelKeys) {

        AggregationResult finalResult = new AggregationResult();

        // The caller's sub-group descriptors are copied and the copies marked Internal=false, so
        // outside endpoints keep their own grouping while being labelled external; both copies
        // receive the same externalProps list.
        GroupByDescriptor srcSubGroupCopy = srcSubGroup.copy();
        List<Pair<String, Object>> externalProps = Lists.newArrayList(Pair.of("Internal", false));
        srcSubGroupCopy.setProperties(externalProps);

        GroupByDescriptor dstSubGroupCopy = dstSubGroup.copy();
        dstSubGroupCopy.setProperties(externalProps);

        Set<GroupByDescriptor> groupsSet = new HashSet<>();
        Set<ExistsDescriptor> existsSet = new HashSet<>();

        BoolFilter<Document> commonFilter = PlanUtils.BOTH_VMS;
        BoolFilter<Document> dstFilter;

        // Under VMS with a scope, scope membership replaces both the all shortcut and the
        // parent-key test: outside means NOT_MEMBER_OF, inside means MEMBER_OF.
        if (planType == PlanType.VMS && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            dstFilter = new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.NOT_MEMBER_OF, vmScopeModelKeys),
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.MEMBER_OF, vmScopeModelKeys)));
        } else {
            // With all set, this pass uses SRC_NOT_VM_DST_VM_FILTER instead of BOTH_VMS; otherwise
            // the source must be NEQ and the destination EQ the parent key.
            dstFilter = all ? PlanUtils.SRC_NOT_VM_DST_VM_FILTER :
                    new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                            new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.NEQ, id.getKey()),
                            new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey())));
        }

        filterIdAssigner.setIdentity(dstFilter);

        GroupByDescriptor dstGrp = getInternalGroupByDescriptor(false);
        groupsSet.add(srcSubGroupCopy);
        groupsSet.add(dstGrp);

        // Pairs the outside sub-group property with typeTag on the internal side, using portFn for
        // the source id and INTERNAL_GROUP_ID_FN for the destination id.
        ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                srcSubGroupCopy.getGroupProperty(), "typeTag"), null,
                Lists.newArrayList(PlanUtils.portFn(true, groupType), PlanUtils.INTERNAL_GROUP_ID_FN), RELATION_PROPERTIES);
        existsSet.add(dstExists);

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, dstFilter);
        // The sets are reused by the next pass, so they are cleared here; otherwise the next
        // aggregation would also run this pass's descriptors.
        groupsSet.clear();
        existsSet.clear();

        commonFilter = PlanUtils.BOTH_VMS;
        BoolFilter<Document> srcFilter;

        if (planType == PlanType.VMS && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            srcFilter = new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.MEMBER_OF, vmScopeModelKeys),
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.NOT_MEMBER_OF, vmScopeModelKeys)));
        } else {
            // Mirror of the first pass: with all set SRC_VM_DST_NOT_VM_FILTER, otherwise the
            // source EQ and the destination NEQ the parent key.
            srcFilter = all ? PlanUtils.SRC_VM_DST_NOT_VM_FILTER :
                    new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                            new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()),
                            new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.NEQ, id.getKey())));
        }

        filterIdAssigner.setIdentity(srcFilter);

        GroupByDescriptor srcGrp = getInternalGroupByDescriptor(true);
        groupsSet.add(dstSubGroupCopy);
        groupsSet.add(srcGrp);

        ExistsDescriptor srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                "typeTag", dstSubGroupCopy.getGroupProperty()), null,
                Lists.newArrayList(PlanUtils.INTERNAL_GROUP_ID_FN, PlanUtils.portFn(false, groupType)), RELATION_PROPERTIES);
        existsSet.add(srcExists);

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, srcFilter);
        groupsSet.clear();
        existsSet.clear();

        commonFilter = PlanUtils.BOTH_VMS;
        BoolFilter<Document> filter;

        if (planType == PlanType.VMS && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            filter = new AndDocumentBoolFilter(commonFilter, new AndDocumentBoolFilter(
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.MEMBER_OF, vmScopeModelKeys),
                    new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.MEMBER_OF, vmScopeModelKeys)));
        } else {
            // Third pass keeps flows with both endpoints inside; with all set this is just
            // BOTH_VMS.
            filter = all ? commonFilter :
                    new AndDocumentBoolFilter(commonFilter,
                            new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()),
                                    new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey())));
        }

        filterIdAssigner.setIdentity(filter);

        // Reuses the internal descriptors built for the earlier passes, so both ends map through
        // INTERNAL_GROUP_ID_FN onto the internal group.
        groupsSet.add(dstGrp);
        groupsSet.add(srcGrp);

        ExistsDescriptor exists = PlanUtils.existsDescriptor(Lists.newArrayList(
                "typeTag", "typeTag"),
                null, Lists.newArrayList(PlanUtils.INTERNAL_GROUP_ID_FN, PlanUtils.INTERNAL_GROUP_ID_FN), RELATION_PROPERTIES);
        existsSet.add(exists);
        return aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, filter);
    }

    /**
     * Runs one aggregation and merges it only when it has at least one exists entry; a pass with
     * an empty exists set adds no groups either.
     */
    private AggregationResult aggregateAndMergeResult(Iterable<Document> docs, AggregationResult finalResult,
                                                      Set<GroupByDescriptor> groupsSet, Set<ExistsDescriptor> existsSet,
                                                      Filter<Document, Boolean> filter) {
        AggregationResult result = aggregationUtils.aggregate(docs, groupsSet, existsSet, filter);
        if (result.getExists().size() > 0) {
            finalResult = AggregationResult.merge(finalResult, result);
        }

        return finalResult;
    }

    /**
     * Builds the collapsed internal endpoint: grouped on typeTag with INTERNAL_GROUP_ID_FN as id
     * function and marked Internal and ALL_INTERNAL. isSrc picks the source or destination
     * aggregation properties from getEpAggProps.
     */
    private GroupByDescriptor getInternalGroupByDescriptor(boolean isSrc) {
        GroupByDescriptor group = PlanUtils.groupByDescriptor("typeTag", false, false,
                PlanUtils.getEpAggProps(false, isSrc), ObjectType.INTERNAL_GROUP, "Internal",
                Lists.newArrayList(Pair.of("Internal", true), Pair.of("ALL_INTERNAL", true)));
        group.setGroupIdFn(PlanUtils.INTERNAL_GROUP_ID_FN);
        return group;
    }

    /**
     * Two passes between the internal group and the internet group: internal source to internet
     * destination, then internet source to internal destination. Each exists list is ordered
     * source first and destination second, matching the order of its id functions.
     */
    private AggregationResult processInternalInternetServices(Iterable<Document> docs) {
        AggregationResult finalResult = new AggregationResult();

        Set<GroupByDescriptor> groupsSet = new HashSet<>();
        Set<ExistsDescriptor> existsSet = new HashSet<>();

        // With all set the common internet filters are used; otherwise PlanUtils builds them from
        // the parent id property names and id.
        Filter<Document, Boolean> dstFilter = all ? PlanUtils.internetCommonDstFilter() :
                PlanUtils.internetGroupDestinationFilter(idSrcMkProp, idDstMkProp, id);

        GroupByDescriptor srcGrp = getInternalGroupByDescriptor(true);
        GroupByDescriptor dstGrp = PlanUtils.groupByDescriptor("typeTag", false, false,
                PlanUtils.getEpAggProps(true, false), ObjectType.SECURITY_INTERNET, "Internet",
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("Internet", true), Pair.of("Physical", true)));
        dstGrp.setGroupIdFn(PlanUtils.INTERNET_GROUP_ID_FN);

        groupsSet.add(srcGrp);
        groupsSet.add(dstGrp);

        ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                "typeTag", "typeTag"), null,
                Lists.newArrayList(PlanUtils.INTERNAL_GROUP_ID_FN, PlanUtils.INTERNET_GROUP_ID_FN), RELATION_PROPERTIES);
        existsSet.add(dstExists);

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, dstFilter);
        groupsSet.clear();
        existsSet.clear();

        Filter<Document, Boolean> srcFilter = all ? PlanUtils.internetCommonSrcFilter() :
                PlanUtils.internetGroupSourceFilter(idSrcMkProp, idDstMkProp, id);

        // Second pass rebuilds both descriptors, with source-side aggregation properties for the
        // internet group and destination-side ones for the internal group.
        srcGrp = PlanUtils.groupByDescriptor("typeTag", false, false,
                PlanUtils.getEpAggProps(true, true), ObjectType.SECURITY_INTERNET, "Internet",
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("Internet", true), Pair.of("Physical", true)));
        srcGrp.setGroupIdFn(PlanUtils.INTERNET_GROUP_ID_FN);
        dstGrp = getInternalGroupByDescriptor(false);

        groupsSet.add(dstGrp);
        groupsSet.add(srcGrp);

        ExistsDescriptor srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                "typeTag", "typeTag"), null,
                Lists.newArrayList(PlanUtils.INTERNET_GROUP_ID_FN, PlanUtils.INTERNAL_GROUP_ID_FN), RELATION_PROPERTIES);
        existsSet.add(srcExists);

        return aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, srcFilter);
    }
    /**
     * True for ALL, OTHERS and VMS; any other PlanType skips the 'others' group and exists
     * companions.
     */
    private boolean allOrVmOrGroup() {
        return planType == PlanType.ALL || planType == PlanType.OTHERS || planType == PlanType.VMS;
    }

    /**
     * Public entry for the internal view; externalMode false pairs DC groups with the caller's
     * sub-groups.
     */
    public AggregationResult processDCServices(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                               GroupByDescriptor dstSubGroup, boolean physical, Set<String> vmScopeModelKeys) {
        return processDCServices(docs, srcSubGroup, dstSubGroup, physical, vmScopeModelKeys, false);
    }

    /**
     * Up to three passes: source VM to DC destination, DC source to destination VM, and, outside
     * externalMode, DC source to a destination VM on a shared flow, rewritten by
     * modifySharedInternalGroupId. The DC side is grouped on typeTag as DATACENTER_SERVICES with
     * datacenterFn(physical) as its group id function.
     */
    private AggregationResult processDCServices(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                GroupByDescriptor dstSubGroup, boolean physical, Set<String> vmScopeModelKeys, boolean externalMode) {
        Set<GroupByDescriptor> groupsSet = new HashSet<>();
        Set<ExistsDescriptor> existsSet = new HashSet<>();
        AggregationResult finalResult = new AggregationResult();
        // 'DC' plus PlanUtils.getSuffix(physical); passed only at the DC position of each exists
        // descriptor, with null at the other position.
        String altName = "DC" + PlanUtils.getSuffix(physical);

        AndDocumentBoolFilter dstCommonFilter = new AndDocumentBoolFilter(PlanUtils.SRC_VM_FILTER,
                new AndDocumentBoolFilter(PlanUtils.NOT_SHARED_FILTER, PlanUtils.NOT_INTERNET_FILTER));

        // Scope narrowing here is keyed on all rather than on PlanType.VMS and is skipped for
        // physical passes; the destination VM key must be NOT_MEMBER_OF the scope.
        if (all && !physical && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            dstCommonFilter = new AndDocumentBoolFilter(dstCommonFilter, new DocumentComparatorFilter(
                    PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.NOT_MEMBER_OF, vmScopeModelKeys));
        }

        filterIdAssigner.setIdentity(dstCommonFilter);
        // When all is false, the source must EQ and the destination NEQ the parent key, so only
        // flows leaving the parent remain.
        DocumentBoolFilter sharedDst = all ? dstCommonFilter : new AndDocumentBoolFilter(
                new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()), dstCommonFilter),
                new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.NEQ, id.getKey()));
        // addPhysicalClause adds the physical condition on dstVm, and the result is registered as
        // its own identity.
        sharedDst = PlanUtils.addPhysicalClause(physical, "dstVm", sharedDst);
        filterIdAssigner.setIdentity(sharedDst);

        GroupByDescriptor dstGrp = PlanUtils.groupByDescriptor("typeTag", true, false,
                PlanUtils.getEpAggProps(physical, false), ObjectType.DATACENTER_SERVICES, altName,
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("DC", true),
                        Pair.of("Physical", physical)));
        dstGrp.setGroupIdFn(PlanUtils.datacenterFn(physical));

        groupsSet.add(dstGrp);
        // externalMode swaps the caller's source sub-group and its 'others' companion for the
        // collapsed internal group, with INTERNAL_GROUP_ID_FN replacing portFn in the exists
        // descriptor.
        if (externalMode) {
            GroupByDescriptor srcGrp = getInternalGroupByDescriptor(true);
            groupsSet.add(srcGrp);
            ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    "typeTag", "typeTag"),
                    Lists.newArrayList(null, altName), Lists.newArrayList(PlanUtils.INTERNAL_GROUP_ID_FN,
                            PlanUtils.datacenterFn(physical)), RELATION_PROPERTIES);
            existsSet.add(dstExists);
        } else {
            groupsSet.add(srcSubGroup);
            if (allOrVmOrGroup()) {
                groupsSet.add(PlanUtils.createOthersGroup(srcSubGroup));
            }
            ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    srcSubGroup.getGroupProperty(), "typeTag"),
                    Lists.newArrayList(null, altName), Lists.newArrayList(PlanUtils.portFn(true, groupType),
                            PlanUtils.datacenterFn(physical)), RELATION_PROPERTIES);
            existsSet.add(dstExists);

            if (allOrVmOrGroup()) {
                existsSet.add(PlanUtils.existsFromOthers(dstExists));
            }
        }

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, sharedDst);
        groupsSet.clear();
        existsSet.clear();

        // Second pass mirrors the first: the destination must match DST_VM_FILTER and EQ the
        // parent key, the source NEQ it, and the scope test moves to the source VM.
        AndDocumentBoolFilter srcCommonFilter = new AndDocumentBoolFilter(PlanUtils.NOT_SHARED_FILTER,
                new AndDocumentBoolFilter(PlanUtils.NOT_INTERNET_FILTER, PlanUtils.DST_VM_FILTER));
        if (all && !physical && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            srcCommonFilter = new AndDocumentBoolFilter(srcCommonFilter, new DocumentComparatorFilter(
                    PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.NOT_MEMBER_OF, vmScopeModelKeys));
        }

        filterIdAssigner.setIdentity(srcCommonFilter);

        DocumentBoolFilter sharedSrc = all ? srcCommonFilter : new AndDocumentBoolFilter(
                new AndDocumentBoolFilter(new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey()), srcCommonFilter),
                new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.NEQ, id.getKey()));
        sharedSrc = PlanUtils.addPhysicalClause(physical, "srcVm", sharedSrc);
        filterIdAssigner.setIdentity(sharedSrc);

        GroupByDescriptor srcGrp = PlanUtils.groupByDescriptor("typeTag", true, false,
                PlanUtils.getEpAggProps(physical, true), ObjectType.DATACENTER_SERVICES, altName,
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("DC", true),
                        Pair.of("Physical", physical)));

        srcGrp.setGroupIdFn(PlanUtils.datacenterFn(physical));
        groupsSet.add(srcGrp);
        ExistsDescriptor srcExists;
        if (externalMode) {
            GroupByDescriptor dstGrpInt = getInternalGroupByDescriptor(false);
            groupsSet.add(dstGrpInt);
            srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    "typeTag", "typeTag"), Lists.newArrayList(altName, null),
                    Lists.newArrayList(PlanUtils.datacenterFn(physical), PlanUtils.INTERNAL_GROUP_ID_FN), RELATION_PROPERTIES);
            existsSet.add(srcExists);
        } else {
            groupsSet.add(dstSubGroup);
            if (allOrVmOrGroup()) {
                groupsSet.add(PlanUtils.createOthersGroup(dstSubGroup));
            }
            srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    "typeTag", dstSubGroup.getGroupProperty()),
                    Lists.newArrayList(altName, null), Lists.newArrayList(PlanUtils.datacenterFn(physical),
                            PlanUtils.portFn(false, groupType)), RELATION_PROPERTIES);
            existsSet.add(srcExists);

            if (allOrVmOrGroup()) {
                existsSet.add(PlanUtils.existsToOthers(srcExists));
            }
        }

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, sharedSrc);

        // Third pass, internal mode only: same as the second but with SHARED_FILTER, and its
        // destination groups are renamed by modifySharedInternalGroupId before the empty check.
        if (!externalMode) {
            srcCommonFilter = new AndDocumentBoolFilter(PlanUtils.SHARED_FILTER,
                    new AndDocumentBoolFilter(PlanUtils.NOT_INTERNET_FILTER, PlanUtils.DST_VM_FILTER));

            if (all && !physical && NullOrEmpty.isFalse(vmScopeModelKeys)) {
                srcCommonFilter = new AndDocumentBoolFilter(srcCommonFilter, new DocumentComparatorFilter(
                        PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.NOT_MEMBER_OF, vmScopeModelKeys));
            }
            filterIdAssigner.setIdentity(srcCommonFilter);
            sharedSrc = all ? srcCommonFilter : new AndDocumentBoolFilter(
                    new AndDocumentBoolFilter(new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey()), srcCommonFilter),
                    new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.NEQ, id.getKey()));

            filterIdAssigner.setIdentity(srcCommonFilter);
            sharedSrc = PlanUtils.addPhysicalClause(physical, "srcVm", sharedSrc);
            filterIdAssigner.setIdentity(sharedSrc);
            srcGrp = PlanUtils.groupByDescriptor("typeTag", true, false,
                    PlanUtils.getEpAggProps(physical, true), ObjectType.DATACENTER_SERVICES, altName,
                    Lists.newArrayList(Pair.of("Internal", false), Pair.of("DC", true), Pair.of("Physical", physical)));

            srcGrp.setGroupIdFn(PlanUtils.datacenterFn(physical));
            // A copy of dstSubGroup is aggregated, and no 'others' companions are added for this
            // pass.
            GroupByDescriptor dstSubGroupCopy = dstSubGroup.copy();
            srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    "typeTag", dstSubGroup.getGroupProperty()),
                    Lists.newArrayList(altName, null), Lists.newArrayList(PlanUtils.datacenterFn(physical),
                            PlanUtils.portFn(false, groupType)), RELATION_PROPERTIES);

            AggregationResult result = aggregationUtils.aggregate(docs, Sets.newHashSet(dstSubGroupCopy, srcGrp), Sets.newHashSet(srcExists), sharedSrc);
            // Rewriting happens before the size check; modifySharedInternalGroupId keeps one
            // exists per distinct id pair, so a non-empty input stays non-empty.
            result = modifySharedInternalGroupId(result, physical);

            if (result.getExists().size() > 0) {
                finalResult = AggregationResult.merge(finalResult, result);
            }
        }

        return finalResult;
    }

    private AggregationResult modifySharedInternalGroupId(AggregationResult result, boolean physical) {
        Map<Object, GroupBy> groups = new HashMap<>();
        for (GroupBy group : result.getGroups()) {
            // Every destination id in the exists list must appear among these groups, since
            // groups.get would otherwise return null and copy() would throw NullPointerException.
            groups.put(group.groupId, group);
        }
        Map<Object, GroupBy> outGroups = new HashMap<>();
        Map<List<Object>, Exists> outExists = new HashMap<>();
        Set<Object> modified = new HashSet<>();
        for (Exists exists : result.getExists()) {
            Object destId = exists.existsIds.get(1);
            modified.add(destId);
            GroupBy groupBy = groups.get(destId);
            GroupBy copy = outGroups.get(destId);
            if (copy == null) {
                copy = groupBy.copy();
                // Example: destination group 'p443' becomes 'p443@@Shared' with PARENT_GROUP_ID
                // 'p443', and an exists [g1, 'p443'] becomes [g1, 'p443@@Shared'].
                copy.groupId = groupBy.groupId + "@@"
                        + "Shared";
                copy.properties.put("Internal", true);
                copy.properties.put("Shared", true);
                copy.properties.put("Physical", physical);
                outGroups.put(copy.groupId, copy);
            }
            // Set on every iteration, always to the same original group id.
            copy.properties.put("PARENT_GROUP_ID", groupBy.groupId);
            Exists eCopy = new Exists();
            eCopy.existsIds.add(exists.existsIds.get(0));
            eCopy.existsIds.add(copy.groupId);
            eCopy.values.putAll(exists.values);
            // Keyed by the rebuilt id list, so exists entries sharing a source and destination
            // collapse to the last one seen.
            outExists.put(eCopy.existsIds, eCopy);
        }
        // All originals are kept, but those that served as a destination have their values
        // cleared, so values for those ids remain only on the @@Shared copies.
        for (GroupBy group : result.getGroups()) {
            if (modified.contains(group.groupId)) {
                group.values.clear();
            }
            outGroups.put(group.groupId, group);
        }

        AggregationResult outResult = new AggregationResult();
        outResult.setGroupByResults(outGroups);
        outResult.setExistsResults(outExists);
        return outResult;
    }

    /**
     * Two passes in the internal view: the caller's source sub-group to an internet destination
     * group, then an internet source group to the caller's destination sub-group, each with
     * 'others' companions for ALL, OTHERS and VMS. The internet side is grouped on typeTag with
     * INTERNET_GROUP_ID_FN.
     */
    private AggregationResult processInternetServices(Iterable<Document> docs,
                                                      GroupByDescriptor srcSubGroup,
                                                      GroupByDescriptor dstSubGroup) {

        Set<GroupByDescriptor> groupsSet = new HashSet<>();
        Set<ExistsDescriptor> existsSet = new HashSet<>();
        AggregationResult finalResult = new AggregationResult();

        Filter<Document, Boolean> dstFilter = all ? PlanUtils.internetCommonDstFilter() :
                PlanUtils.internetGroupDestinationFilter(idSrcMkProp, idDstMkProp, id);

        // The destination form aggregates dstIPEntity.modelKey and port.ianaPortDisplay; the
        // source form below aggregates only srcIpEntity.modelKey.
        GroupByDescriptor dstGrp = PlanUtils.groupByDescriptor("typeTag", false, false,
                Sets.newHashSet("dstIPEntity.modelKey", "port.ianaPortDisplay"), ObjectType.SECURITY_INTERNET, "Internet",
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("Internet", true), Pair.of("Physical", true)));
        dstGrp.setGroupIdFn(PlanUtils.INTERNET_GROUP_ID_FN);
        groupsSet.add(srcSubGroup);
        groupsSet.add(dstGrp);

        if (allOrVmOrGroup()) {
            groupsSet.add(PlanUtils.createOthersGroup(srcSubGroup));
        }

        ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                srcSubGroup.getGroupProperty(), "typeTag"), null,
                Lists.newArrayList(PlanUtils.portFn(true, groupType), PlanUtils.INTERNET_GROUP_ID_FN), RELATION_PROPERTIES);
        existsSet.add(dstExists);

        if (allOrVmOrGroup()) {
            existsSet.add(PlanUtils.existsFromOthers(dstExists));
        }

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, dstFilter);

        Filter<Document, Boolean> srcFilter = all ? PlanUtils.internetCommonSrcFilter() :
                PlanUtils.internetGroupSourceFilter(idSrcMkProp, idDstMkProp, id);
        // Fresh sets are allocated rather than cleared; either way the second aggregation sees
        // only its own descriptors.
        existsSet = new HashSet<>();
        groupsSet = new HashSet<>();

        GroupByDescriptor srcGrp = PlanUtils.groupByDescriptor("typeTag", false, false,
                Sets.newHashSet("srcIpEntity.modelKey"), ObjectType.SECURITY_INTERNET, "Internet",
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("Internet", true), Pair.of("Physical", true)));
        srcGrp.setGroupIdFn(PlanUtils.INTERNET_GROUP_ID_FN);
        groupsSet.add(dstSubGroup);
        groupsSet.add(srcGrp);

        if (allOrVmOrGroup()) {
            groupsSet.add(PlanUtils.createOthersGroup(dstSubGroup));
        }

        ExistsDescriptor srcExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                "typeTag", dstSubGroup.getGroupProperty()), null,
                Lists.newArrayList(PlanUtils.INTERNET_GROUP_ID_FN, PlanUtils.portFn(false, groupType)), RELATION_PROPERTIES);
        existsSet.add(srcExists);

        if (allOrVmOrGroup()) {
            existsSet.add(PlanUtils.existsToOthers(srcExists));
        }

        finalResult = aggregateAndMergeResult(docs, finalResult, groupsSet, existsSet, srcFilter);
        return finalResult;
    }

    /**
     * Public entry that always runs in internal mode, with externalMode false.
     */
    public AggregationResult processSharedServices(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                   GroupByDescriptor dstSubGroup, boolean internal, boolean physical, Set<String> vmScopeModelKeys) {
        return processSharedServices(docs, srcSubGroup, dstSubGroup, internal, physical, vmScopeModelKeys, false);
    }

    /**
     * With internal true: flows between two VMs on a shared flow, both inside the parent when all
     * is false, returned through modifySharedInternalGroupId without the empty check. With
     * internal false: one outbound pass from a source VM to a SHARED_SERVICES destination grouped
     * by sharedFn(physical), kept only if it yields exists entries.
     */
    private AggregationResult processSharedServices(Iterable<Document> docs, GroupByDescriptor srcSubGroup,
                                                    GroupByDescriptor dstSubGroup, boolean internal, boolean physical, Set<String> vmScopeModelKeys,
                                                    boolean externalMode) {
        Set<GroupByDescriptor> groupsSet = new HashSet<>();
        Set<ExistsDescriptor> existsSet = new HashSet<>();

        if (internal) {
            AndDocumentBoolFilter dstCommonFilter =
                    new AndDocumentBoolFilter(PlanUtils.SRC_VM_FILTER, new AndDocumentBoolFilter(PlanUtils.DST_VM_FILTER,
                            new AndDocumentBoolFilter(PlanUtils.SHARED_FILTER, PlanUtils.NOT_INTERNET_FILTER)));

            // Applies only to VMS plans, non-physical passes and a scope set passing
            // NullOrEmpty.isFalse; both VM keys must be MEMBER_OF it.
            if (planType == PlanType.VMS && !physical && NullOrEmpty.isFalse(vmScopeModelKeys)) {
                dstCommonFilter = new AndDocumentBoolFilter(dstCommonFilter, new AndDocumentBoolFilter(
                        new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, true), Operator.MEMBER_OF, vmScopeModelKeys),
                        new DocumentComparatorFilter(PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.MEMBER_OF, vmScopeModelKeys)));
            }

            filterIdAssigner.setIdentity(dstCommonFilter);

            // Without all, both source and destination must EQ the parent key.
            DocumentBoolFilter sharedDst = all ? dstCommonFilter : new AndDocumentBoolFilter(
                    new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()), dstCommonFilter),
                    new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.EQ, id.getKey()));
            sharedDst = PlanUtils.addPhysicalClause(physical, "dstVm", sharedDst);
            filterIdAssigner.setIdentity(sharedDst);
            // The destination is aggregated through a copy of dstSubGroup; altName and
            // externalMode are not used on this branch.
            GroupByDescriptor dstSubGroupCopy = dstSubGroup.copy();

            groupsSet.add(srcSubGroup);
            groupsSet.add(dstSubGroupCopy);

            if (allOrVmOrGroup()) {
                groupsSet.add(PlanUtils.createOthersGroup(srcSubGroup));
            }

            ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    srcSubGroup.getGroupProperty(), dstSubGroupCopy.getGroupProperty()), RELATION_PROPERTIES, groupType);
            existsSet.add(dstExists);

            if (allOrVmOrGroup()) {
                existsSet.add(PlanUtils.existsFromOthers(dstExists));
            }

            AggregationResult result = aggregationUtils.aggregate(docs, groupsSet, existsSet, sharedDst);
            return modifySharedInternalGroupId(result, physical);
        }

        // 'Shared' plus getSuffix(physical); passed only at the shared position of each exists
        // descriptor.
        String altName = "Shared" + PlanUtils.getSuffix(physical);

        AndDocumentBoolFilter dstCommonFilter = new AndDocumentBoolFilter(PlanUtils.SRC_VM_FILTER,
                new AndDocumentBoolFilter(PlanUtils.SHARED_FILTER, PlanUtils.NOT_INTERNET_FILTER));

        // Here the destination VM must be NOT_MEMBER_OF the scope, unlike the internal branch
        // where both VMs must be members.
        if (planType == PlanType.VMS && !physical && NullOrEmpty.isFalse(vmScopeModelKeys)) {
            dstCommonFilter = new AndDocumentBoolFilter(dstCommonFilter, new DocumentComparatorFilter(
                    PlanUtils.getFullyQualifiedPropertyName(ObjectType.VM, false), Operator.NOT_MEMBER_OF, vmScopeModelKeys));
        }

        filterIdAssigner.setIdentity(dstCommonFilter);
        // Without all, the source must EQ and the destination NEQ the parent key.
        DocumentBoolFilter sharedDst = all ? dstCommonFilter : new AndDocumentBoolFilter(
                new AndDocumentBoolFilter(new DocumentComparatorFilter(idSrcMkProp, ComparatorFilter.Operator.EQ, id.getKey()), dstCommonFilter),
                new DocumentComparatorFilter(idDstMkProp, ComparatorFilter.Operator.NEQ, id.getKey()));

        sharedDst = PlanUtils.addPhysicalClause(physical, "dstVm", sharedDst);
        filterIdAssigner.setIdentity(sharedDst);

        GroupByDescriptor dstGrp = PlanUtils.groupByDescriptor("typeTag", true, false,
                PlanUtils.getEpAggProps(physical, false), ObjectType.SHARED_SERVICES, altName,
                Lists.newArrayList(Pair.of("Internal", false), Pair.of("Shared", true), Pair.of("Physical", physical)));
        dstGrp.setGroupIdFn(PlanUtils.sharedFn(physical));
        groupsSet.add(dstGrp);
        // externalMode pairs the shared group with the collapsed internal source group instead of
        // srcSubGroup and its 'others' companion.
        if (externalMode) {
            GroupByDescriptor srcGrp = getInternalGroupByDescriptor(true);
            groupsSet.add(srcGrp);
            ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    "typeTag", "typeTag"),
                    Lists.newArrayList(null, altName), Lists.newArrayList(PlanUtils.INTERNAL_GROUP_ID_FN,
                            PlanUtils.sharedFn(physical)), RELATION_PROPERTIES);
            existsSet.add(dstExists);

        } else {
            groupsSet.add(srcSubGroup);

            if (allOrVmOrGroup()) {
                groupsSet.add(PlanUtils.createOthersGroup(srcSubGroup));
            }

            ExistsDescriptor dstExists = PlanUtils.existsDescriptor(Lists.newArrayList(
                    srcSubGroup.getGroupProperty(), "typeTag"), Lists.newArrayList(null, altName),
                    Lists.newArrayList(PlanUtils.portFn(true, groupType), PlanUtils.sharedFn(physical)), RELATION_PROPERTIES);
            existsSet.add(dstExists);

            if (allOrVmOrGroup()) {
                existsSet.add(PlanUtils.existsFromOthers(dstExists));
            }
        }

        AggregationResult result = aggregationUtils.aggregate(docs, groupsSet, existsSet, sharedDst);
        // An aggregation with no exists entries is replaced by an empty result, dropping its
        // groups too.
        AggregationResult finalResult = result.getExists().size() > 0 ? result : new AggregationResult();

        return finalResult;
    }
}
