/*
 * Finds the firewalls that govern traffic for virtual machines and network interfaces, and adds
 * firewall context nodes to a graph being built for a path between two endpoints. Firewall lookup
 * branches on how an endpoint is managed: security groups for AWS_INSTANCE VMs, the firewall of an
 * NSXTManager, policy-manager firewalls, or an NSXManager found for the VM's manager. For routers
 * on a path and for the providers in vmcProviders, it formats a rule search from the segment's
 * source and destination IPs plus an applied-to name and runs it through runQuery. It turns
 * matched rule keys into FirewallContext objects via the FirewallContextFactory and hands each one
 * to the GraphProgramHelper with the shared GraphBuilder. All lookups go through the read session
 * and customer id given at construction.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.KubernetesCluster;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.graph.GraphBuilder;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallConfigData;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programlibrary.GraphProgramHelper;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every search it runs is scoped to customerId and every entity read goes through session, so one
 * instance serves a single customer and session.
 */
public class UIPathFirewallHelper {

    private final ModelGraph modelGraph;
    private final VmwareUtils vmwareUtils;
    private final IReadSession session;
    private final VMToVMTopologyUtils vmToVMTopologyUtils;
    private final SessionUtils sessionUtils;
    private final SearchUtils searchUtils;
    /**
     * Scopes every search made through runQuery and getAssociatedNSGroups, and the policy-manager
     * firewall listing.
     */
    private final Integer customerId;
    private final FirewallContextFactory firewallContextFactory;
    private final GraphBuilder graphBuilder;
    private final GraphProgramHelper graphProgramHelper;
    private final Layer3DomainHelper l3DomainHelper;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The format leaves the applied-to group open: addFirewallContextNodeForNsxtSRs appends zero
     * or more " or appliedTo ='name'" clauses and then the closing parenthesis, so this string is
     * incomplete on its own.
     */
    public static final String NSXT_EDGE_FW_QUERY = "rules where source ip = '%s' and dest ip = '%s' and (appliedto = '%s'";

    /**
     * Unlike NSXT_EDGE_FW_QUERY, this is complete after formatting; its placeholders are the
     * source IP, the destination IP and the gateway name.
     */
    public static final String POLICYMANAGER_FW_QUERY = "rules where source ip = '%s' and dest ip = '%s' and appliedto = '%s'";

    /**
     * Filled with two tag key/value pairs and a manager key; getAssociatedNSGroups passes the
     * cluster tag first and the namespace tag second.
     */
    public static final String K8S_GET_NSGROUPS_FOR_POD_QUERY =
        "nsgroup where Tag = '%s:%s' and tag = '%s:%s' and manager.modelkey = '%s'";

    /**
     * Used only by getAssociatedNSGroups, which also passes the session's init time; the other
     * searches go through runQuery.
     */
    private QueryRunner queryRunner = new QueryRunner();

    public UIPathFirewallHelper(ModelGraph modelGraph, VmwareUtils vmwareUtils,
        IReadSession session, VMToVMTopologyUtils vmToVMTopologyUtils, SessionUtils sessionUtils,
        SearchUtils searchUtils, Integer customerId, FirewallContextFactory firewallContextFactory,
        GraphBuilder graphBuilder, GraphProgramHelper graphProgramHelper,
        Layer3DomainHelper l3DomainHelper) {
        this.modelGraph = modelGraph;
        this.vmwareUtils = vmwareUtils;
        this.session = session;
        this.vmToVMTopologyUtils = vmToVMTopologyUtils;
        this.sessionUtils = sessionUtils;
        this.searchUtils = searchUtils;
        this.customerId = customerId;
        this.firewallContextFactory = firewallContextFactory;
        this.graphBuilder = graphBuilder;
        this.graphProgramHelper = graphProgramHelper;
        this.l3DomainHelper = l3DomainHelper;
    }

