/*
 * Finds the switch devices of a fixed set of object types that serve a virtual-machine group's
 * VMs, or a given set of VMs, by chaining two searches: VNICs to their VM and switch ports, then
 * those switch ports to the device each belongs to. The group path first loads the group and its
 * subgroups from the config store, so each device can be reported with the tiers whose VMs reach
 * it. The VM path instead returns each VM's model key mapped to the names of the devices it
 * reaches. Both paths share the two result parsers and the device-type filter.
 */
package com.pelvanix.programs.appsuggestion;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ArkinGroup;
import com.pelvanix.model.denormalized.ArkinGroupDef;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan.service.helper.ExportQueryHelper;
import com.pelvanix.plan2.Query;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryResultLoader;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppNetworkDataService {

    private static final Logger logger = LoggerFactory.getLogger(AppNetworkDataService.class.getSimpleName());

    /**
     * Suffix for the field paths below, which name the attributes fetched from, or filtered on in,
     * VNIC and switch-port searches.
     */
    private static final String MK = "modelKey";
    private static final String PATH_SWITCH_PORT_MK = "pathSwitchPorts." + MK;
    private static final String VM_MK = "virtualMachine." + MK;
    private static final String DEVICE_MK = "device." + MK;
    private static final String DEVICE_NAME = "device.name";
    private static final String VM_APP_MK = "virtualMachine.application." + MK;
    /**
     * Fields requested for each VNIC; processPortVMMapResult asks for them again in the reverse
     * order and reads its values by that second order.
     */
    private static final List<String> PORT_VM_OF_VNIC = Lists.newArrayList(PATH_SWITCH_PORT_MK, VM_MK);
    /**
     * Fields requested for each switch port; processPortDeviceMapResult reads the model key at
     * index 0 and the name at index 1.
     */
    private static final List<String> DEVICE_LIST = Lists.newArrayList(DEVICE_MK, DEVICE_NAME);
    /**
     * Object type numbers compared with the object type of a device model key; a port whose device
     * has any other type is left out of every result.
     */
    private static final Set<Integer> POSSIBLE_TOR_DEVICES = Sets.newHashSet(ObjectType.CISCO_N2K_DEVICE.getNumber(),
            ObjectType.CISCO_N5K_DEVICE.getNumber(),
            ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber(),
            ObjectType.CISCO_L3SWITCH_DEVICE.getNumber(),
            ObjectType.ACI_SWITCH.getNumber());

    final SearchUtils searchUtils;
    final ResourceManager resourceManager;
    /**
     * Built once from the resource manager's stores and used by the group-based queries; the
     * VM-based queries use the loader held by searchUtils instead.
     */
    private final QueryResultLoader queryResultLoader;
    final ConfigStore configStore;

    public AppNetworkDataService(SearchUtils searchUtils, ResourceManager resourceManager) {
        this.searchUtils = searchUtils;
        this.resourceManager = resourceManager;
        configStore = resourceManager.getConfigStore();
        queryResultLoader = new QueryResultLoader(
                resourceManager.getEsClient(),
                resourceManager.getMetricStore(),
                resourceManager.getConfigStore(),
                resourceManager.getDataModel(),
                resourceManager.getSchema());
    }

    /**
     * Returns one entry per qualifying device reached by the group's VNICs, each naming this group
     * as its application and listing the subgroups whose VMs sit behind that device. Tier data
     * comes from the config store, and port and device data come from searches at the given time
     * clause.
     */
    public List<TorsResponseData> getNetworkTorData(int customerId, String arkinGrpMk, Query.TimeClause timeClause) {

        List<TorsResponseData> torsList = new ArrayList<>();

        try {

            ArkinGroup appGrp = getArkinGroup(arkinGrpMk);
            String appName = appGrp.getName();
            List<ArkinGroup> tierGroups = getSubGroups(appGrp);
            Map<String, String> tierMkNameMap = getTierMkNameMap(tierGroups);
            Multimap<String, String> vmTierMap = getVMTierMap(tierGroups);
            Multimap<String, String> portVMMap = getPortVMMap(customerId, arkinGrpMk, timeClause);
            Set<String> portMks = portVMMap.keySet();
            // With no VNIC ports there is nothing to look up, so the device search is skipped and
            // an empty list is returned.
            if (!portMks.isEmpty()) {
                Map<String, Reference> portDeviceRefMap = getPortDeviceMap(customerId, portMks, timeClause);

                logger.info("Getting tors for {}, app name {}, tier mk name map size {}, vm tier map size {}, port vm map size {}, port device map size {}",
                        arkinGrpMk, appName, tierMkNameMap.size(), vmTierMap.size(), portVMMap.size(), portDeviceRefMap.size());

                // Results are added only as the last step, so if any earlier step throws, the
                // returned list stays empty rather than partly filled.
                torsList.addAll(getTorsResponse(arkinGrpMk, appName, tierMkNameMap, vmTierMap, portVMMap, portDeviceRefMap));
            }

        } catch (Exception e) {
            // Every failure is logged and swallowed, so the caller gets an empty list and cannot
            // tell an error from a group with no qualifying devices.
            logger.error("Error while getting response for arkinGrpMk {}", arkinGrpMk, e);
        }

        return torsList;
    }

    /**
     * Maps each VM model key to the names of qualifying devices behind its VNIC ports; a failure
     * is logged and yields the empty or partly filled map.
     */
    public HashMultimap<ModelKey, String> getNetworkTorDataForVms(int customerId, Set<String> vmKeys, Query.TimeClause timeClause) {

        HashMultimap<ModelKey, String> vmToDeviceNameMap = HashMultimap.create();

        try {

            // An empty vmKeys makes the next() call inside this helper throw
            // NoSuchElementException, which the catch below turns into an empty result.
            Multimap<String, String> portVMMap = getPortVMMapUsingQuerySemantics(customerId, vmKeys, timeClause);
            Set<String> portMks = portVMMap.keySet();
            logger.info("portVMMap size : {}", portVMMap.size());
            if (!portMks.isEmpty()) {
                Map<String, Reference> portDeviceRefMap = getPortDeviceMapUsingQuerySemantics(customerId, portMks, timeClause);

                // Only ports whose device passed the type and name checks appear here, so VMs
                // reaching only other devices get no entry.
                for (String portMk : portDeviceRefMap.keySet()) {
                    Reference deviceRef = portDeviceRefMap.get(portMk);
                    Collection<String> vmMks = portVMMap.get(portMk);
                    for (String vmMk : vmMks) {
                        // Set semantics collapse repeats: a VM with two ports on the same device
                        // name gets that name once.
                        vmToDeviceNameMap.put(ModelKey.create(vmMk), deviceRef.getName());
                    }
                }
            }
            logger.info("vmToDeviceNameMap size : {}", vmToDeviceNameMap.size());

        } catch (Exception e) {
            logger.error("Error while getting response for vms of size {}", vmKeys.size(), e);
        }

        return vmToDeviceNameMap;
    }

    /**
     * Groups tiers by device. Example: ports p1→vmA and p2→vmB both lead to device D, with vmA in
     * tier T1 and vmB in T1 and T2, giving one entry for D with tiers T1 and T2 and the single
     * application pair.
     */
    private List<TorsResponseData> getTorsResponse(String arkinGrpMk,
                                                   String appName,
                                                   Map<String, String> tierMkNameMap,
                                                   Multimap<String, String> vmTierMap,
                                                   Multimap<String, String> portVMMap,
                                                   Map<String, Reference> portDeviceRefMap) {

        HashMultimap<Reference, String> deviceRefTierMksMap = HashMultimap.create();
        for (String portMk : portDeviceRefMap.keySet()) {
            Reference deviceRef = portDeviceRefMap.get(portMk);
            Collection<String> vmMks = portVMMap.get(portMk);
            Set<String> tierMks = new HashSet<>();
            vmMks.forEach(vmMk -> tierMks.addAll(vmTierMap.get(vmMk)));
            // A port whose VMs belong to no tier adds an empty set, which puts nothing, so a
            // device reached only through such ports is not reported.
            deviceRefTierMksMap.putAll(deviceRef, tierMks);
        }

        List<TorsResponseData> torsList = new ArrayList<>();
        // Entries come out in hash order, not in port or device order.
        for (Reference deviceRef : deviceRefTierMksMap.keySet()) {
            TorsResponseData torsResponseData = new TorsResponseData();
            torsResponseData.modelKey = deviceRef.getModelKey().getKey();
            torsResponseData.name = deviceRef.getName();
            torsResponseData.applications.add(new NameMkPair(appName, arkinGrpMk));
            Set<String> tierMks = deviceRefTierMksMap.get(deviceRef);
            // Every tier key here came from the same tierGroups that filled tierMkNameMap, so the
            // name lookup finds a match.
            tierMks.forEach(tierMk -> torsResponseData.tiers.add(new NameMkPair(tierMkNameMap.get(tierMk), tierMk)));
            torsList.add(torsResponseData);
        }

        return torsList;
    }


    //get map of vnic port to vm
    private Multimap<String, String> getPortVMMap(int customerId,
                                                  String arkinGrpMk,
                                                  Query.TimeClause timeClause) {
        // Searches VNICs whose VM belongs to the group and asks for their switch ports and VM
        // keys.
        Query query = new Query(
                PORT_VM_OF_VNIC,
                null,
                ObjectType.VNIC,
                getVnicAppExp(arkinGrpMk),
                timeClause,
                resourceManager.getDataModel(),
                queryResultLoader);

        try {
            ListenableFuture<SearchUtils.QueryResult> result = searchUtils.runSearch(customerId, query.toString());
            DocIds elements = SearchUtils.queryResultToDocIds(result).get();
            return processPortVMMapResult(elements);

        } catch (Exception e) {
            logger.error("Error while processing ports for vnics for arkinGrpMk {}", arkinGrpMk, e);
            // Rethrows unchecked exceptions as they are and wraps checked ones, so
            // getNetworkTorData's catch sees the failure.
            Throwables.propagate(e);
        }

        return HashMultimap.create();
    }

    //get map of vnic port to vm
    private Multimap<String, String> getPortVMMapUsingQuerySemantics(int customerId,
                                                                     Set<String> vmKeys,
                                                                     Query.TimeClause timeClause) {

        // Query text is built from only the first VM key; the expression covering every key goes
        // separately to runQueryForLargeFilter below.
        final Expression.BooleanExpression expr1 = ExportQueryHelper.getVnicVMsExp(new HashSet<>(Arrays.asList(vmKeys.iterator().next())), resourceManager);
        Query query = new Query(
                PORT_VM_OF_VNIC,
                null,
                ObjectType.VNIC,
                expr1.toQueryStr(),
                timeClause,
                resourceManager.getDataModel(),
                searchUtils.getQueryResultLoader());

        final Expression.BooleanExpression allKeyExpr = ExportQueryHelper.getVnicVMsExp(vmKeys, resourceManager);
        try {
            ListenableFuture<SearchUtils.QueryResult> result = ExportQueryHelper.runQueryForLargeFilter(customerId, query.toString(), allKeyExpr, resourceManager, searchUtils);
            DocIds elements = SearchUtils.queryResultToDocIds(result).get();
            return processPortVMMapResult(elements);

        } catch (Exception e) {
            logger.error("Error while processing ports for vnics for vms of size {}", vmKeys.size(), e);
            Throwables.propagate(e);
        }

        return HashMultimap.create();
    }

    /**
     * Turns VNIC search hits into switch-port key → VM key pairs; one port may map to several VMs
     * and repeated pairs collapse.
     */
    private Multimap<String, String> processPortVMMapResult(DocIds docs) {

        Multimap<String, String> portVMMap = HashMultimap.create();

        docs.docIdFieldsIter(
                ImmutableList.of(VM_MK, PATH_SWITCH_PORT_MK),
                (idx, cid, ot, oid, ts, name, values) -> {

                    // values follows the order of the field list passed above: index 0 holds VM
                    // keys, index 1 holds switch-port keys.
                    final Set<Object> vmMks = values[0];
                    if (NullOrEmpty.isFalse(vmMks)) {
                        // Only the first VM key of a VNIC is used; a VNIC with no VM or no ports
                        // adds nothing.
                        final String vmMk = String.valueOf(vmMks.iterator().next());
                        final Set<Object> switchPortMks = values[1];
                        if (NullOrEmpty.isFalse(switchPortMks)) {
                            switchPortMks.forEach(swObj -> portVMMap.put(String.valueOf(swObj), vmMk));
                        }
                    }

                    return true;
                });
        return portVMMap;
    }

    /**
     * Searches the given switch ports by key and returns port key → device reference for
     * qualifying devices only.
     */
    private Map<String, Reference> getPortDeviceMap(int customerId,
                                                    Set<String> portMks,
                                                    Query.TimeClause timeClause) {

        Query query = new Query(
                DEVICE_LIST,
                null,
                ObjectType.BUNDLED_SWITCH_PORT_AND_SWITCH_PORT,
                getPortExp(portMks),
                timeClause,
                resourceManager.getDataModel(),
                queryResultLoader);

        try {
            ListenableFuture<SearchUtils.QueryResult> result = searchUtils.runSearch(customerId, query.toString());
            DocIds elements = SearchUtils.queryResultToDocIds(result).get();
            return processPortDeviceMapResult(elements);

        } catch (Exception e) {

            logger.error("Error while processing device for ports, ports size {}", portMks.size(), e);
            Throwables.propagate(e);
        }

        return new HashMap<>();
    }


    private Map<String, Reference> getPortDeviceMapUsingQuerySemantics(int customerId,
                                                                       Set<String> portMks,
                                                                       Query.TimeClause timeClause) {

        // As in the VM query, the text carries one port key and the full key set is passed as a
        // separate expression.
        final Expression.BooleanExpression exprWithOneKey = ExportQueryHelper.getPortExp(new HashSet<>(Arrays.asList(portMks.iterator().next())), resourceManager);
        final Expression.BooleanExpression exprWithAllKeys = ExportQueryHelper.getPortExp(portMks, resourceManager);
        Query query = new Query(
                DEVICE_LIST,
                null,
                ObjectType.BUNDLED_SWITCH_PORT_AND_SWITCH_PORT,
                exprWithOneKey.toQueryStr(),
                timeClause,
                resourceManager.getDataModel(),
                searchUtils.getQueryResultLoader());

        try {
            ListenableFuture<SearchUtils.QueryResult> result = ExportQueryHelper.runQueryForLargeFilter(customerId, query.toString(), exprWithAllKeys, resourceManager, searchUtils);
            DocIds elements = SearchUtils.queryResultToDocIds(result).get();
            return processPortDeviceMapResult(elements);

        } catch (Exception e) {

            logger.error("Error while processing device for ports, ports size {}", portMks.size(), e);
            Throwables.propagate(e);
        }

        return new HashMap<>();
    }


    /**
     * Each hit is a switch port, so its own key is rebuilt from the hit's customer id, object type
     * and object id to match the keys gathered from VNICs.
     */
    private Map<String, Reference> processPortDeviceMapResult(DocIds docs) {

        final Map<String, Reference> portDeviceRefMap = new HashMap<>();
        docs.docIdFieldsIter(
                ImmutableList.of(DEVICE_MK, DEVICE_NAME),
                (idx, cid, ot, oid, ts, name, values) -> {

                    final String portMk = ModelKey.createKey(cid, ot, oid);

                    final Set<Object> deviceMks = values[0];
                    if (NullOrEmpty.isFalse(deviceMks)) {
                        // Only the first device key and first name are taken; a port lacking
                        // either is skipped.
                        final String deviceMk = String.valueOf(deviceMks.iterator().next());

                        ModelKey deviceModelKey = ModelKey.create(deviceMk);
                        // This type check is what limits every result of both public methods to
                        // the devices listed in POSSIBLE_TOR_DEVICES.
                        if (POSSIBLE_TOR_DEVICES.contains(deviceModelKey.getObjectType())) {

                            final Set<Object> deviceNames = values[1];
                            if (NullOrEmpty.isFalse(deviceNames)) {
                                final String deviceName = String.valueOf(deviceNames.iterator().next());
                                // A later hit for the same port replaces the earlier reference.
                                portDeviceRefMap.put(portMk, new Reference(deviceModelKey, deviceName));
                            }
                        }
                    }

                    return true;
                });
        return portDeviceRefMap;
    }


    /**
     * Subgroup key → name, later used to label tiers in the response.
     */
    private Map<String, String> getTierMkNameMap(List<ArkinGroup> tierGroups) {
        Map<String, String> tierMkNameMap = new HashMap<>();
        tierGroups.forEach(tierGroup -> tierMkNameMap.put(tierGroup.getModelKey(), tierGroup.getName()));
        return tierMkNameMap;
    }

    /**
     * VM key → subgroup keys built from each subgroup's translated virtual members; a VM in
     * several subgroups maps to all of them.
     */
    private Multimap<String, String> getVMTierMap(List<ArkinGroup> tierGroups) {
        Multimap<String, String> vmTierMap = HashMultimap.create();
        for (ArkinGroup tierGroup : tierGroups) {
            List<ReferenceDO> vmList = tierGroup.getTranslatedVirtualMembersList();
            vmList.forEach(vmRef -> vmTierMap.put(vmRef.getModelKey(), tierGroup.getModelKey()));
        }
        return vmTierMap;
    }

    /**
     * Blocks until the config store returns the group as of the current clock time.
     */
    private ArkinGroup getArkinGroup(String modelKey) throws Exception {
        ArkinGroup arkinGroup = ConfigStoreUtils.<ArkinGroup>retrieveDenormObjectAsync(configStore, ModelKey.create(modelKey), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()).get();
        return arkinGroup;
    }

    /**
     * The subgroups listed in the group definition act as tiers; duplicate keys collapse before
     * fetching.
     */
    private List<ArkinGroup> getSubGroups(ArkinGroup arkinGroup) throws Exception {
        ArkinGroupDef arkinGroupDef = arkinGroup.getGroupDef();
        List<ReferenceDO> subGroupList = arkinGroupDef.getSubGroupList();
        Set<String> subGroupMks = subGroupList.stream().map(ReferenceDO::getModelKey).collect(Collectors.toSet());
        return fetchArkinGroups(subGroupMks);
    }

    private List<ArkinGroup> fetchArkinGroups(Set<String> mks) throws Exception {
        List<ListenableFuture<ArkinGroup>> futures = Lists.newArrayList();
        for (String mk : mks) {
            futures.add(ConfigStoreUtils.retrieveDenormObjectAsync(configStore, ModelKey.create(mk), ArkinGroup.newBuilder(), Clock.instance().getCurrentTimeMillis()));
        }
        // successfulAsList yields null for each failed lookup, and those nulls are filtered out,
        // so unreadable subgroups are dropped without error.
        return FluentIterable.from(Futures.<ArkinGroup>successfulAsList(futures).get())
                .filter(Predicates.notNull())
                .toList();
    }

    /**
     * Builds the filter that the VNIC's VM application key equals the given group key.
     */
    private String getVnicAppExp(String arkinGrpMk) {
        Expression.VariableExpression var = ParserUtils.parseVariable(resourceManager.getDataModel(), ObjectType.VNIC, VM_APP_MK, false);
        Expression.ConstantExpression appMk = new Expression.StringConstantExpression(arkinGrpMk, true);
        Expression.BooleanExpression expr = new Expression.BaseBinaryExpression(var, Expression.BinaryOp.EQ, appMk);
        return expr.toQueryStr();
    }

    /**
     * Builds an IN filter on the port's own model key; callers reach it only with a non-empty set.
     */
    private String getPortExp(Set<String> mks) {
        Expression.VariableExpression var = ParserUtils.parseVariable(resourceManager.getDataModel(), ObjectType.BUNDLED_SWITCH_PORT_AND_SWITCH_PORT, MK, false);
        List<Expression.ConstantExpression> portMkValues = convertStringToConstantExpression(mks);
        Expression.ConstantExpression portListExp = new Expression.ListConstantExpression(portMkValues);
        Expression.BooleanExpression expr = new Expression.BaseBinaryExpression(var, Expression.BinaryOp.IN, portListExp);
        return expr.toQueryStr();
    }

    private List<Expression.ConstantExpression> convertStringToConstantExpression(Iterable<String> values) {
        List<Expression.ConstantExpression> stringExpressions = Lists.newArrayList();
        for (String val : values) {
            stringExpressions.add(new Expression.StringConstantExpression(val, true));
        }
        return stringExpressions;
    }

    /**
     * Serialized with snake_case field names and with null fields omitted.
     */
    @JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class TorsResponseData {
        /**
         * Device model key and display name taken from the port's device reference.
         */
        public String modelKey;
        public String name;
        public List<NameMkPair> applications = new ArrayList<>();
        public List<NameMkPair> tiers = new ArrayList<>();
    }

    @JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class NameMkPair {
        public String name;
        public String modelKey;

        public NameMkPair(String name, String modelKey) {
            this.name = name;
            this.modelKey = modelKey;
        }
    }
}
