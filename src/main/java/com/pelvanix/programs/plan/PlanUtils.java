/*
 * Static helpers that build the inputs for plan and segmentation-topology computations over flow
 * documents, and keep no mutable state of their own. They supply constant group-id functions and
 * document filters, and they build GroupBy and Exists descriptors together with their "Others"
 * catch-all copies. They also turn graph identifiers into a GraphRequest whose scope and time
 * window then drive query strings such as getFlowQueryForScope, and they tag flow documents in
 * place with the arkin groups their endpoints belong to. The remaining helpers sum metrics per
 * group, check graph size limits, and compose flow-query expressions from entity keys and
 * include/exclude filters.
 */
package com.pelvanix.programs.plan;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.EntityKeyName;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.graph.GraphIdentifier;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.search.Query;
import com.pelvanix.plan.MetricInfo;
import com.pelvanix.plan.OutInfo;
import com.pelvanix.plan.Status;
import com.pelvanix.plan2.ExpressionUtils;
import com.pelvanix.plan2.Graph;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.GroupProcessor;
import com.pelvanix.plan2.Relation;
import com.pelvanix.plan2.StdGroupComputation;
import com.pelvanix.plan2.criteria.GroupCriteria;
import com.pelvanix.programs.search.AggregationResult;
import com.pelvanix.programs.search.ComparatorFilter;
import com.pelvanix.programs.search.ExistsDescriptor;
import com.pelvanix.programs.search.Filter;
import com.pelvanix.programs.search.Filters.AndDocumentBoolFilter;
import com.pelvanix.programs.search.Filters.DocumentBoolFilter;
import com.pelvanix.programs.search.Filters.DocumentComparatorFilter;
import com.pelvanix.programs.search.GroupByDescriptor;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QueryParser;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.runner.DocIdStream;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.FlowConstants;
import com.pelvanix.storage.flowstore.FlowInfoDocument;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions related to plans.
 */
public final class PlanUtils {
    private static final Logger logger = LoggerFactory.getLogger(PlanUtils.class.getSimpleName());