    /**
     * Gets the {@link ModelKey} of the firewall/s that are applicable to the given VMs.
     *
     * @param vm1
     * @param vm2
     * @return a pair of firewall {@link ModelKey} sets, one per VM.
     */
    public Pair<Set<ModelKey>, Set<ModelKey>> getFirewallModelKeys(VirtualMachineData vm1,
        VirtualMachineData vm2) throws Exception {
        // Each VM is resolved on its own, and the copies give the caller mutable sets even when
        // getFirewallMKs returns Collections.emptySet().
        Set<ModelKey> fw1 = new HashSet<>(getFirewallMKs(vm1));
        Set<ModelKey> fw2 = new HashSet<>(getFirewallMKs(vm2));
        return Pair.of(fw1, fw2);
    }

    /**
     * Returns an empty set for a null nic and for a nic that is neither a vnic nor a CIF; each
     * call builds a new set.
     */
    public Set<ModelKey> getFirewallModelKeys(@Nullable NumberedNetworkInterface nic)
        throws Exception {
        Set<ModelKey> fw = new HashSet<>();
        if (nic == null) {
            return fw;
        }

        // For a vnic, the owning VM is loaded and resolved exactly like a VM; for a CIF, only the
        // firewall of the nic's own manager is used, read as an NSXTManager.
        if (ModelUtils.isVnic(nic)) {
            ModelKey vmMk = ModelUtils.getVmForInterface(nic);
            VirtualMachineData vm =
                (VirtualMachineData) session.get(vmMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            fw.addAll(getFirewallMKs(vm));
        } else if (KubernetesUtils.isCIF(nic.getModelKey())) {
            addNsxtFwMk(fw, nic);
        }
        return fw;
    }

    /**
     * Adds nothing when the manager has no firewall, so the set never gets a null element.
     */
    private void addNsxtFwMk(Set<ModelKey> fw, NumberedNetworkInterface nic) throws Exception {
        ModelKey nsxtFwMk = getNSXTFwMkFromNSXTManager(nic.getManager().getModelKey());
        if (nsxtFwMk != null) {
            fw.add(nsxtFwMk);
        }
    }

    /**
     * Finds the firewall {@link ModelKey} for a VirtualMachine.
     *
     * @param vm {@link VirtualMachineData} entity
     * @return firewall {@link ModelKey}
     * @throws Exception
     */
    private Set<ModelKey> getFirewallMKs(VirtualMachineData vm) throws Exception {
        // Branch order matters: the AWS_INSTANCE object type is checked first, then NSXT
        // management, then policy management, and anything else falls back to the NSXManager
        // mapped to the VM's manager key.
        Set<ModelKey> firewallsMK = Sets.newHashSet();

        // A VM without a manager cannot be mapped to any firewall, so an empty mutable set is
        // returned.
        if (vm == null || vm.getManager() == null) {
            logger.info("VM or its Manager is empty.");
            return firewallsMK;
        }

        ModelKey vmManagerKey = vm.getManager().getModelKey();
        // 601: AWS VM
        if (vm.getModelKey().getObjectType() == ObjectType.AWS_INSTANCE_VALUE) {
            firewallsMK.addAll(getAWSFirewallMKs(vm));
        } else {
            if (vmToVMTopologyUtils.isVMNetworkManagedByNSXT(modelGraph, vm.getModelKey())) {
                ModelKey nsxtFirewallMk = getNSXTFirewallMK(vm, vmManagerKey);
                // A missing NSXT firewall is only logged, and the VM then gets an empty set.
                if (nsxtFirewallMk == null) {
                    logger.info("NSX-T Firewall not found for VM {}", vm.getModelKey().getKey());
                } else {
                    firewallsMK.add(nsxtFirewallMk);
                }
            } else if (vmToVMTopologyUtils.isVMNetworkManagedByPolicy(modelGraph, vm.getModelKey())) {
                logger.info("Fetching Policy Manager firewall for VM {}", vm.getModelKey());

                Set<ModelKey> policyFirewallMk =
                    vmwareUtils.getPolicyManagerFirewallMk(vm.getManager().getModelKey());
                // This path returns the immutable Collections.emptySet(), unlike the other empty
                // results here, and skips the final not-found log.
                if (policyFirewallMk == null) {
                    logger.error("No Policy Manager firewall found for VM {}", vm.getModelKey());
                    return Collections.emptySet();
                }
                firewallsMK.addAll(policyFirewallMk);
            } else {
                //By default we will consider NSX.
                logger.info("Fetching NSX-V firewall for VM {}", vm.getModelKey().getKey());
                Map<ModelKey, NSXManager> nsxForVC =
                    vmwareUtils.getNSXForVC(Sets.newHashSet(vmManagerKey));

                // getNSXForVC may have no entry, or a manager without a firewall, for this key;
                // both leave the set empty.
                if (nsxForVC.containsKey(vmManagerKey)) {
                    NSXManager nsxManager = nsxForVC.get(vmManagerKey);
                    if (nsxManager != null && nsxManager.getFirewall() != null) {
                        firewallsMK.add(nsxManager.getFirewall().getModelKey());
                    }
                }
            }
        }

        if (firewallsMK.isEmpty()) {
            logger.info("Firewall not found for VM {}", vm.getModelKey().getKey());
        }
        return firewallsMK;
    }

    /**
     * Loads every POLICYMANAGER_FIREWALL key for the customer, fetches those entities, and keeps
     * only those whose manager key equals policyManagerMk, so the cost grows with the customer's
     * total firewall count rather than with one manager.
     */
    private Set<ModelKey> getFirewallMksForPolicyManager(ModelKey policyManagerMk)
        throws Exception {
        Iterable<ModelKey> firewallMks = session.getAllModelKeys(customerId,
            ObjectType.POLICYMANAGER_FIREWALL, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(firewallMks)) {
            logger.info("No POLICYMANAGER_FIREWALL MKs found for custoemrId={}", customerId);
            return Collections.emptySet();
        }

        Iterable<PolicyManagerFirewallConfigData> firewalls =
            sessionUtils.<PolicyManagerFirewallConfigData>getEntities(firewallMks, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(firewalls)) {
            logger.error("No PolicyManagerFirewallConfigData found for Mks = {}", firewallMks);
            return Collections.emptySet();
        }

        // Null entities and firewalls without a manager are dropped here instead of being passed
        // to the equality check.
        List<PolicyManagerFirewallConfigData> filteredFirewalls =
            StreamSupport.stream(firewalls.spliterator(), false)
                .filter(input -> {
                    if (input != null) {
                        return input.getManager() != null &&
                            input.getManager().getModelKey().equals(policyManagerMk);
                    }
                    return false;
                }).collect(Collectors.toList());

        if (NullOrEmpty.isTrue(filteredFirewalls)) {
            logger.info("No PolicyManagerFirewallConfigData found for PolicyManager={}",
                policyManagerMk);
            return Collections.emptySet();
        }

        // Collecting to a set removes duplicate keys; for example, two entries for the same
        // firewall yield one key.
        return filteredFirewalls.stream().map(BaseDataEntity::getModelKey)
            .collect(Collectors.toSet());
    }

    /**
     * Gets the {@link ModelKey} of each AWS Firewaall
     *
     * @param vm VM instance
     * @return {@link ModelKey}
     */
    private Set<ModelKey> getAWSFirewallMKs(VirtualMachineData vm) {
        // Each security group is loaded and its firewall key added; because keys land in a set,
        // groups that share a firewall contribute it once.
        Set<ModelKey> firewallsMK = Sets.newHashSet();
        vm.getSecurityGroups().forEach(sg -> {
            // Any failure for one group, including a failed cast or a group with no firewall, is
            // logged and skipped, so the remaining groups are still used.
            try {
                AWSSecurityGroup awsSecurityGroup =
                    (AWSSecurityGroup) session.get(sg.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                firewallsMK.add(awsSecurityGroup.getFirewall().getModelKey());
            } catch (Exception ex) {
                logger.warn("Exception while fetching AWS firewall", ex);
            }
        });

        logger.info("AWS Firewalls for VM {} obtained {} ", vm.getModelKey().toString(),
            firewallsMK);

        return firewallsMK;
    }

    /**
     * ==========================================
     * Code for NSX-T.
     * ==========================================
     */

    private ModelKey getNSXTFirewallMK(VirtualMachineData vm, ModelKey vmManagerKey)
        throws Exception {
        // The manager's object type picks the route: a VC_MANAGER_VALUE manager is mapped to its
        // NSXTManager through getNSXTForVC, an NSXT_MANAGER_VALUE manager is read directly, and
        // any other type yields null.
        int objectType = vmManagerKey.getObjectType();
        logger.info("For VM {} firewall will be fetched based on its manager {}.",
            vm.getModelKey().getKey(), vmManagerKey.getKey());

        // 8: vCenter manager
        if (objectType == ObjectType.VC_MANAGER_VALUE) {

            // The customer id for this lookup comes from the VM's own key, not from the customerId
            // field.
            Map<ModelKey, NSXTManager> nsxtForVC = vmwareUtils.getNSXTForVC(Sets.newHashSet(
                vmManagerKey), vm.getModelKey().getCustomerId());

            if (nsxtForVC.containsKey(vmManagerKey)) {
                NSXTManager nsxtManager = nsxtForVC.get(vmManagerKey);
                if (nsxtManager != null && nsxtManager.getFirewall() != null) {
                    return nsxtManager.getFirewall().getModelKey();
                }
            }
        } else if (objectType == ObjectType.NSXT_MANAGER_VALUE) {
            // 800: NSX-T manager
            return getNSXTFwMkFromNSXTManager(vmManagerKey);
        } else {
            logger.error("Unknown manager for VM {}. Manager object type {}",
                vm.getModelKey().getKey(), objectType);
        }

        return null;
    }

    /**
     * Returns null when the stored entity is missing or has no firewall; callers treat null as no
     * firewall rather than as an error.
     */
    private ModelKey getNSXTFwMkFromNSXTManager(ModelKey nsxtManagerMK) throws Exception {

        NSXTManager manager = (NSXTManager) session.get(nsxtManagerMK,
            BaseCoreEntity.PropertyName._canonical.name()).get();

        ModelKey fwMK = null;
        if (manager != null && manager.getFirewall() != null) {
            fwMK = manager.getFirewall().getModelKey();
        }

        logger.info("NSX-T manager {} and its firewall {}", nsxtManagerMK.getKey(),
            fwMK == null ? null : fwMK.getKey());

        return fwMK;
    }

    /**
     * Passing an empty pathRouterInterfaces set means additionalQueryForRI appends nothing, so
     * each query matches only rules applied to the parent VRF name.
     */
    void addFirewallContextNodeForNsxtSRs(NetworkEndpoint begin, NetworkEndpoint end,
        ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap,
        ConcurrentMap<String, Set<String>> tierToSr,
        ConcurrentMap<String, RouteSegment> srToRouteSegment) throws Exception {
        addFirewallContextNodeForNsxtSRs(begin, end, parentToSRMap,
            tierToSr, srToRouteSegment, new HashSet<>());
    }

    /**
     * For each parent VRF in parentToSRMap, this resolves its manager's firewall. For each SR
     * under that VRF, it searches for rules that match the SR segment's source and destination IPs
     * and that are applied to the VRF name or to that SR's path interfaces, then adds one firewall
     * context node per match.
     */
    void addFirewallContextNodeForNsxtSRs(NetworkEndpoint begin, NetworkEndpoint end,
        ConcurrentMap<ModelKey, Set<ModelKey>> parentToSRMap,
        ConcurrentMap<String, Set<String>> tierToSr,
        ConcurrentMap<String, RouteSegment> srToRouteSegment,
        Set<String> pathRouterInterfaces) throws Exception {

        //To collect the fw contexts.

        Stopwatch sw = Stopwatch.createStarted();
        // Every SR key listed under any tier in tierToSr counts as NAT-enabled; SRs are matched by
        // their string key, as in srToRouteSegment.
        Set<String> natEnabledSr = CollectionUtils.emptyIfNull(tierToSr).values().stream()
            .flatMap(Collection::stream).collect(Collectors.toSet());

        if (parentToSRMap == null || parentToSRMap.isEmpty()) {
            logger.info("No NSX-T SR routers on the path from {} to {}", begin.getModelKey(),
                end.getModelKey());
            return;
        }

        //Find the parent Vrf Entities
        Set<ModelKey> parentMKs = parentToSRMap.keySet();
        // Entities for all parent keys are fetched in one batch; each is later matched back to its
        // SR set by its own model key.
        Iterable<IEntity> parentVrfEntities =
            sessionUtils.getEntities(parentMKs, BaseCoreEntity.PropertyName._canonical.name()).get();

        //Fetch the firewalls for all distinct manager
        Map<ModelKey, ModelKey> managerToFwMap = new HashMap<>();

        for (IEntity parentVrf : parentVrfEntities) {
            logger.info("Processing NSX-T parent vrf {}", parentVrf.getModelKey().getKey());
            ModelKey fwMk;
            if (parentVrf.getManager() == null) {
                logger.error("No Manager found for VRF {}", parentVrf.getModelKey().getKey());
                continue;
            }

            ModelKey managerMk = parentVrf.getManager().getModelKey();
            if (managerToFwMap.containsKey(managerMk)) {
                fwMk = managerToFwMap.get(managerMk);
            } else {
                fwMk = getNSXTFwMkFromNSXTManager(managerMk);

                // Without a firewall key there is nothing to attach contexts to, so this VRF and
                // all its SRs are skipped.
                if (fwMk == null) {
                    logger.warn("NSX-T firewall not found for manager {}", managerMk.getKey());
                    continue;
                }

                managerToFwMap.put(managerMk, fwMk);
            }

            //Execute the fw search for parent Vrf.
            Set<ModelKey> srMKs = parentToSRMap.get(parentVrf.getModelKey());
            if (NullOrEmpty.isTrue(srMKs)) {
                logger.info(
                    "There are no sr available in the parentVrf {} between path {} to {}",
                    parentVrf.getModelKey(), begin.getModelKey(), end.getModelKey());
                return;
            }

            for (ModelKey srMK : srMKs) {

                //skip the fw rule eval if the SR has NAT config.
                if (natEnabledSr.contains(srMK.getKey())) {
                    logger.info("SR {} has NAT enabled. So, edge firewall is not applicable", srMK);
                    continue;
                }

                // Only the first operationMode value reached through routerDevice is compared,
                // case-insensitively; an empty result lets the SR through.
                Set<String> opMode = vmToVMTopologyUtils
                    .traverseRelation(srMK, "routerDevice->operationMode", modelGraph);
                if (NullOrEmpty.isFalse(opMode) && "SECONDARY_LOCATION"
                    .equalsIgnoreCase(opMode.iterator().next())) {
                    logger.info("SR {} is in Secondary Operation Mode, skipping edge firewall.",
                        srMK);
                    continue;
                }
                logger.info("Adding firewall context for SR {}", srMK.getKey());
                // The route segment supplies the source and destination IPs for the query; an SR
                // with no segment has no addresses to search on.
                RouteSegment srSegment = srToRouteSegment.get(srMK.getKey());
                if (srSegment == null) {
                    logger.warn("SR {}, don't have any route segment.", srMK);
                    continue;
                }
                //build the edge gateway firewall query
                String query =
                    String.format(NSXT_EDGE_FW_QUERY, srSegment.getSrcIp().getIpAddress(),
                        srSegment.getDstIp().getIpAddress(), parentVrf.getName());

                // All router interfaces of the SR are read from the model graph, and
                // additionalQueryForRI keeps only the qualifying ones on the path.
                Set<RouterInterface> interfaces =
                    vmToVMTopologyUtils.traverseRelation(srMK, "routerInterfaces", modelGraph);
                StringBuilder additionalInterfaceSubQuery =
                    additionalQueryForRI(interfaces, pathRouterInterfaces);

                final String finalQuery = query + additionalInterfaceSubQuery + ")";

                logger.info("NSX-T edge firewall query {} for path from {} to {}", finalQuery,
                    begin.getModelKey(), end.getModelKey());
                Set<ModelKey> fwRulesMKs = CollectionUtils.emptyIfNull(runQuery(finalQuery));
                // An empty result means no rule matches this SR for the path, so no context is
                // built for it.
                if (fwRulesMKs.isEmpty()) {
                    logger.info(
                        "For SR {}, no firewall rules are available between the path {} to {} ",
                        srMK, begin.getModelKey(), end.getModelKey());
                    continue;
                }

                // Source and destination keys stay null unless the endpoint is a vnic or a CIF; in
                // that case they become what getConnectedTo reports for the loaded interface.
                ModelKey srcMk = null;
                ModelKey destMk = null;
                if (ModelUtils.isVnic(begin.getModelKey()) || KubernetesUtils
                    .isCIF(begin.getModelKey())) {
                    NumberedNetworkInterface nic1 =
                        (NumberedNetworkInterface) session.get(begin.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    srcMk = VMToVMTopologyUtils.getConnectedTo(nic1);
                }

                if (ModelUtils.isVnic(end.getModelKey()) || KubernetesUtils
                    .isCIF(end.getModelKey())) {
                    NumberedNetworkInterface nic2 =
                        (NumberedNetworkInterface) session.get(end.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    destMk = VMToVMTopologyUtils.getConnectedTo(nic2);
                }
                // The firewall set holds only this manager's firewall, and the SR key is passed as
                // the place where the rules apply.
                Set<FirewallContext> contexts = firewallContextFactory
                    .getContextData(fwRulesMKs, Sets.newHashSet(fwMk), srMK, srcMk, destMk, true);

                addFirewallContextNodes(contexts);
            }
        }

        logger.info(
            "Time taken to populate NSX-T Edge firewall contexts for path from {} to {} is {} ms",
            begin.getModelKey(), end.getModelKey(), sw.elapsed(TimeUnit.MILLISECONDS));
    }


    /**
     * Builds an additional query fragment restricting the rules to the SR's router interfaces
     * (and their linked interfaces) that are part of the path.
     *
     * @param interfaces           List of all RouterInterfaces corresponding to the current SR.
     * @param pathRouterInterfaces List of Router Interfaces that were part of the E2E path.
     * @return StringBuilder query fragment.
     */
    public StringBuilder additionalQueryForRI(Set<RouterInterface> interfaces,
        Set<String> pathRouterInterfaces) {
        StringBuilder additionalInterfaceSubQuery = new StringBuilder();
        // Only three port types qualify, compared case-insensitively:
        // LogicalRouterCentralizedServicePort, LogicalRouterUpLinkPort and
        // LogicalRouterLinkPortOnTIER1; other interfaces never add clauses, even when they are on
        // the path.
        for (RouterInterface rI : interfaces) {
            if ("LogicalRouterCentralizedServicePort".equalsIgnoreCase(rI.getRouterPortType())
                || "LogicalRouterUpLinkPort".equalsIgnoreCase(rI.getRouterPortType())
                || "LogicalRouterLinkPortOnTIER1"
                .equalsIgnoreCase(rI.getRouterPortType())) {
                // Path membership is tested by interface name, so pathRouterInterfaces must hold
                // names, not keys.
                if (pathRouterInterfaces.contains(rI.getName())) {

                    // Also include the first associated (linked) interface, if any.

                    RouterInterface linkedInterface = null;
                    // Only the first associated interface is used; if loading it fails,
                    // linkedInterface stays null and the interface itself is still added.
                    if (null != rI.getAssociatedInterfaces()
                        && rI.getAssociatedInterfaces().size() > 0) {
                        try {
                            linkedInterface = (RouterInterface) session
                                .get(rI.getAssociatedInterfaces().iterator().next().getModelKey(),
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                        } catch (Exception e) {
                            logger.error("Could not get the linked interface for the Router Interface" + rI
                                .getModelKey().getKey(), e);
                        }
                    }
                    //Add it to the query
                    logger.debug("Added the router Interface for the fw search. {}", rI
                        .getName());
                    appendRouterInterface(rI.getName(), additionalInterfaceSubQuery);

                    if (null != linkedInterface) {
                        logger.info("Adding for the linked Interface {}", linkedInterface
                            .getName());
                        appendRouterInterface(linkedInterface.getName(), additionalInterfaceSubQuery);
                    }
                }
            }
        }
        // When nothing qualifies the builder is empty, so appending it leaves the caller's query
        // unchanged.
        return additionalInterfaceSubQuery;
    }

    /**
     * Produces, for example, " or appliedTo ='uplink1'"; the leading "or" relies on the earlier
     * appliedto clause that the caller's format string provides.
     */
    private void appendRouterInterface(String interfaceName, StringBuilder query) {
        query.append(" or appliedTo ='");
        query.append(interfaceName);
        query.append("'");
    }

    /**
     * Each context becomes one node in the shared graphBuilder.
     */
    private void addFirewallContextNodes(Set<FirewallContext> contexts) {
        for (FirewallContext context : contexts) {
            graphProgramHelper.addFirewallContextNode(graphBuilder, context);
        }
    }

    // Get default segment from list of route segments
    private RouteSegment getDefaultSegment(List<RouteSegment> segments) {
        // Returns the first segment whose NAT domain l3DomainHelper reports as global, or null
        // when no segment matches.
        RouteSegment rs = null;
        for (RouteSegment s : CollectionUtils.emptyIfNull(segments)) {

            if (s.getNatDomain() != null && l3DomainHelper.isGlobalNatDomain(s.getNatDomain())) {
                rs = s;
                break;
            }
        }
        return rs;
    }

    /**
     * Runs the search query. If no result docIds, empty set will be returned.
     *
     * @param query : inputQuery.
     * @return : modelkeys.
     */
    public Set<ModelKey> runQuery(String query) throws Exception {
        // Asks the search for model keys only, in UTC, with no facets and no implicit sort.
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setDisableImplicitSort(true);
        context.setIncludeFacets(false);
        context.setIncludeModelKeyOnly(true);

        SearchUtils.QueryResult queryResult =
            searchUtils.runSearch(customerId, query, Collections.emptySet(), context).get();

        // A null result and empty doc ids both give Collections.emptySet(), which callers must not
        // modify.
        if (queryResult == null) {
            logger.info("Query result null for query {}", query);
            return Collections.emptySet();
        }
        DocIds elements = queryResult.getDocIds();
        if (DocIds.isNullOrEmpty(elements)) {
            logger.info("Empty docIds for query {}", query);
            return Collections.emptySet();
        }
        return DocIds.toMksSet(elements);
    }

    /**
     * Gets the context data of the firewalls.
     *
     * @param fwRuleMks
     * @param srcEntity
     * @param destEntity
     * @param fwmks
     * @param appliedAt
     * @return {@link Set<FirewallContext>}
     * @throws Exception
     */
    public Set<FirewallContext> getContextData(Iterable<ModelKey> fwRuleMks, IEntity srcEntity,
        IEntity destEntity, Set<ModelKey> fwmks, ModelKey appliedAt) throws Exception {
        // Null entities become null keys before the call is forwarded.
        return getContextData(fwRuleMks, (srcEntity != null ? srcEntity.getModelKey() : null),
            (destEntity != null ? destEntity.getModelKey() : null), fwmks, appliedAt);
    }


    public Set<FirewallContext> getContextData(Iterable<ModelKey> fwRuleMks, ModelKey srcEntityMk,
        ModelKey destEntityMk, Set<ModelKey> fwmks, ModelKey appliedAt) throws Exception {

        // Reorders the arguments for the factory, putting the firewalls and the applied-at key
        // before source and destination; this five-argument call differs from the six-argument one
        // used for SRs, which adds a trailing flag.
        return firewallContextFactory
            .getContextData(fwRuleMks, fwmks, appliedAt, srcEntityMk, destEntityMk);
    }

    public Set<ModelKey> getAssociatedNSGroups(EntityUtils entityUtils,
        NumberedNetworkInterface appliedToNic) throws Exception {
        Set<ModelKey> result = new HashSet<>();
        // Non-CIF nics yield an empty set; appliedToNic itself must not be null.
        if (!KubernetesUtils
            .isCIF(appliedToNic.getModelKey())) {
            logger.warn("not a CIF {}", appliedToNic.getModelKey());
            return result;
        }
        // The namespace name and the cluster are both reached through the nic's connectedTo
        // relation, and the search needs both plus a non-empty vendor id.
        String namespace = entityUtils
            .getRelatedObject(modelGraph, appliedToNic.getModelKey(), "connectedTo.namespace->name",
                String.class);
        KubernetesCluster cluster = entityUtils
            .getRelatedObject(modelGraph, appliedToNic.getModelKey(), "connectedTo.cluster",
                KubernetesCluster.class);
        if (NullOrEmpty.isFalse(namespace) && cluster != null && NullOrEmpty
            .isFalse(cluster.getVendorId())) {
            String clusterId;
            // Example: a cluster with vendor id abc whose runningAs equals the TKGI constant gives
            // clusterId pks-abc; any other cluster gives abc.
            if (ModelConstants.KubernetesConstants.RunningAs.TKGI.toString().equals(cluster.getRunningAs())) {
                clusterId = "pks-" + cluster.getVendorId();
            } else {
                clusterId = cluster.getVendorId();
            }
            // Matches nsgroups tagged ncp/cluster with the cluster id and ncp/project with the
            // namespace, under the nic's manager key.
            String query = String.format(K8S_GET_NSGROUPS_FOR_POD_QUERY, "ncp/cluster", clusterId,
                "ncp/project", namespace, appliedToNic.getManager().getModelKey().getKey());
            Set<ModelKey> modelKeys = queryRunner
                .runQuery(query, searchUtils, customerId, session.getSessionInitTime());
            logger.info("nsgroups for {} are {}", appliedToNic.getModelKey(), modelKeys);
            result.addAll(modelKeys);
        } else {
            logger.warn("Could not find nsgroups for cif {}. namespace {}. cluster vendorid {}",
                appliedToNic.getModelKey(), namespace, cluster == null ? null : cluster.getVendorId());
        }
        return result;
    }

    public void addFirewallContextNodeForPolicyGateways(NetworkEndpoint nic1, NetworkEndpoint nic2,
        Set<ModelKey> gfwMks, ConcurrentHashMap<ModelKey, IEntity> vmcProviders, RouteSegment segment)
        throws Exception {

        // Both checks must pass; with no providers or no gateway firewall keys, no query is run.
        if (NullOrEmpty.isTrue(vmcProviders)) {
            logger.info("No VMC providers in the path");
            return;
        }

        if (NullOrEmpty.isTrue(gfwMks)) {
            logger.info("No VMC GFWs");
            return;
        }

        logger.info("VMC providers {}", vmcProviders);
        logger.info("GFW MKs {}", gfwMks);

        // Runs one query per provider, each using the provider entity's name as the applied-to
        // value and the same segment IPs, so segment must be non-null once past the checks.
        for (Map.Entry<ModelKey, IEntity> entry : vmcProviders.entrySet()) {

            //build the gateway firewall query
            String query =
                String.format(POLICYMANAGER_FW_QUERY, segment.getSrcIp().getIpAddress(),
                    segment.getDstIp().getIpAddress(), entry.getValue().getName());

            logger.info("PolicyManager gateway firewall query {} for path from {} to {}", query,
                nic1.getModelKey(), nic2.getModelKey());

            Set<ModelKey> fwRulesMKs = CollectionUtils.emptyIfNull(runQuery(query));
            if (fwRulesMKs.isEmpty()) {
                logger.info(
                    "For gateway {}, no firewall rules are available between the path {} to {} ",
                    entry.getKey(), nic1.getModelKey(), nic2.getModelKey());
                continue;
            }

            // Only vnic endpoints are resolved to VM keys; for other endpoints null is passed as
            // the source or destination.
            ModelKey beginVmMk = null;
            if (ModelUtils.isVnic(nic1.getModelKey())) {
                beginVmMk = vmToVMTopologyUtils.getVmMkForVnic(nic1.getModelKey(), session);
            }

            ModelKey endVmMk = null;
            if (ModelUtils.isVnic(nic2.getModelKey())) {
                endVmMk = vmToVMTopologyUtils.getVmMkForVnic(nic2.getModelKey(), session);
            }

            // All gfwMks are passed for every provider, with the provider key as the place where
            // the rules apply.
            Set<FirewallContext> contexts = firewallContextFactory
                .getContextData(fwRulesMKs, gfwMks, entry.getKey(), beginVmMk, endVmMk);

            logger.info("firewall contexts {}", contexts);
            addFirewallContextNodes(contexts);
        }
    }
}