    /**
     * Id fn
     */
    public static final Function<Object, String> INTERNAL_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Internal";
        }
    };
    /**
     * Constant like the internal function: every input maps to the single id "Internet".
     */
    public static final Function<Object, String> INTERNET_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Internet";
        }
    };
    /**
     * Built on each call from getSuffix(false), so the id is "Shared Virtual"; the physical twin
     * below gives "Shared Physical".
     */
    public static final Function<Object, String> SHARED_VIRTUAL_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Shared" + getSuffix(false);
        }
    };
    public static final Function<Object, String> SHARED_PHYSICAL_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Shared" + getSuffix(true);
        }
    };
    /**
     * Constant ids for the virtual and physical datacenter groups; datacenterFn picks between
     * them.
     */
    public static final Function<Object, String> DC_VIRTUAL_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Virtual";
        }
    };
    public static final Function<Object, String> DC_PHYSICAL_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return "Physical";
        }
    };
    public static final Function<Object, String> PORT_SERVER_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return obj + "@@" + "Server";
        }
    };
    public static final Function<Object, String> PORT_CLIENT_GROUP_ID_FN = new Function<Object, String>() {
        @Override
        public @Nullable String apply(@Nullable Object obj) {
         return obj + "@@" + "Client";
        }
    };

    /**
     * Presence and absence of the VM endpoint are tested on the dotted path "srcVm.modelKey" or
     * "dstVm.modelKey", compared with null by the helpers below.
     */
    public static final DocumentComparatorFilter SRC_VM_FILTER = propertyPresentFilter("srcVm" + "." + "modelKey");
    public static final DocumentComparatorFilter NOT_SRC_VM_FILTER = propertyAbsentFilter("srcVm" + "." + "modelKey");
    public static final DocumentComparatorFilter DST_VM_FILTER = propertyPresentFilter("dstVm" + "." + "modelKey");
    public static final DocumentComparatorFilter NOT_DST_VM_FILTER = propertyAbsentFilter("dstVm" + "." + "modelKey");
    /**
     * Combinations of the VM filters: both endpoints are VMs, only the source is, or only the
     * destination is.
     */
    public static final AndDocumentBoolFilter BOTH_VMS = new AndDocumentBoolFilter(SRC_VM_FILTER, DST_VM_FILTER);
    public static final AndDocumentBoolFilter SRC_VM_DST_NOT_VM_FILTER = new AndDocumentBoolFilter(SRC_VM_FILTER, NOT_DST_VM_FILTER);
    public static final AndDocumentBoolFilter SRC_NOT_VM_DST_VM_FILTER = new AndDocumentBoolFilter(NOT_SRC_VM_FILTER, DST_VM_FILTER);
    /**
     * Shared-service and internet traffic are told apart by comparing typeTag with the enum
     * constant name, with EQ for the positive filter and NEQ for the negative.
     */
    public static final DocumentComparatorFilter NOT_SHARED_FILTER =new DocumentComparatorFilter(
            "typeTag",  ComparatorFilter.Operator.NEQ, FlowTag.TAG_SHARED_SERVICE.name());
    public static final DocumentComparatorFilter SHARED_FILTER =new DocumentComparatorFilter(
            "typeTag", ComparatorFilter.Operator.EQ, FlowTag.TAG_SHARED_SERVICE.name());
    public static final DocumentComparatorFilter NOT_INTERNET_FILTER =new DocumentComparatorFilter(
            "typeTag",  ComparatorFilter.Operator.NEQ, FlowTag.TAG_INTERNET_TRAFFIC.name());
    public static final DocumentComparatorFilter INTERNET_FILTER =new DocumentComparatorFilter(
            "typeTag", ComparatorFilter.Operator.EQ, FlowTag.TAG_INTERNET_TRAFFIC.name());

    /**
     * Unlike the group-id functions, this one dereferences its input, so a null input throws
     * NullPointerException.
     */
    public static final Function<Object, String> PORT_NAME_FN = new Function<Object, String>() {
         @Override
         public String apply(Object input) {
          return input.toString();
         }
        };

    /**
     * Private so the class is used only through its static members.
     */
    private PlanUtils() {
    }

    /**
     * Presence is written as "not equal to null"; propertyAbsentFilter writes absence as "equal to
     * null".
     */
    public static DocumentComparatorFilter propertyPresentFilter(String property) {
        return new DocumentComparatorFilter(property, ComparatorFilter.Operator.NEQ, null);
    }

    public static DocumentComparatorFilter propertyAbsentFilter(String property) {
        return new DocumentComparatorFilter(property, ComparatorFilter.Operator.EQ, null);
    }

    /**
     * Whether the given key denotes an 'all' entity.
     */
    public static boolean isAllKey(ModelKey key) {
        // A null key fails here with a NullPointerException before its object type is read; the
        // numeric type is mapped to the enum and compared by identity.
        Preconditions.checkNotNull(key, "key ");
        ObjectType ot = ObjectType.valueOf(key.getObjectType());
        return ot == ObjectType.SECURITY_ALL;
    }

    /**
     * Whether the given key denotes a 'result context'.
     */
    public static boolean isQueryResultContext(ModelKey key) {
        // Same check as isAllKey, against QUERY_RESULT_CONTEXT instead of SECURITY_ALL.
        Preconditions.checkNotNull(key, "key ");
        ObjectType ot = ObjectType.valueOf(key.getObjectType());
        return ot == ObjectType.QUERY_RESULT_CONTEXT;
    }

    public static String getSuffix(boolean physical) {
        // The label keeps a leading space, e.g. true gives " Physical", so callers can append it
        // straight after a word such as "Shared".
        return physical ? (" " + "Physical") : (" " + "Virtual");
    }

    public static List<Function<Object, String>> portFnList(boolean src, boolean dst, ObjectType groupType) {
        // For PORT_CRITERIA the list always has two slots, client then server, with null in the
        // slot of a disabled side; for any other group type the list stays empty.
        List<Function<Object, String>> list = new ArrayList<>();
        if(groupType == ObjectType.PORT_CRITERIA){
            if(src) {list.add(PORT_CLIENT_GROUP_ID_FN);} else { list.add(null);}
            if(dst) {list.add(PORT_SERVER_GROUP_ID_FN);} else {list.add(null);}
        }
        return list;
    }

    public static Function<Object, String>  portFn(boolean src, ObjectType groupType) {
        // The source side maps to client ids and the destination side to server ids; non-port
        // group types get null.
        if(groupType == ObjectType.PORT_CRITERIA) {
            return (src ? PORT_CLIENT_GROUP_ID_FN: PORT_SERVER_GROUP_ID_FN);
        }
        return null;
    }
    public static Function<Object, String> datacenterFn(boolean physical) {
        return physical ? DC_PHYSICAL_GROUP_ID_FN:DC_VIRTUAL_GROUP_ID_FN;
    }
    public static Function<Object, String> sharedFn(boolean physical) {
        return physical?SHARED_PHYSICAL_GROUP_ID_FN: SHARED_VIRTUAL_GROUP_ID_FN;
    }

    /**
     * Returns one of three descriptor shapes, chosen by the group type. Subnet groups use the id
     * as the name, port groups get a hand-built descriptor that can carry a group-id function, and
     * all other types group by model key.
     */
    public static GroupByDescriptor getInternalGroupDescriptor(ObjectType groupType, String groupProp, Set<String> aggProps, boolean src) {
        if(groupType == ObjectType.SUBNET_CRITERIA) {
         // The four-argument overload sets useGroupIdAsName to true and keeps the subnet object
         // type, with the model-key flag off.
         return  groupByDescriptor(groupProp, true, aggProps, groupType);
        } else if(groupType == ObjectType.PORT_CRITERIA) {
            // Built field by field because no overload sets the group-id and alternate-name
            // functions; portFn picks the client or server id function by side.
            GroupByDescriptor desc = new GroupByDescriptor();
            desc.setGroupProperty(groupProp);
            desc.setGroupPropertyPresent(true);
            desc.setAggregationProperties(aggProps);
            desc.setAlternateName(null);
            desc.setUseGroupIdAsName(true);
            desc.setObjectType(groupType);
            desc.setGroupIdFn(portFn(src, groupType));
            desc.setGroupAltNameFn(PORT_NAME_FN);
            // Stored as the PORT_ATTRIBUTE property, so a consumer can tell client groups from
            // server groups, e.g. src=true gives ("PORT_ATTRIBUTE", "Client").
            Object portAttribute  = src ? "Client" : "Server";
            desc.setProperties(Lists.newArrayList(Pair.of("PORT_ATTRIBUTE", portAttribute)));
            return desc;
        } else {
            // Here the second argument is the model-key flag, so groups are keyed by the
            // property's model key and have no object type or alternate name.
            return  groupByDescriptor(groupProp, true, aggProps);
        }
    }

    public static ExistsDescriptor existsDescriptor(List<String> existsProps, Set<String> relationProps,
                                                    ObjectType groupType) {
        // Passes no alternate names and both port functions, which yields two functions only for
        // PORT_CRITERIA.
        return existsDescriptor(existsProps, null, portFnList(true, true, groupType), relationProps);
    }

    public static ExistsDescriptor existsDescriptor(List<String> existsProps, List<String> existsPropsSuffixes,
                                                    List<Function<Object, String>> propFns, Set<String> relationProps) {
        // Each optional input is set only when it is non-empty; otherwise the descriptor keeps
        // whatever default it was constructed with.
        ExistsDescriptor existsDescriptor = new ExistsDescriptor();
        existsDescriptor.setExistProps(existsProps);
        if (NullOrEmpty.isFalse(existsPropsSuffixes)) {
            existsDescriptor.setExistPropsAltNames(existsPropsSuffixes);
        }
        if (NullOrEmpty.isFalse(propFns)) {
            existsDescriptor.setPropFunctions(propFns);
        }
        if (NullOrEmpty.isFalse(relationProps)) {
            existsDescriptor.setRelationProperties(relationProps);
        }
        return existsDescriptor;
    }

    public static GroupByDescriptor groupByDescriptor(String groupProp, boolean useGroupIdAsName, Set<String> aggProp, ObjectType objectType) {
        // Delegates to the full overload with useAltNameGroupId and groupModelKey both false.
        return groupByDescriptor(groupProp, false, useGroupIdAsName, false, aggProp, objectType, null, null);
    }
    public static GroupByDescriptor groupByDescriptor(String groupProp, boolean groupModelKey, Set<String> aggProp) {
        // The third argument lands in groupModelKey of the seven-argument form, which in turn
        // fixes useGroupIdAsName to false.
        return groupByDescriptor(groupProp, false, groupModelKey, aggProp, null,null,null);
    }

    public static GroupByDescriptor groupByDescriptor(String groupProp, boolean useAltNameGroupId, boolean groupModelKey, Set<String> aggProp, ObjectType objectType, String altName, List<Pair<String, Object>> props) {
        return groupByDescriptor(groupProp, useAltNameGroupId, false, groupModelKey, aggProp, objectType, altName, props);
    }

    /**
     * All overloads end here. The group property is always marked present, which is the flag
     * createOthersGroup later turns off.
     */
    public static GroupByDescriptor groupByDescriptor(String groupProp, boolean useAltNameGroupId, boolean useGroupIdAsName, boolean groupModelKey, Set<String> aggProp, ObjectType objectType, String altName, List<Pair<String, Object>> props) {
        GroupByDescriptor groupByDescriptor = new GroupByDescriptor();
        groupByDescriptor.setGroupProperty(groupProp);
        groupByDescriptor.setGroupPropertyPresent(true);
        groupByDescriptor.setUseAltNameGroupId(useAltNameGroupId);
        groupByDescriptor.setModelKey(groupModelKey);
        groupByDescriptor.setAggregationProperties(aggProp);
        groupByDescriptor.setAlternateName(altName);
        groupByDescriptor.setObjectType(objectType);
        groupByDescriptor.setProperties(props);
        groupByDescriptor.setUseGroupIdAsName(useGroupIdAsName);
        return groupByDescriptor;
    }

    static String getPropertyName(ObjectType objectType, boolean src) {
        // Looks up the flow property prefix for an (object type, source side) pair and returns
        // null when the pair is not mapped.
        return FlowConstants.typePropertyMap.get(Pair.of(objectType, src));
    }

    public static String getFullyQualifiedPropertyName(ObjectType objectType, boolean src) {
        String groupProp = getPropertyName(objectType, src);
        // Fails with a NullPointerException that names the type and side when the pair has no
        // prefix, so callers never build a path like "null.x".
        Preconditions.checkNotNull(groupProp, "No prop for %s src ? %s", objectType, src);

        // find property to fetch value
        String prop = FlowConstants.propertyFieldMap.get(objectType);
        // Types without a field mapping use the prefix alone; otherwise prefix p and field f give
        // "p.f".
        if (prop == null) {
            return groupProp;
        } else {
            return groupProp + "." + prop;
        }
    }

    public static void addOthersGroups(GroupByDescriptor srcSubGroup, GroupByDescriptor dstSubGroup, Set<GroupByDescriptor> groupDescs) {
        // Adds one catch-all group for each side, so flows whose grouping property is missing
        // still land somewhere.
        groupDescs.add(createOthersGroup(srcSubGroup));
        groupDescs.add(createOthersGroup(dstSubGroup));
    }

    public static GroupByDescriptor createOthersGroup(GroupByDescriptor group) {
         // Mutates the result of copy() and not the argument, then flips it into a group for flows
         // whose group property is absent.
         GroupByDescriptor others = group.copy();
         others.setGroupPropertyPresent(false);
         others.setModelKey(false);
         others.setObjectType(ObjectType.OTHERS_GROUP);
         others.setAlternateName("Others");
         others.setUseAltNameGroupId(true);
         // The Internal and Others flags mark these groups so later property-bag checks treat them
         // as internal catch-alls.
         others.setProperties(Lists.newArrayList(Pair.of("Internal", true),Pair.of("Others", true)));
         return others;
    }

    public static void addOthersExists(ExistsDescriptor existsDescriptor, Set<ExistsDescriptor> existsDescriptors) {
        // Three variants cover every missing-endpoint case: known to Others, Others to known, and
        // Others to Others.
        existsDescriptors.add(existsToOthers(existsDescriptor));
        existsDescriptors.add(existsFromOthers(existsDescriptor));
        existsDescriptors.add(existsToFromOthers(existsDescriptor));
    }

    public static ExistsDescriptor existsToOthers(ExistsDescriptor existsDescriptor) {
        // Keeps the source-side alternate name when at least one exists; the first property is
        // then required present and the second absent.
        String fromAltName = existsDescriptor.getExistPropsAltNames().size() >=1 ? existsDescriptor.getExistPropsAltNames().get(0) : null;
        ExistsDescriptor exists = existsDescriptor.copy();
        exists.setExistPropsPresent(Lists.newArrayList(true, false));
        exists.setExistPropsAltNames(Lists.newArrayList(fromAltName, "Others"));
        return exists;
    }

    public static ExistsDescriptor existsFromOthers(ExistsDescriptor existsDescriptor) {
        // The destination alternate name is reused only when the list holds exactly two entries;
        // otherwise that slot is null.
        String toAltName = existsDescriptor.getExistPropsAltNames().size() == 2 ? existsDescriptor.getExistPropsAltNames().get(1) : null;
        ExistsDescriptor exists = existsDescriptor.copy();
        exists.setExistPropsPresent(Lists.newArrayList(false, true));
        exists.setExistPropsAltNames(Lists.newArrayList("Others", toAltName));
        return exists;
    }

    public static ExistsDescriptor existsToFromOthers(ExistsDescriptor existsDescriptor) {
        ExistsDescriptor exists = existsDescriptor.copy();
        // Both endpoints are absent, so both names become "Others".
        exists.setExistPropsPresent(Lists.newArrayList(false, false));
        exists.setExistPropsAltNames(Lists.newArrayList("Others", "Others"));
        return exists;
    }

    public static Filter<Document, Boolean> internetGroupSourceFilter(String srcMkProp, String dstMkProp, ModelKey id) {
        // Matches internet flows with a non-VM source and a VM destination, where the destination
        // property equals the group key and the source property differs from it.
        return new AndDocumentBoolFilter(internetCommonSrcFilter(),
                new AndDocumentBoolFilter(
                        new DocumentComparatorFilter(dstMkProp, ComparatorFilter.Operator.EQ, id.getKey()),
                        new DocumentComparatorFilter(srcMkProp, ComparatorFilter.Operator.NEQ, id.getKey()))
                );
    }

    public static AndDocumentBoolFilter internetCommonSrcFilter() {
        // Internet flows that arrive from outside at a VM: no source VM and a destination VM.
        return new AndDocumentBoolFilter(new AndDocumentBoolFilter(INTERNET_FILTER, NOT_SRC_VM_FILTER), DST_VM_FILTER);
    }

    public static AndDocumentBoolFilter internetCommonDstFilter() {
        // Mirror of the source filter: internet flows leaving a VM towards a non-VM destination.
        return new AndDocumentBoolFilter(new AndDocumentBoolFilter(INTERNET_FILTER, NOT_DST_VM_FILTER), SRC_VM_FILTER);
    }

    public static Filter<Document, Boolean> internetGroupDestinationFilter(String srcMkProp, String dstMkProp, ModelKey id) {
        // Mirror of internetGroupSourceFilter: the source property must equal the key and the
        // destination must differ.
        return new AndDocumentBoolFilter(internetCommonDstFilter(),
                new AndDocumentBoolFilter(
                        new DocumentComparatorFilter(srcMkProp, ComparatorFilter.Operator.EQ, id.getKey()),
                        new DocumentComparatorFilter(dstMkProp, ComparatorFilter.Operator.NEQ, id.getKey())));
    }

    public static DocumentBoolFilter addPhysicalClause(boolean physical, String prop, DocumentBoolFilter filter) {
        // Physical endpoints are those without a model key under prop, and virtual ones have one;
        // the given filter is wrapped in a new AND, not changed.
        if(physical) {
            filter = new AndDocumentBoolFilter(filter, new DocumentComparatorFilter(prop +"."+"modelKey", ComparatorFilter.Operator.EQ, null));
        } else {
            filter = new AndDocumentBoolFilter(filter, new DocumentComparatorFilter(prop +"."+"modelKey", ComparatorFilter.Operator.NEQ, null));
        }
        return filter;
    }

    public static Set<String> getEpAggProps(boolean physical, boolean src) {
        // Source endpoints aggregate only their entity key, while destination endpoints also
        // aggregate the port display, e.g. physical=false, src=false gives {"dstVm.modelKey",
        // "port.ianaPortDisplay"}.
        Set<String> aggProperties = new HashSet<>();
        if(src) {
            if(physical) {
                aggProperties.add("srcIpEntity.modelKey");
            } else {
                aggProperties.add("srcVm.modelKey");
            }
        } else {
            if(physical) {
                aggProperties.add("dstIPEntity.modelKey");
            } else {
                aggProperties.add("dstVm.modelKey");
            }
            aggProperties.add("port.ianaPortDisplay");
        }
        return aggProperties;
    }

    public static String assignment(String key) {
        // Produces an equality fragment with the key in single quotes, e.g. "abc" gives "= 'abc'".
        return String.format("= '%s'", key);
    }

    public static String trimPortSuffix(String id) {
        // Repeatedly strips any trailing Server, Client or Shared label, together with a "@@" left
        // in front of it. For example "a@@ClientShared" first loses "Shared" to become
        // "a@@Client", then the rescan strips "Client" and the separator, leaving "a".
        String[] suffixes = {"Server", "Client", "Shared"};
        String tid = id;
        for (int i = 0; i < suffixes.length; i++) {
            String suffix = suffixes[i];
            // A bare suffix is removed too, so "WebServer" becomes "Web"; each match shortens the
            // string, so the restarts always end.
            if (tid.endsWith(suffix)) {
                tid = tid.substring(0, tid.length() - suffix.length());
                if(tid.endsWith("@@")) {
                    tid = tid.substring(0, tid.length() - "@@".length());
                }
                // restart the scan from the first suffix
                i = -1;
            }
        }
        return tid;
    }

    public static String removeSharedSuffix(String groupId) {
        String suffix = "@@Shared";
        // Only a trailing "@@Shared" is recognised, but the cut is at its first occurrence, so
        // "a@@Sharedb@@Shared" becomes "a".
        if (!groupId.endsWith(suffix)) {
            return groupId;
        } else {
            return groupId.substring(0, groupId.indexOf(suffix));
        }
    }
    public static PlanType getPlanType(List<ModelKey> keys) {
        // Accepts only one or two keys, and the first key decides the type: SECURITY_ALL gives ALL
        // whatever the second key is, and a result context alone gives FLOWS. Two result contexts
        // give VMS, a result context paired with any other key fails the argument check, and
        // anything else is OTHERS.
        Preconditions.checkArgument(NullOrEmpty.isFalse(keys), "no keys");
        Preconditions.checkArgument(keys.size() == 1 || keys.size() == 2, "1 or 2 keys");
        ModelKey first = keys.get(0);
        ModelKey second = keys.size() == 2 ? keys.get(1) : null;
        if (first.getObjectType() == ObjectType.SECURITY_ALL.getNumber()) {
           return PlanType.ALL;
        } else if (first.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
            if(second == null) {
                return PlanType.FLOWS;
            } else {
                Preconditions.checkArgument(second.getObjectType() == ObjectType.QUERY_RESULT_CONTEXT.getNumber(), "second id is a result ctx");
                return PlanType.VMS;
            }
        } else {
            return PlanType.OTHERS;
        }
    }

    public static GraphRequest getRequestFromGraphId(GraphIdentifier<ModelKey> gId, long time) {
        // Requires at least two objects of interest, since scope and group are always read from
        // the list.
        Preconditions.checkArgument(gId.getObjectsOfInterest().size() >= 2, ">2 object of interest");
        String endString = gId.getParamPropertyBag().getFirst("upperBound");
        List<String> tagKeys = gId.getParamPropertyBag().get("tag");
        tagKeys = tagKeys == null ? Collections.emptyList() : tagKeys;

        // A missing or non-numeric upperBound falls back to the supplied time; Long.parseLong also
        // throws NumberFormatException for null.
        long end;
        try {
            end = Long.parseLong(endString);
        } catch (NumberFormatException e) {
            end = time;
        }
        String startString = gId.getParamPropertyBag().getFirst("lowerBound");
        long start;
        try {
            start = Long.parseLong(startString);
        } catch (NumberFormatException e) {
            // Without a usable lowerBound, the window is the 24 hours before end, e.g. end T gives
            // start T - 86,400,000 ms.
            start = new DateTime(end).minusHours(24).getMillis();
        }
        ModelKey scopeId;
        ModelKey groupId;
        ModelKey flowDocumentId = null;

        // Two objects are read as scope then group; three or more as flow document, scope, group,
        // and entries past the third are ignored.
        if (gId.getObjectsOfInterest().size() == 2) {
            scopeId = gId.getObjectsOfInterest().get(0);
            groupId = gId.getObjectsOfInterest().get(1);
        } else {
            flowDocumentId = gId.getObjectsOfInterest().get(0);
            scopeId = gId.getObjectsOfInterest().get(1);
            groupId = gId.getObjectsOfInterest().get(2);
        }

        // Checked after the defaults are applied, so only explicit bounds with lowerBound greater
        // than upperBound can fail.
        Preconditions.checkArgument(end >= start, "end %s should be >= start %s", end, start);
        GraphRequest req = new GraphRequest();

        req.setStart(start);
        req.setEnd(end);
        req.setScopeId(scopeId.getKey());
        // The group type comes from the group key's numeric object type, not from the key itself.
        req.setGroupType(ObjectType.valueOf(groupId.getObjectType()));
        if(flowDocumentId != null) {
            req.setFetchFlowsDocumentId(flowDocumentId.getKey());
        }
        req.setTagKeys(tagKeys);

        // Other keys are set only for a workload-scope scope that also has a document id with a
        // non-zero object id.
        if(scopeId.getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE && flowDocumentId != null && validateDocId(flowDocumentId.getKey())) {
            req.setOtherKeys(ImmutableSet.of(scopeId.getKey()));
        }
        logger.info("Request {}", req);
        return req;
    }

    public static boolean isExternal(AggregationResult.GroupBy group) {
        // Since && binds tighter than ||, this reads as DC, or Internet, or (Shared and not
        // Internal).
        return group.isPropertyValue("DC", true) ||
                group.isPropertyValue("Internet" ,true) ||
                group.isPropertyValue("Shared", true) &&
                        group.isPropertyValue("Internal", false);
    }

    public static Query.Expression excludeNonVmTrafficClause() {
        // Builds a "not in" clause over four typeTag values, each written as the lower-cased enum
        // name.
        return new Query.SimpleExpression(String.format("%s not in ('%s', '%s', '%s', '%s')", "typeTag",
                FlowTag.TAG_SRC_IP_VMKNIC.name().toLowerCase(),
                FlowTag.TAG_DST_IP_VMKNIC.name().toLowerCase(),
                FlowTag.TAG_SRC_IP_ROUTER_INT.name().toLowerCase(),
                FlowTag.TAG_DST_IP_ROUTER_INT.name().toLowerCase()));
    }

    public static void addOthersClause(boolean src, ObjectType groupType, List<Object> values) {
        // Others means the group property is not set, so this delegates with isInternal false.
        addOthersOrInternalClause(src, false, groupType, values);
    }
    public static void addOthersOrInternalClause(boolean src, boolean isInternal, ObjectType groupType, List<Object> values) {
        // Appends three values to the caller's list: the side's property prefix, the field name
        // from propertyFieldMap (which may be null), and "is set" or "is not set".
        String prop = FlowConstants.typePropertyMap.get(Pair.of(groupType, src));
        if (NullOrEmpty.isTrue(prop)) {
            throw new IllegalArgumentException("Illegal Key " + groupType);
        }
        values.add(prop);
        values.add(FlowConstants.propertyFieldMap.get(groupType));
        if(isInternal) {
            values.add("is set");
        } else {
            values.add("is not set");
        }
    }

    public static boolean isOthers(String id) {
        // Compared case-insensitively, so "others" and "OTHERS" both match.
        return "Others".equalsIgnoreCase(id);
    }

    public static boolean isOthers(AggregationResult.GroupBy group) {
        // Uses the group id's string form, so the id must be non-null.
        return isOthers(group.groupId.toString());
    }
    public static ObjectType getUnderlyingType(ModelKey mk, ResourceManager resourceManager) {
        // Plain keys map straight to their enum type; only a result context needs its stored
        // result loaded.
        if (mk.getObjectType() != ObjectType.QUERY_RESULT_CONTEXT.getNumber()) {
            return ObjectType.valueOf(mk.getObjectType());
        }
        try {

            // A fresh loader and cache are built for each call, so nothing is shared between
            // lookups.
            QueryResultLoader resultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());
            DocIdStream queryResult = resultLoader.getQueryResult(new QueryResultLoader.QueryResultCache(), mk, null);
            // An empty result fails here, and the catch below turns that into
            // QUERY_RESULT_CONTEXT.
            Preconditions.checkArgument(queryResult.getObjectTypes().size() > 0);
            final DataModel dataModel = resourceManager.getDataModel();
            final Set<ObjectType> expandedTypes = dataModel.expandTypes(queryResult.getObjectTypes());
            // A single expanded type is returned as is; otherwise the first family, checked in
            // this order, whose expansion contains all of the types wins.
            if (expandedTypes.size() == 1) {
                return expandedTypes.iterator().next();
            }

            if(dataModel.expandTypes(ObjectType.GENERIC_SECURITY_GROUP).containsAll(expandedTypes)) {
                return ObjectType.SECURITY_GROUP;
            }

            if(dataModel.expandTypes(ObjectType.MANAGER).containsAll(expandedTypes)) {
                return ObjectType.VC_MANAGER;
            }

            if(dataModel.expandTypes(ObjectType.GENERIC_VM).containsAll(expandedTypes)) {
                return ObjectType.VM;
            }

            if(dataModel.expandTypes(ObjectType.L2_NETWORK).containsAll(expandedTypes)) {
                return ObjectType.L2_NETWORK;
            }
            // Mixed types are thrown only to share the catch path, which logs and returns
            // QUERY_RESULT_CONTEXT.
            throw new Exception("Hybrid QRC found");
        } catch (Exception e) {
            logger.error("Error detecting type for scope: {}", mk.getKey(), e);
            return ObjectType.QUERY_RESULT_CONTEXT;
        }


    }
    /**
     * Returns the arkin groups to plan with and the keys of the sub-groups that limit them; each
     * config lookup reads the state at time end and blocks on get().
     */
    public static Pair<Set<ReferenceDO>,Set<String>> getArkinGroupsForScope(ConfigStore store, ModelKey id, ObjectType groupType,
                                                     boolean fetchExternalAppData, long end, ResourceManager resourceManager) throws Exception {
        Set<ReferenceDO> groups = new HashSet<>();
        Set<String> arkinSubGroup = new HashSet<>();

        ArkinGroup arkinGroup = null;
        // A scope that is itself an arkin group is fetched directly and kept only when it has a
        // group definition.
        if (DataModel.isArkinGroup(ObjectType.valueOf(id.getObjectType()))) {
            arkinGroup = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(store, id, com.pelvanix.model.denormalized.ArkinGroup.newBuilder(), end).get();
            if (arkinGroup != null && arkinGroup.hasGroupDef()) {
                groups.add(ReferenceDO.newBuilder().setModelKey(id.getKey()).setName(arkinGroup.getName()).build());
                populateArkinSubGroup(groupType, ObjectType.valueOf(id.getObjectType()), arkinGroup, arkinSubGroup);
            }
        } else if(DataModel.isArkinGroup(getUnderlyingType(id, resourceManager))) {
            ObjectType underlyingOt = getUnderlyingType(id, resourceManager);
            Set<String> modelKeys = loadDocIds(id, resourceManager);
            for (String modelKey: modelKeys) {
                arkinGroup = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(store, ModelKey.create(modelKey), com.pelvanix.model.denormalized.ArkinGroup.newBuilder(), end).get();
                if (arkinGroup != null && arkinGroup.hasGroupDef()) {
                    groups.add(ReferenceDO.newBuilder().setModelKey(modelKey).setName(arkinGroup.getName()).build());
                    populateArkinSubGroup(groupType, underlyingOt, arkinGroup, arkinSubGroup);
                }
            }
        }
        // When grouping by an arkin type, every id of that type known at end for the customer is
        // listed, unless fetchExternalAppData is false, in which case only ids collected in
        // arkinSubGroup survive.
        if (DataModel.isArkinGroup(groupType)) {
            Iterable<ModelKey.WithTime> modelkeys = ConfigStoreUtils.retrieveAllIdsAt(store, BaseCoreEntity.PropertyName._denorm.name(), groupType.getNumber(), end, id.getCustomerId()).get();
            if (!fetchExternalAppData) {
                modelkeys = filterGroupMks(arkinSubGroup, modelkeys);
            }
            List<ListenableFuture<ReferenceDO>> futures = new ArrayList<>();
            for (ModelKey.WithTime modelKey : modelkeys) {
                ListenableFuture<String> nameFuture = ConfigStoreUtils.retrieveNameAsync(store, modelKey.getModelKey(), end);
                futures.add(Futures.transform(nameFuture, new Function<String, ReferenceDO>() {
                    @Override
                    public @Nullable
                    ReferenceDO apply(@Nullable String input) {
                        // A missing name becomes the empty string, so each reference always has a
                        // name set.
                        return ReferenceDO.newBuilder().setModelKey(modelKey.getModelKey().getKey()).setName(input == null ? "" : input).build();
                    }
                }));
            }
            // successfulAsList puts null in place of any failed name lookup, and these entries are
            // added to the set as they are.
            groups.addAll(Futures.successfulAsList(futures).get());
        }
        logger.info("Groups for plan by {} and groupBy {} = # {}", id.getKey(), groupType.name(), groups.size());
        return Pair.of(groups, arkinSubGroup);
    }

    private static List<ModelKey.WithTime> filterGroupMks(Set<String> arkinSubGroups, Iterable<ModelKey.WithTime> modelkeys) {
        // Keeps the listing order and only the entries whose key was gathered as a sub-group.
        List<ModelKey.WithTime> mks = new ArrayList<>();
        for (ModelKey.WithTime mkWithTime: modelkeys) {
            if (arkinSubGroups.contains(mkWithTime.getKey())) {
                mks.add(mkWithTime);
            }
        }
        return mks;
    }

    public static void populateArkinSubGroup(ObjectType groupType, ObjectType scopeType, ArkinGroup arkinGroup, Set<String> arkinSubGroup){
        // Maps the scope group to the keys of the groups it covers at the requested level. A tier
        // inside an application scope takes the application's sub-groups, a same-type scope takes
        // itself, and an application for a tier scope takes the tier's parent; other pairs add
        // nothing.
        if(groupType == ObjectType.ARKIN_TIER && scopeType == ObjectType.ARKIN_APPLICATION) {
            for(ReferenceDO subGroup: arkinGroup.getGroupDef().getSubGroupList()) {
                arkinSubGroup.add(subGroup.getModelKey());
            }
        } else if(groupType == ObjectType.ARKIN_TIER && scopeType == ObjectType.ARKIN_TIER){
            arkinSubGroup.add(arkinGroup.getModelKey());
        } else if (groupType == ObjectType.ARKIN_APPLICATION && scopeType == ObjectType.ARKIN_APPLICATION){
            arkinSubGroup.add(arkinGroup.getModelKey());
        } else if(groupType == ObjectType.ARKIN_APPLICATION && scopeType == ObjectType.ARKIN_TIER){
            arkinSubGroup.add(arkinGroup.getGroupDef().getParent().getModelKey());
        }
    }

    public static Set<Integer> getAllSecurityGroupTypes(ResourceManager resourceManager) {
        // Collects the numeric ids of every type that GENERIC_SECURITY_GROUP expands to in the
        // data model.
        return resourceManager.getDataModel().expandTypes(ObjectType.GENERIC_SECURITY_GROUP).stream().map(ObjectType::getNumber).collect(Collectors.toSet());
    }
    public static Iterable<Document> addVirtualProperties(Iterable<Document> docs, ConfigStore configStore, SearchUtils searchUtils, ModelKey id, ObjectType groupType, long end) throws Exception {
        // Writes arkin group keys and names onto each flow document for both endpoints, and
        // returns the same iterable. The iterable is walked up to three times, so it must be
        // re-iterable.
        List<ReferenceDO> groups =  new ArrayList<>();
        List<Pair<ObjectType,Pair<String, String>>> srcGroupProperties= new ArrayList<>();
        List<Pair<ObjectType,Pair<String, String>>> dstGroupProperties= new ArrayList<>();
        ArkinGroup arkinGroup = null;
        // A scope that is an arkin group contributes its own reference and a source/destination
        // property pair for its type, even when no group definition was found.
        if (DataModel.isArkinGroup(ObjectType.valueOf(id.getObjectType()))) {
            arkinGroup = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(configStore, id,com.pelvanix.model.denormalized.ArkinGroup.newBuilder(), end).get();
            if (arkinGroup != null && arkinGroup.hasGroupDef()) {
                groups.add(ReferenceDO.newBuilder().setModelKey(id.getKey()).setName(arkinGroup.getName()).build());
            }
            ObjectType idObjectType = ObjectType.valueOf(id.getObjectType());
            srcGroupProperties.add(Pair.of(idObjectType, getPropsPair(idObjectType, true)));
            dstGroupProperties.add(Pair.of(idObjectType,getPropsPair(idObjectType, false)));
        }
        // For an application scope, the tier references are added too, so their names can be
        // matched later.
        if (id.getObjectType() == ObjectType.ARKIN_APPLICATION.getNumber() && arkinGroup != null && arkinGroup.hasGroupDef()) {
            groups.addAll(arkinGroup.getGroupDef().getSubGroupList());
        }

        // Grouping by an arkin type lists all groups of that type at end, with no sub-group
        // filtering, unlike getArkinGroupsForScope.
        if (DataModel.isArkinGroup(groupType)) {
            Iterable<ModelKey.WithTime> modelkeys = ConfigStoreUtils.retrieveAllIdsAt(configStore, BaseCoreEntity.PropertyName._denorm.name(), groupType.getNumber(), end, id.getCustomerId()).get();
            List<ListenableFuture<ReferenceDO>> futures = new ArrayList<>();
            for (ModelKey.WithTime modelKey : modelkeys) {
                ListenableFuture<String> nameFuture = ConfigStoreUtils.retrieveNameAsync(configStore, modelKey.getModelKey(), end);
                futures.add(Futures.transform(nameFuture, new Function<String, ReferenceDO>() {
                    @Override
                    public @org.apache.avro.reflect.Nullable
                    ReferenceDO apply(@org.apache.avro.reflect.Nullable String input) {
                        return ReferenceDO.newBuilder().setModelKey(modelKey.getModelKey().getKey()).setName(input == null ? "" : input).build();
                    }
                }));
            }
            groups.addAll(Futures.successfulAsList(futures).get());
            // Drops the nulls that successfulAsList leaves for failed name lookups.
            groups.removeIf(Objects::isNull);
        }

        // With no groups, each document gets empty value sets for both group-type properties, so
        // the property exists with no members instead of being missing.
        if(NullOrEmpty.isTrue(groups)) {
            logger.error("No groups found for plan by {} and groupBy {}", id.getKey(), groupType.name());
            Map<String, Set<Object>> values = new HashMap<>();
            values.put(getFullyQualifiedPropertyName(groupType, true), Collections.emptySet());
            values.put(getFullyQualifiedPropertyName(groupType, false), Collections.emptySet());
            for (Document doc : docs) {
                doc.putPropertyValues(values);
            }
            return docs;
        }
        // Gathers every endpoint key in all documents so the membership lookup is limited to the
        // keys actually present.
        Set<Object> modelKeys = Sets.newHashSet();
        for(Document documentId : docs) {
            modelKeys.addAll(getObjectsFromDoc(documentId, true));
            modelKeys.addAll(getObjectsFromDoc(documentId, false));
        }

        // model key to model keys, keys being vm group
        Multimap<ModelKey, ModelKey> members = searchUtils.getGroupMembers(getModelKeyList(groups), end,  convertToModelyKeyList(modelKeys));

        // Group-type properties are added after any scope-type ones, so the per-document loop
        // writes the scope type first.
        if (DataModel.isArkinGroup(groupType)) {
            srcGroupProperties.add(Pair.of(groupType, getPropsPair(groupType, true)));
            dstGroupProperties.add(Pair.of(groupType, getPropsPair(groupType, false)));
        }

        // Endpoint keys are recomputed for each document and side and checked against every
        // property pair for that side.
        for (Document documentId : docs) {
            Set<Object> srcModelKeys = getObjectsFromDoc(documentId, true);
            for (Pair<ObjectType,Pair<String, String>> pair :srcGroupProperties) {
                setArkinGroupProperty(pair.getLeft(),members, pair.getRight().getLeft(),groups, pair.getRight().getRight(),documentId, srcModelKeys);
            }
            Set<Object> dstModelKeys = getObjectsFromDoc(documentId, false);
            for (Pair<ObjectType,Pair<String, String>> pair :dstGroupProperties) {
                setArkinGroupProperty(pair.getLeft(),members, pair.getRight().getLeft(),groups, pair.getRight().getRight(),documentId, dstModelKeys);
            }
        }
        return docs;
    }

    public static Pair<String,String> getPropsPair(ObjectType objectType, boolean isSrc) {
        // Returns the value property and the name property for one side, e.g. prefix p with field
        // f gives ("p.f", "p.name").
        String srcGroupProp = getFullyQualifiedPropertyName(objectType, isSrc);
        String srcGroupNameProp = FlowConstants.typePropertyMap.get(Pair.of(objectType, isSrc)) + "." + "name";
        return Pair.of(srcGroupProp, srcGroupNameProp);
    }

    private static Set<Object>  getObjectsFromDoc(Document documentId, boolean isSrc) {
        // VM keys are preferred. Without them, an internet-tagged flow yields no keys at all, and
        // other flows fall back to the IP-entity model key.
        Set<Object> modelKeys = Sets.newHashSet();
        Set<Object> vms = documentId.getPropertyValues(getFullyQualifiedPropertyName(ObjectType.VM, isSrc));
        if(NullOrEmpty.isFalse(vms)) {
            modelKeys.addAll(vms);
        } else {
            Set<Object> typeTags = documentId.getPropertyValues("typeTag");
            for (Object typeTag : typeTags) {
                if(FlowTag.TAG_INTERNET_TRAFFIC.name().equals(String.valueOf(typeTag))) {
                  return modelKeys;
                }
            }
            // The two sides use different spellings, "srcIpEntity" and "dstIPEntity", and the
            // strings are taken as they stand.
            String ipEntityPropPrefix = isSrc ? "srcIpEntity" : "dstIPEntity";
            Set<Object> ipEntities = documentId.getPropertyValues(ipEntityPropPrefix + "." + "modelKey");
            modelKeys.addAll(ipEntities);
        }
        return modelKeys;
    }
    private static  Map<String, Set<Object>>  setArkinGroupProperty(ObjectType objectType, Multimap<ModelKey, ModelKey> groupMembers, String arkinGroupProp, List<ReferenceDO> groups, String arkinGroupNameProp, Document documentId, Set<Object> vms) {
        // Writes the matching group keys under arkinGroupProp and their names under
        // arkinGroupNameProp in one putPropertyValues call, then returns that map.
        Set<Object> arkinGroups = findArkinGroup(objectType, vms, groupMembers);
        Map<String, Set<Object>> values = Maps.newHashMap();
        values.put(arkinGroupProp, arkinGroups);
        Set<Object> arkinGroupNames = Sets.newHashSet();

        // Names are found by comparing each reference's key with the string form of each matched
        // group, so a group missing from groups gets no name.
        for (ReferenceDO refs : groups) {
            for (Object group : arkinGroups) {
                if (refs.getModelKey().equals(String.valueOf(group))) {
                    arkinGroupNames.add(refs.getName());
                }
            }
        }
        values.put(arkinGroupNameProp, arkinGroupNames);
        documentId.putPropertyValues(values);
        return values;
    }

    private static Set<Object> findArkinGroup(ObjectType objectType, Set<Object> vms, Multimap<ModelKey, ModelKey> membersMap) {

        // Only groups of the requested type count. A group is added once, as soon as any endpoint
        // is among its members, and the labelled continue then skips that group's remaining
        // endpoints.
        Set<Object> retSet = Sets.newHashSet();
        outer:
        for (Map.Entry<ModelKey, Collection<ModelKey>> entry : membersMap.asMap().entrySet()) {
            Collection<ModelKey> members = entry.getValue();
            ModelKey groupMK = entry.getKey();
            if (groupMK.getObjectType() != objectType.getNumber()) {
                continue;
            }
            for (Object vmModelKey : vms) {
                // Each endpoint value is cast to String, so documents must hold endpoint keys as
                // strings.
                if (members.contains(ModelKey.create((String) vmModelKey))) {
                    retSet.add(entry.getKey().getKey());
                   continue outer;
                }
            }
        }
        return retSet;
    }

    public static ListenableFuture<Iterable<Document>> getFlows(SearchUtils searchUtils,
                                                                final FlowStore flowStore, final ConfigStore configStore,
                                                                int customerId, String query, boolean cacheFields) throws Exception {
        // The search returns model keys only, with no facets or implicit sort, since only document
        // ids are needed to fetch flows.
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);

        logger.info("Query Fired {}", query);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The search is awaited here, but the flow fetch below is returned as an unfinished
        // future.
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, null, context).get();
        logger.info("##### Search # Docs : {} Time : {}", queryResult.getDocIds().size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        long[] requests = FlowProviderViaQuery.convert(queryResult.getDocIds());
        // Once converted to requests, the search result's id list is cleared, and nothing below
        // reads it again.
        queryResult.getDocIds().clear();
        ListenableFuture<Iterable<MinFlowInfo>> flows = flowStore.getFlows(customerId, requests);
        return Futures.transform(flows, new Function<Iterable<MinFlowInfo>, Iterable<Document>>() {
            @Override
            public @Nullable Iterable<Document> apply(@Nullable Iterable<MinFlowInfo> flows) {
                // A null flow result passes through as null; otherwise each flow is wrapped as a
                // FlowInfoDocument that resolves properties through configStore.
                if (flows == null) {
                    return null;
                } else {
                    List<Document> flowDocs = new ArrayList<>(Iterables.size(flows));
                    for (MinFlowInfo f : flows) {
                        flowDocs.add(new FlowInfoDocument(f, configStore));
                    }
                    return flowDocs;
                }
            }
        });

    }

    public static List<ModelKey> getModelKeyList(Iterable<ReferenceDO> groups) {
        // Parses each reference's key string, keeping input order and duplicates.
        List<ModelKey> retList = Lists.newArrayList();
        for (ReferenceDO ref : groups) {
            retList.add(ModelKey.create(ref.getModelKey()));
        }
        return retList;
    }

    private static Set<ModelKey> convertToModelyKeyList(Set<Object> vmModelKeys) {
        // Each value goes through String.valueOf before parsing, so any object whose string form
        // is a key is accepted.
        Set<ModelKey> retSet = Sets.newHashSet();
        for (Object obj : vmModelKeys) {
            retSet.add(ModelKey.create(String.valueOf(obj)));
        }
        return retSet;
    }

    public static Set<String> loadDocIds(ModelKey resultCtx, ResourceManager resourceManager) throws Exception {
        // Builds a fresh loader and cache on each call and returns the result's ids as key
        // strings.
        QueryResultLoader resultLoader = new QueryResultLoader(resourceManager.getEsClient(), resourceManager.getMetricStore(), resourceManager.getConfigStore(), resourceManager.getDataModel(), resourceManager.getSchema());
        DocIdStream queryResult = resultLoader.getQueryResult(new QueryResultLoader.QueryResultCache(), resultCtx, null);
        return DocIds.toMkStrsSet(queryResult.getDocIds());
    }



    public static void computeProperties(Document document, Set<String> propertyNames, HashMultimap<String, Object> props) {
        // Adds every non-empty value of each named property to props. Null or empty names are a
        // no-op, and HashMultimap keeps one copy of a repeated (name, value) pair.
        Preconditions.checkNotNull(document, "document");
        Preconditions.checkNotNull(props, "props");
        if (NullOrEmpty.isFalse(propertyNames)) {
            for (String propName : propertyNames) {
                Set<Object> values = document.getPropertyValues(propName);
                if (NullOrEmpty.isFalse(values)) {
                    for (Object value : values) {
                        props.put(propName, value);
                    }
                }
            }
        }
    }

    public static long[] getRequests(String search, SearchUtils searchUtils, int customerId) throws Exception{
        // Same search settings as getFlows, but returns the raw flow ids without fetching the
        // flows.
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        return FlowProviderViaQuery.convert(searchUtils.runSearch(customerId, search, null, context).get().getDocIds());
    }

    public static DocIds getDocumentIdsFlowsWithRules(String search, SearchUtils searchUtils, int customerId) throws Exception{
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        // Setting the projection id cap to 0 goes with the "of" projection prefixed to the search
        // below.
        context.setMaxDocIdCountForProj(0);
        // The caller's search is wrapped as a projection, e.g. "flow where x" becomes
        // "attribute.rule.modelKey of flow where x".
        search = "attribute.rule.modelKey of " + search;
        return searchUtils.runSearch(customerId, search, null, context).get().getDocIds();
    }

    public static DocIds getDocumentIdsProtectionStatus(String search, SearchUtils searchUtils, int customerId) throws Exception{
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        context.setMaxDocIdCountForProj(0);
        // Same wrapping as the rules query, projecting protectionStatus instead.
        search = "protectionStatus of " + search;
        return searchUtils.runSearch(customerId, search, null, context).get().getDocIds();
    }

    public static void extractVirtualIPMembers(Document doc, String virtualProperty, String eipProperty, MutablePair<Set<Object>, Set<Object>> memberPair) {
        // The left side holds the virtual members. The right side holds the EIP values only when
        // there are no virtual members, so at most one side is non-empty.
        Set<Object> virtualMembers = CollectionUtils.emptyIfNull(doc.getPropertyValues(virtualProperty));
        memberPair.setLeft(virtualMembers);
        Set<Object> eips = virtualMembers.size() > 0 ? Collections.emptySet() : CollectionUtils.emptyIfNull(doc.getPropertyValues(eipProperty));
        memberPair.setRight(eips);
    }

    /**
     * Filter property bag for incompatible shared/internal flags and for entries matching skipPredicate.
     */
    public static PropertyBag filterPropertyBag(PropertyBag inputBag, Predicate<PropertyBag.PropertyObject> skipPredicate) {
        PropertyBag propertyBag = new PropertyBag();
        // Drops Internal=true only when the bag also holds Shared=false, always drops
        // Shared=false, and then drops whatever skipPredicate matches. Values of the Shared and
        // Internal keys are cast to Boolean.
        boolean notShared = inputBag.hasPropertyValue("Shared", false);
        for (PropertyBag.PropertyObject entry : inputBag.getProperties()) {
            if ((notShared && "Internal".equals(entry.getKey()) && (Boolean) entry.getValue()) ||
                    ("Shared".equals(entry.getKey()) && !(Boolean) entry.getValue()) ||
                    (skipPredicate != null && skipPredicate.test(entry))) {
                continue;
            }
            propertyBag.setProperty(entry.getKey(), entry.getValue());
        }
        return propertyBag;
    }

    public static String getAppletSuffix(Group group) {
        // Null and internal groups give an empty suffix.
        StringBuilder sb = new StringBuilder();
        if (group == null) {
            return sb.toString();
        }
        if (!group.isInternal()) {
            String sep = "_";
            sb.append(sep).append("external");
            if (group.isPhysical()) {
                sb.append(sep).append("Physical");
            } else {
                sb.append(sep).append("Virtual");
            }

            if (group.childOf("Internet")) {
                sb.append(sep).append("Internet");
            }
        }
        // An external physical child of Internet gives "_external_physical_internet", and an
        // external virtual group gives "_external_virtual".
        return sb.toString().toLowerCase();
    }

    public static Set<Object> getGroupId(Set<Object> values, boolean external, boolean physical, boolean internet, boolean port, boolean src) {
        // Values are returned unchanged unless the group is external or a port group; null or
        // empty sets are also returned as they are.
        if(!port && !external) {
            return values;
        }
        if (NullOrEmpty.isFalse(values)) {
            Set<Object> modValues = new HashSet<>();
            for (Object v : values) {
                // For an external physical internet port group on the source side, "k" becomes
                // "k@@external@@Physical@@Internet@@@@Client"; Internet is added only when
                // physical is also true.
                if (external) {
                    v += "@@" + "external" + "@@";
                    v += (physical ? "Physical" : "Virtual") + "@@";
                    v += (physical && internet ? "Internet" : "") + "@@";
                }
                v += (port ? (src ? "@@Client" : "@@Server") : "");
                modValues.add(v);
            }
            return modValues;
        }
        return values;
    }

    public static Set<Object> getGroupId(Set<Object> values, PropertyBag propertyBag, boolean port, boolean src) {
        // External means the bag has Internal=false, physical means Physical=true, and internet
        // means PARENT_GROUP_ID equals "Internet".
        boolean external = propertyBag.hasPropertyValue("Internal", false);
        boolean physical  = propertyBag.hasPropertyValue("Physical", true);
        boolean internet  = propertyBag.hasPropertyValue("PARENT_GROUP_ID", "Internet");
        return getGroupId(values, external, physical, internet, port, src);
    }

    public static String getStandardClause() {
        // The inclusion clause, ANDed with allowed or action-less flows.
        return PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + "flowaction = allow or flowaction is not set" + ")";
    }

    public static String getPlanningClauseForFilter(FlowConstants.FlowFilters flowFilter) {
        // Wraps the chosen filter's clause in parentheses after the inclusion clause.
        return PlanConstants.PLANNING_INCLUSION_CLAUSE + " and (" + getClauseForFilter(flowFilter) + ")";
    }

    public static String getClauseForFilter(FlowConstants.FlowFilters flowFilter) {
        String clause ="";
        // A null filter throws NullPointerException from the switch, and any constant not listed
        // returns the empty string.
        switch(flowFilter) {
            case ACTION_ALLOW:
                clause = "flowaction = allow or flowaction is not set";
                break;
            case ACTION_DROP :
                clause = "flowaction = deny and typeTag !=  'TAG_SRC_IP_INTERNET'";
                break;
            case STATUS_UNPROTECTED:
                clause = "protectionStatus = 'UN_PROTECTED'";
                break;
            case STATUS_PROTECTED:
                clause = "protectionStatus = 'PROTECTED' and flowaction = allow";
                break;
        }
        return clause;
    }

    public static com.pelvanix.plan2.Query getFlowQueryForScope(GraphRequest request, QueryResultLoader loader, DataModel dataModel, Logger logger, FlowConstants.FlowFilters flowFilter, boolean shouldRestrict, String extraFilter) {
        // The request is validated before the loader and model checks; any failure below is logged
        // and rethrown unchecked.
        Preconditions.checkNotNull(request, "request");
        request.validate();
        Preconditions.checkNotNull(loader, "loader");
        Preconditions.checkNotNull(dataModel, "dataModel");
        Preconditions.checkNotNull(logger, "logger");
        try {
            String scopeId = request.getScopeId();
            ModelKey modelKey = ModelKey.create(scopeId);
            ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());
            com.pelvanix.plan2.Query.TimeClause timeClause = new com.pelvanix.plan2.Query.TimeClause(request.getStart(), request.getEnd(), shouldRestrict);
            String stdClause = PlanConstants.PLANNING_INCLUSION_CLAUSE;
            // A flow filter wins over extraFilter; with neither, only the inclusion clause is
            // used.
            if(flowFilter != null) {
                stdClause = PlanUtils.getPlanningClauseForFilter(flowFilter);
            }else if(NullOrEmpty.isFalse(extraFilter)) {
                stdClause = String.format("(%s) and (%s)",PlanConstants.PLANNING_INCLUSION_CLAUSE, extraFilter);
            }
                // Picks the flow query by the scope key's type: all flows, a stored result
                // context, or flows touching a single entity.
                switch (objectType) {
                    case SECURITY_ALL:

                        return new com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, stdClause, timeClause,
                                dataModel,
                                loader);
                    case QUERY_RESULT_CONTEXT:
                        // Re-parses the result context's stored query to learn the underlying type
                        // and filter.
                        QueryContext queryContext = loader.getQueryContext(new QueryResultLoader.QueryResultCache(), modelKey);
                        logger.info("Query Result Ctx - Query : " + queryContext.getQuery());
                        Preconditions.checkNotNull(queryContext, "query context");
                        QueryParser parser = new QueryParser(queryContext.getQuery(), dataModel, loader, queryContext);
                        QuerySemantics semantics = parser.interpret();
                        ObjectType ot = semantics.objectType.objectType;
                        logger.info("Query Result Ctx > Underlying Type : " + semantics.objectType.objectType);

                       // Same rule as isScopeSelect: a non-flow-scope result context with a
                       // document id whose object id is non-zero.
                       boolean withScopeSelect =  !isAllKey(modelKey) && !request.isFlowScope() &&
                                isQueryResultContext(modelKey) && validateDocId(request.getFetchFlowsDocumentId());

                       // Scope selection wins over the underlying type, restricting flows to the
                       // one stored document.
                       if(withScopeSelect) {
                           return new com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, String.format("((%s) and (__document_id = '%s'))",
                                   stdClause, request.getFetchFlowsDocumentId()),
                                   timeClause,
                                   dataModel,
                                   loader);
                       } else if (dataModel.isVm(ot)) {
                            return new com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, String.format("vm.modelKey in ('%s') and (%s)", modelKey, stdClause), timeClause,
                                    dataModel,
                                    loader);
                        } else if (ot == ObjectType.FLOW_INFO) {
                            // A flow-type result keeps its own filter, ANDed before the standard
                            // clause, and a result without a filter uses the standard clause
                            // alone.
                            return new com.pelvanix.plan2.Query(ot, semantics.filter == null ? String.format("(%s)", stdClause) : String.format("(%s) and (%s)", semantics.filter.toQueryStr(), stdClause), timeClause,
                                    dataModel,
                                    loader);
                        } else {
                            throw new IllegalStateException("Unsupported OT " + ot.name());
                        }
                    default:
                        // Matches flows where either side is the scope entity, e.g. scope S gives
                        // "((srcProp.modelKey = 'S') or (dstProp.modelKey = 'S')) and (clause)".
                        String expression =
                                String.format("((%s.%s = '%s') or (%s.%s = '%s')) and (%s)",
                                        FlowConstants.getProperty(Pair.of(objectType, true)), "modelKey",
                                        scopeId, FlowConstants.getProperty(Pair.of(objectType, false)),
                                        "modelKey", scopeId, stdClause);
                        return new com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, expression, timeClause,
                                dataModel,
                                loader);
                }
        } catch (Exception e) {
            logger.error("Error in composition of flow query for scope ", e);
            throw Throwables.propagate(e);
        }

    }
    public static com.pelvanix.plan2.Query getFlowQueryForDocumentId(GraphRequest request,
                                                  DataModel dataModel, QueryResultLoader queryResultLoader, String extraFilter) {
        // Always restricts to the fetch document id, with the time clause's restrict flag set to
        // true and extraFilter ANDed after it.
        Preconditions.checkNotNull(request, "request");
        request.validate();
        // Checks the class's own static logger, since this overload takes no logger parameter.
        Preconditions.checkNotNull(logger, "logger");
        try {
            String flowDocumentId = request.getFetchFlowsDocumentId();
            com.pelvanix.plan2.Query.TimeClause timeClause = new com.pelvanix.plan2.Query.TimeClause(request.getStart(), request.getEnd(), true);
            String stdClause = String.format("(__document_id = '%s')", flowDocumentId);
            if(NullOrEmpty.isFalse(extraFilter)) {
                stdClause = String.format("%s and (%s)", stdClause, extraFilter);
            }
            return new com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, stdClause, timeClause,
                    dataModel,
                    queryResultLoader);
        } catch (Exception e) {
            logger.error("Error in composition of flow query for scope ", e);
            throw Throwables.propagate(e);
        }

    }

    public static boolean validateDocId(String fetchFlowsDocumentId) {
        // A document id counts as valid only when its parsed object id is non-zero.
        if (new ModelKey(fetchFlowsDocumentId).getObjectId() == 0) {
            return false;
        }
        return true;
    }

    public static String extractKey(String id) {
        // Takes the text before the first "@@" and keeps it only when it has the key shape, e.g.
        // "1:2:3@@Client" gives "1:2:3" and "1:2@@x" gives "noModelKey".
        String out = id;
        int index = id.indexOf("@@");
        if(index != -1) {
            out = id.substring(0, index);
        }
        return isModelKey(out) ? out : "noModelKey";
    }

    public static boolean isModelKey(String out) {
        // Accepts only digits and colons, with exactly two colons, so "12:34:56" passes and
        // "12:34" or "12-34:5:6" fail.
        int count = 0;
        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);
            if(c == ':') {
                count ++;
            } else if (!(c >= '0' && c <= '9')) {
                return false;
            }
        }
        if(count != 2) {
            return false;
        }
        return true;
    }

    public static ObjectType getDefaultGroupTypeForScopeType(ObjectType scopeObjectType, int customerId, SearchUtils searchUtils) {
        // Maps a scope type to its default grouping: applications to tiers, cloud networks and
        // security-group types to SECURITY_GROUP, and Kubernetes types to KUBERNETES_SERVICE.
        // Everything else falls back to L2_NETWORK.
        switch (scopeObjectType) {

            case ARKIN_APPLICATION:
                return ObjectType.ARKIN_TIER;
            case GENERIC_TAG:
                return ObjectType.GENERIC_TAG;
            case AWS_VPC:
            case AZURE_VIRTUAL_NETWORK:
                return ObjectType.SECURITY_GROUP;
            case KUBERNETES_SERVICE:
            case KUBERNETES_CLUSTER:
            case KUBERNETES_NODE:
            case KUBERNETES_NAMESPACE:
                return ObjectType.KUBERNETES_SERVICE;
            case SECURITY_GROUP:
            case UNIVERSAL_SECURITY_GROUP:
            case AWS_SECURITY_GROUP:
            case GENERIC_SECURITY_GROUP:
            case VMW_SECURITY_GROUP:
            case AZURE_APPLICATION_SECURITY_GROUP:
                return ObjectType.SECURITY_GROUP;
            default:
              return ObjectType.L2_NETWORK;
        }
    }

    public static String nameWithoutIDSeparator(String id) {
        // "@@" has no regex meaning, so each occurrence is replaced literally, e.g. "a@@Client"
        // becomes "a_Client".
        return id.replaceAll("@@", "_");
    }

    public static GraphIdentifier<ModelKey> getGraphIdentifier(int cid, List<String> objectsOfInterest,
                                                               MultivaluedMap<String, String> queryParams) {
        GraphIdentifier<ModelKey> graphIdentifier = new GraphIdentifier<ModelKey>();
        graphIdentifier.setGraphType(GraphIdentifier.GraphType.SEGMENTATION_TOPOLOGY);
        graphIdentifier.setGraphLevel(GraphIdentifier.GraphLevel.DEFAULT);
        List<ModelKey> modelKeys = new ArrayList<>();
        // With fewer than three objects, a workload-scope key with object id 0 is put first. Two
        // inputs [entity, groupBy] then become three, and getRequestFromGraphId reads them as
        // document, scope, group; that placeholder document fails validateDocId.
        if (objectsOfInterest.size() < 3) {
            modelKeys.add(new ModelKey(cid, ObjectType.WORKLOAD_SCOPE_VALUE, 0L));
        }
        for (String object : objectsOfInterest) {
            modelKeys.add(new ModelKey(object));
        }
        graphIdentifier.setObjectsOfInterest(modelKeys);
        graphIdentifier.setParamPropertyBag(queryParams);
        graphIdentifier.setCustomerId(cid);
        graphIdentifier.setAppletPayloadProcessor(true);
        return graphIdentifier;

    }

    public static List<String> getObjectsOfInterest(List<EntityKeyName> entities, int cid, List<String> groupTypes) {
        // Entity keys come first and one group-by key last, using the first requested group type
        // or an L2 network key with object id 0.
        List<String> objectsOfInterest = Lists.newArrayList();
        String chosenGroupBy = String.valueOf(new ModelKey(cid, ObjectType.L2_NETWORK.getNumber(), 0L));
        if (groupTypes.size() > 0) {
            chosenGroupBy = groupTypes.get(0);
        }
        entities.forEach((EntityKeyName entity) -> {
            objectsOfInterest.add(entity.getModelKey());
        });
        objectsOfInterest.add(chosenGroupBy);
        return objectsOfInterest;
    }


    public static GraphRequest microSegGraphRequest(GraphIdentifier<ModelKey> graphIdentifier, boolean groupBasedOnScope, long time,
                                                    SearchUtils searchUtils) {
        // The group type is replaced when groupBasedOnScope is set or the request has none. A
        // workload scope with tag keys defaults as a GENERIC_TAG scope; otherwise the scope's own
        // type decides, and a numeric type unknown to the enum fails requireNonNull.
        GraphRequest request = PlanUtils.getRequestFromGraphId(graphIdentifier, time);
        int customerId = ModelKey.create(request.getScopeId()).getCustomerId();
        int scopeObjectType = ModelKey.create(request.getScopeId()).getObjectType();
        if (groupBasedOnScope || request.getGroupType() == null) {
            ObjectType groupType;
            if (scopeObjectType == ObjectType.WORKLOAD_SCOPE_VALUE && NullOrEmpty.isFalse(request.getTagKeys())) {
                groupType = PlanUtils.getDefaultGroupTypeForScopeType(ObjectType.GENERIC_TAG, customerId, searchUtils);
            } else {
                groupType = PlanUtils.getDefaultGroupTypeForScopeType(Objects.requireNonNull(ObjectType.valueOf(scopeObjectType)), customerId, searchUtils);
            }
            request.setGroupType(groupType);
        }
        request.setGraphType(graphIdentifier.getGraphType());
        return request;
    }

    public static GraphRequest microSegGraphRequest(GraphIdentifier<ModelKey> graphIdentifier, long time,
                                                    SearchUtils searchUtils) {
        // Keeps the request's own group type whenever it has one.
        return microSegGraphRequest(graphIdentifier, false, time,
                searchUtils);
    }

    public static com.google.common.base.Predicate<Set<Object>> getOthersPredicateForGroupType(ObjectType groupType) {
        // For tag grouping, a flow counts as Others when its group-id set is empty or holds the
        // external virtual id built from an empty tag value; for other types only an empty set
        // counts.
        com.google.common.base.Predicate<Set<Object>> othersPredicate;
        if (groupType == ObjectType.GENERIC_TAG) {
            othersPredicate = groupIDs -> {
                // id of the external virtual group built from an empty value
                Set<Object> values = Sets.newHashSet("");
                String emptyDCVirtualName = getGroupId(values, true, false, false, false, false).iterator().next().toString();
                return NullOrEmpty.isTrue(groupIDs) || groupIDs.contains(emptyDCVirtualName);
            };
        } else {
            othersPredicate = groupIDs -> NullOrEmpty.isTrue(groupIDs);
        }
        return othersPredicate;
    }

    public static void getGroupCriteria(StdGroupComputation groupComputation, GraphRequest request,
                                        TimeTracker tracker,
                                        List<GroupCriteria> groupCriteria,
                                        Map<StdGroupComputation.OthersCriteria, GroupCriteria> otherCriteriaMap,
                                        Set<String> childGroups) throws Exception {
        // Child groups are collected first, then criteria for the segmentation-topology definition
        // and for the metrics definition are appended, in that order, to the same list and map
        // with one shared handler.
        String metricCriteria = "METRICS_APPLETS_GROUPS";
        MissingPropertyHandler handler = groupComputation.getHandler(tracker);
        childGroups.addAll(groupComputation.getChildGroups());
        groupComputation.getCriteriaForDefinition(request, GraphIdentifier.GraphType.SEGMENTATION_TOPOLOGY.name(),
                Collections.emptyList(), handler, groupCriteria, otherCriteriaMap);
        groupComputation.getCriteriaForDefinition(request, metricCriteria, Collections.emptyList(), handler,
                groupCriteria, otherCriteriaMap);
    }

    public static List<MetricInfo> metricsCompute(Logger logger, Collection<Relation> relations, Long2DoubleMap allMetrics, Set<String> metricGIds) {
        // Only self-relations (from equals to) whose id was requested supply member ids, and a
        // later relation for the same id replaces an earlier one.
        List<MetricInfo> metricInfo = new ArrayList<>();
        Map<String, LongArrayList> groupKeys = new HashMap<>();
        for(Relation relation: relations) {
            if(relation.toId.equals(relation.fromId)) {
                if (metricGIds.contains(relation.fromId)) {
                    logger.info("Relation = {} member_oids = {}",
                            relation.id, relation.memberObjectIds.size());
                    groupKeys.put(relation.toId, relation.memberObjectIds);
                }
            }
        }
        ObjectIterator<Long2DoubleMap.Entry> it1 = allMetrics.long2DoubleEntrySet().iterator();
        // The total sums every metric, -1 values included, and the "BASE" id reports this total.
        double total  = 0;
        while (it1.hasNext()) {
            total += it1.next().getDoubleValue();
        }
        for(String gid: metricGIds) {
                    MetricInfo.Builder builder = MetricInfo.newBuilder();
                    builder.setId(gid);
                    builder.setMetric(count(gid, total, groupKeys, allMetrics));
                    metricInfo.add(builder.build());
        }
        return metricInfo;
    }

    private static double count(String id, double total, Map<String, LongArrayList> groupKeys, Long2DoubleMap allMetrics) {
      // Sums the metric of each member id and skips values equal to -1; keys missing from the map
      // yield its default return value. Ids without a self-relation get 0. For example, members
      // [1, 2, 3] with 5.0, -1 and 2.5 give 7.5.
      double n = 0;
      if("BASE".equals(id)) {
          return total;
      }
      if(groupKeys.containsKey(id)) {
          LongArrayList keys = groupKeys.get(id);
          if(NullOrEmpty.isFalse(keys)) {
              for (LongListIterator iterator = keys.iterator(); iterator.hasNext(); ) {
                  long objectId = iterator.next();
                  double value = allMetrics.get(objectId);
                  if(value != -1D){
                      n += value;
                  }
              }
          }
          return n;
      } else {
          return 0;
      }

    }

    public static OutInfo validateLimits(Graph graph, GroupProcessor.Settings settings) {
        // Starts as OK and switches to ERROR only when the node or edge count is strictly above
        // its limit, so exactly nodeLimit groups still passes.
        OutInfo.Builder outInfoBuilder = OutInfo.newBuilder();
        outInfoBuilder.setStatus(Status.OK);

        int nodeCount = graph.getGroups().size();
        int edgeCount = graph.getRelations().size();

        if(nodeCount > settings.nodeLimit || edgeCount > settings.edgeLimit) {
            String msg = String.format("Too many segments [>=%s] (max allowed: %s) or relations [>=%s] (max allowed: %s)",
                    nodeCount, settings.nodeLimit, edgeCount, settings.edgeLimit);
            logger.error(msg);
            outInfoBuilder.setStatus(Status.ERROR)
                    .setMessage("Too many micro-segments to analyse. Please select a different entity or micro-segmentation criteria").build();

        }
        return outInfoBuilder.build();
    }

    public static String getScopeQuerySingleoOT(ObjectType ot, List<String> mks) {
        // A null type gives an empty query; otherwise each key is single-quoted and joined, e.g.
        // VM with ["a", "b"] gives "VM where modelKey in ('a','b')".
        if(ot == null) {
            return "";
        }
        String commaSeparatedMks = String.join(",",  mks.stream().map(key-> "'" + key + "'").collect(Collectors.toList()));
        String query = "";
        switch (ot) {
            case ARKIN_APPLICATION :
                query =  String.format("Application where modelKey in (%s)", commaSeparatedMks);
                break;
            // Tag scopes select VMs by tagKey, not tags by modelKey.
            case GENERIC_TAG:
            case TAG:
                query =   String.format("VM where tagKey in (%s)", commaSeparatedMks);
                break;
            case AWS_VPC :
                query =   String.format("AWS VPC where modelKey in (%s)", commaSeparatedMks);
                break;
            case AZURE_VIRTUAL_NETWORK :
                query =   String.format("AZURE_VIRTUAL_NETWORK where modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_SERVICE:
                query =   String.format("Kubernetes Service where modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_CLUSTER:
                query =   String.format("Kubernetes Cluster where modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_NODE:
                query =   String.format("Kubernetes Node where modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_NAMESPACE:
                query =   String.format("Kubernetes Namespace where modelKey in (%s)", commaSeparatedMks);
                break;
            case SECURITY_GROUP:
            case AWS_SECURITY_GROUP:
            case GENERIC_SECURITY_GROUP:
            case AZURE_APPLICATION_SECURITY_GROUP:
            case NSGROUP:
            case POLICY_GROUPS:
                query =   String.format("Security Group where modelKey in (%s)", commaSeparatedMks);
                break;
            case CLUSTER:
                query =   String.format("Cluster where modelKey in (%s)", commaSeparatedMks);
                break;
            case VC_DATACENTER:
                query =   String.format("Datacenter where modelKey in (%s)", commaSeparatedMks);
                break;
            case GROUP:
                query =   String.format("Folder where modelKey in (%s)", commaSeparatedMks);
                break;
            case RESOURCE_POOL:
                query =   String.format("Resource Pool where modelKey in (%s)", commaSeparatedMks);
                break;
            case SECURITY_TAG:
                query =   String.format("Security Tag where modelKey in (%s)", commaSeparatedMks);
                break;
            case ARKIN_TIER :
                query =   String.format("Tier where modelKey in (%s)", commaSeparatedMks);
                break;
            case MANAGER:
            case AWS_MANAGER:
            case VC_MANAGER:
            case AZURE_SUBSCRIPTION:
                query =   String.format("Manager where modelKey in (%s)", commaSeparatedMks);
                break;
            case GENERIC_VM:
            case VM:
            case AWS_INSTANCE:
                query =   String.format("VM where modelKey in (%s)", commaSeparatedMks);
                break;
            case L2_NETWORK:
            case VLAN_L2_NETWORK:
            case VXLAN_L2_NETWORK:
            case POLICYMANAGER_SEGMENT:
            case NATIVE_L2_NETWORK:
            case BRIDGED_L2_NETWORK:
            case NSXT_L2_NETWORK:
                query =   String.format("L2 Network where modelKey in (%s)", commaSeparatedMks);
                break;
            // Any type not listed throws IllegalStateException.
            default:
                throw new IllegalStateException("Unexpected value: " + ot);
        }
        return query;
    }

    public static String getSrcDstExpression(ObjectType ot1, List<String> mks1, ObjectType ot2, List<String> mks2) {
        // Matches flows between the two entity sets in either direction: ot1 on the source and ot2
        // on the destination, or the reverse. Either type being null gives the empty string.
        if(ot1 == null || ot2 == null) {
            return "";
        }
        String commaSeparatedMks1 = String.join(",", mks1.stream().map(key-> "'" + key + "'").collect(Collectors.toList()));
        String commaSeparatedMks2 = String.join(",", mks2.stream().map(key-> "'" + key + "'").collect(Collectors.toList()));

        String exp1 = String.format("%s in (%s) and %s in (%s)", getFullyQualifiedPropertyName(ot1, true),
                commaSeparatedMks1, getFullyQualifiedPropertyName(ot2, false), commaSeparatedMks2);
        String exp2 = String.format("%s in (%s) and %s in (%s)", getFullyQualifiedPropertyName(ot1, false),
                commaSeparatedMks1, getFullyQualifiedPropertyName(ot2, true), commaSeparatedMks2);
        String fragment  = String.format("(%s) or (%s)", exp1, exp2);
        return fragment;
    }

    public static String getCommonExpression(ObjectType ot, List<String> mks) {
        // Side-neutral counterpart of getScopeQuerySingleoOT, using one property per type, e.g. VM
        // with ["a"] gives "vm.modelKey in ('a')"; its type list is not identical to that
        // method's.
        if(ot == null) {
            return "";
        }
        String commaSeparatedMks = String.join(",", mks.stream().map(key-> "'" + key + "'").collect(Collectors.toList()));
        String query = "";
        switch (ot) {
            case ARKIN_APPLICATION :
                query =  String.format("application.modelKey in (%s)", commaSeparatedMks);
                break;
            case GENERIC_TAG:
            case TAG:
                query =   String.format("vm.tagKey in (%s)", commaSeparatedMks);
                break;
            case AWS_VPC :
                query =   String.format("vpc.modelKey in (%s)", commaSeparatedMks);
                break;
            case AZURE_VIRTUAL_NETWORK :
                query =   String.format("cloudNetwork.modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_SERVICE:
                query =   String.format("k8sService.modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_CLUSTER:
                query =   String.format("k8sCluster.modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_NODE:
                query =   String.format("k8sNode.modelKey in (%s)", commaSeparatedMks);
                break;
            case KUBERNETES_NAMESPACE:
                query =   String.format("k8sNamespace.modelKey in (%s)", commaSeparatedMks);
                break;
            case SECURITY_GROUP:
            case AWS_SECURITY_GROUP:
            case GENERIC_SECURITY_GROUP:
            case AZURE_APPLICATION_SECURITY_GROUP:
            case NSGROUP:
            case POLICY_GROUPS:
                query =   String.format("sg.modelKey in (%s)", commaSeparatedMks);
                break;
            case CLUSTER:
                query =   String.format("cluster.modelKey in (%s)", commaSeparatedMks);
                break;
            case VC_DATACENTER:
            case DATACENTER:
            case GLOBAL_DATACENTER:
                query =   String.format("dc.modelKey in (%s)", commaSeparatedMks);
                break;
            case GROUP:
                query =   String.format("group.modelKey in (%s)", commaSeparatedMks);
                break;
            case RESOURCE_POOL:
                query =   String.format("rp.modelKey in (%s)", commaSeparatedMks);
                break;
            case SECURITY_TAG:
                query =   String.format("st.modelKey in (%s)", commaSeparatedMks);
                break;
            case ARKIN_TIER :
                query =   String.format("tier.modelKey in (%s)", commaSeparatedMks);
                break;
            case MANAGER:
            case AWS_MANAGER:
            case VC_MANAGER:
            case AZURE_SUBSCRIPTION:
                query =   String.format("manager.modelKey in (%s)", commaSeparatedMks);
                break;
            case GENERIC_VM:
            case VM:
            case AWS_INSTANCE:
            case AZURE_VIRTUAL_MACHINE:
                query =   String.format("vm.modelKey in (%s)", commaSeparatedMks);
                break;
            case L2_NETWORK:
            case VLAN_L2_NETWORK:
            case VXLAN_L2_NETWORK:
            case POLICYMANAGER_SEGMENT:
            case NATIVE_L2_NETWORK:
            case BRIDGED_L2_NETWORK:
            case NSXT_L2_NETWORK:
                query =   String.format("l2Network.modelKey in (%s)", commaSeparatedMks);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + ot);
        }
        return query;
    }

    public static String buildPlanQuery(String portFilter, String metaExpression, String srcDstExpression, com.pelvanix.plan2.Query.TimeClause timeClause, DataModel dataModel, QueryResultLoader loader) {
        // The inclusion clause always comes first; a source/destination expression takes
        // precedence over the entity expression, and the port filter is ANDed last.
        String expression = PlanConstants.PLANNING_INCLUSION_CLAUSE;
        if(NullOrEmpty.isFalse(srcDstExpression)) {
            expression =  expression + " and (" + srcDstExpression + ")";
        }else if(NullOrEmpty.isFalse(metaExpression)) {
            expression =  expression + " and (" + metaExpression + ")";
        }
        if(NullOrEmpty.isFalse(portFilter)) {
            expression =  expression + " and (" + portFilter + ")";
        }
        return new  com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, expression, timeClause,
                dataModel, loader).toString();
    }

    public static String buildGenericFlowQuery(String portFilter, String metaExpression, String srcDstExpression, com.pelvanix.plan2.Query.TimeClause timeClause, DataModel dataModel, QueryResultLoader loader) {
        // Same precedence as buildPlanQuery but without the inclusion clause; when nothing
        // applies, a null expression is handed to the query.
        String expression =  "";
        if(NullOrEmpty.isFalse(srcDstExpression)) {
            expression =  "(" + srcDstExpression + ") " + (NullOrEmpty.isFalse(portFilter) ? " and (" + portFilter + ")" : "");
        }else if(NullOrEmpty.isFalse(metaExpression)) {
            expression =  "(" + metaExpression + ") " + (NullOrEmpty.isFalse(portFilter) ? " and (" + portFilter + ")" : "");
        }else if(NullOrEmpty.isFalse(portFilter)) {
            expression =  portFilter;
        }
        return new  com.pelvanix.plan2.Query(ObjectType.FLOW_INFO, NullOrEmpty.isFalse(expression) ? expression : null, timeClause,
                dataModel, loader).toString();
    }


    public static String getFlowQuery(ObjectType entity, List<String> entityMks, ObjectType otherEntity,
                                      List<String> otherEntityMks, Map<String, List<String>> filtersInclude, Map<String, List<String>> filtersExclude,
                                      String expression, boolean isPlanQuery, com.pelvanix.plan2.Query.TimeClause timeClause, DataModel dataModel, QueryResultLoader loader) {
        // Both entity expressions are built, but a non-empty source/destination one hides the
        // other; with otherEntity null it is empty and the single-entity expression is used.
        String portFilter = getPortFilterExpression(filtersInclude, filtersExclude, expression);
        String metaExpression = getCommonExpression(entity, entityMks);
        String srcDstExpression = getSrcDstExpression(entity, entityMks, otherEntity, otherEntityMks);
        if(isPlanQuery) {
            return buildPlanQuery(portFilter, metaExpression, srcDstExpression, timeClause, dataModel, loader);
        } else {
            return buildGenericFlowQuery(portFilter, metaExpression, srcDstExpression, timeClause, dataModel, loader);
        }
    }

    public static String getPortFilterExpression(Map<String, List<String>> filtersInclude, Map<String, List<String>> filtersExclude, String expression) {
        // The first condition is unparenthesised and later ones are ANDed in parentheses, in the
        // maps' iteration order. For example, include {port: [80, 443]}, exclude {proto: [udp]}
        // and expression "x" give "port in ('80','443') and (proto not in ('udp')) and (x)".
        String clause = "";
        for(Map.Entry<String, List<String>> entry : filtersInclude.entrySet()) {
            String commaSeparatedVals = String.join(",", entry.getValue().stream().map(key-> "'" + key + "'").collect(Collectors.toList()));
            if(NullOrEmpty.isTrue(clause)) {
                clause = entry.getKey()  + " " +"in" + " (" + commaSeparatedVals + ")";
            } else {
                clause = clause + " " + "and" + " (" + entry.getKey()  + " " +"in" + " (" + commaSeparatedVals + "))";
            }
        }

        for(Map.Entry<String, List<String>> entry : filtersExclude.entrySet()) {
            String commaSeparatedVals = String.join(",", entry.getValue().stream().map(key-> "'" + key + "'").collect(Collectors.toList()));
            if(NullOrEmpty.isTrue(clause)) {
                clause = entry.getKey()  + " " +"not in" + " (" + commaSeparatedVals + ")";
            } else {
                clause = clause + " " + "and" + " (" + entry.getKey()  + " " +"not in" + " (" + commaSeparatedVals + "))";
            }
        }
        if(NullOrEmpty.isFalse(expression)) {
            clause = NullOrEmpty.isFalse(clause) ? (clause + " " + "and" + " (" + expression + ")") : expression ;
        }
        return clause;
    }

    public static boolean isScopeSelect(GraphRequest request) {
        // Same rule as withScopeSelect in getFlowQueryForScope, read from the request alone.
        ModelKey scopeId = ModelKey.create(request.getScopeId());
        return !isAllKey(scopeId) && !request.isFlowScope() &&
                isQueryResultContext(scopeId) && validateDocId(request.getFetchFlowsDocumentId());
    }

    public static String modify(GraphRequest request, String exp) {
        // ANDs a restriction to the request's flow document onto exp.
        String  flowContext = String.format("__document_id = '%s'", request.getFetchFlowsDocumentId());
        return ExpressionUtils.and(Lists.newArrayList(exp, flowContext));
    }

    public static int getFlowLimitForOperation
            (int customerId, ESClient esClient, IPolicyManager policyManager, Logger logger) {
        logger.info("Computing limit with load balancing off");
        // The policy value is read with a fallback of 0L and narrowed with intValue(); the smaller
        // of it and the ES fetch cap wins, e.g. 50000 and 10000 give 10000.
        int policyLimitPlanning = policyManager.getSystemValue(customerId,
                IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.FLOW_TUPLE_LIMIT.value,
                0L).intValue();
        int esFetchLimit =  esClient.getMaxHitsFetchMk();
        return Math.min(policyLimitPlanning, esFetchLimit);
    }

    public static ObjectType getObjectTypeFromModelKeyStr(String modelKey) {
        // A null string fails here before parsing, and the key's numeric type is then mapped to
        // the enum.
        Preconditions.checkNotNull(modelKey);
        ModelKey mk = ModelKey.create(modelKey);
        return ObjectType.valueOf(mk.getObjectType());
    }

    public static Integer getCidFromMk(String key) {
        // Checked with isModelKey first, so malformed keys raise IllegalArgumentException instead
        // of reaching the parser.
        if (!PlanUtils.isModelKey(key)) {
            throw new IllegalArgumentException("Invalid Key");
        }

        return ModelKey.create(key).getCustomerId();
    }

    public static List<Integer> getAllCidFromModelKeys(List<String> modelKeys) throws IllegalArgumentException{
        // Repeated customer ids collapse in the set, so the returned list order is not tied to the
        // input order.
        Set<Integer> cids =  new HashSet<>();
        modelKeys.forEach((String x) -> {
            cids.add(PlanUtils.getCidFromMk(x));
        });
        return new ArrayList<>(cids);
    }
}
