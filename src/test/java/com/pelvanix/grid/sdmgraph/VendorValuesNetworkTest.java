/*
 * Feeds SDM input files from one resources folder through store programs started on an
 * SDMGraphRunner, then reads the stored entities back from the in-memory config store and checks
 * the vendor values each one kept. Each test calls run with an input file and one or more program
 * specs of the form class name=SDM type, built from the package-prefix constants. runner starts
 * every spec with the properties from examples/run.properties, and run hands the runner the SDMs
 * read from the file. Reads go through get, which opens a new session on each call, and guid,
 * which builds GenericGuid keys from a manager id and an object id.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.NSXTLoadBalancer;
import com.pelvanix.model.core.NSXTServerPool;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.nsxalb.NSXALBCloud;
import com.pelvanix.model.core.nsxalb.NSXALBCluster;
import com.pelvanix.model.core.nsxalb.NSXALBController;
import com.pelvanix.model.core.nsxalb.NSXALBPoolMember;
import com.pelvanix.model.core.nsxalb.NSXALBServerPool;
import com.pelvanix.model.core.nsxalb.NSXALBServiceEngine;
import com.pelvanix.model.core.sdwan.SDWanPolicyEnums;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.vpn.Action;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.firewall.core.GenericFirewallAddressData;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupMapping;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;
import com.pelvanix.model.firewall.core.GenericFirewallServiceGroupData;
import com.pelvanix.model.genericlb.core.GLBMethod;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.sdwan.velocloud.PolicyQoS;
import com.pelvanix.model.sdwan.velocloud.PolicyRouteDetails;
import com.pelvanix.model.sdwan.velocloud.VeloCloudBusinessPolicy;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.firewall.policymanager.PolicyManagerFirewallSection;
import com.pelvanix.model.vmware.nsxalb.NSXALBAlgorithm;
import com.pelvanix.model.vmware.nsxalb.NSXALBCLusterNodeRole;
import com.pelvanix.model.vmware.nsxalb.NSXALBCloudState;
import com.pelvanix.model.vmware.nsxalb.NSXALBCloudType;
import com.pelvanix.model.vmware.nsxalb.NSXALBClusterNodeState;
import com.pelvanix.model.vmware.nsxalb.NSXALBClusterOperationalStatus;
import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.model.vmware.nsxalb.NSXALBServiceEngineState;
import com.pelvanix.model.vmware.nsxt.core.NSXTLBStatus;
import com.pelvanix.model.vmware.policymanager.firewall.Category;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the network and security store programs through the start on vendor input that carries the
 * vendor's own values (load-balancer states and algorithms, firewall section categories, IPSec
 * bypass rules, Check Point services and dynamic objects, SD-WAN QoS), routed by SDM type, and
 * checks that the values are stored. Inputs are in src/test/resources/sdm/vendor-network/; each
 * test has its own customer (1860-1869, 1877).
 */
public class VendorValuesNetworkTest {

    /**
     * Name of the _canonical property, passed as the last argument of every session read in get.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    /**
     * Relative to the working directory; run prefixes each input name with it, so
     * "alb-cloud-pool.sdm.txt" becomes
     * src/test/resources/sdm/vendor-network/alb-cloud-pool.sdm.txt.
     */
    private static final String INPUTS = "src/test/resources/sdm/vendor-network/";
    /**
     * Package prefixes for program specs: a test appends a class name and "=type", e.g. ALB +
     * "NSXALBPoolStoreProgram=NSXALBPool", which is why each prefix ends with a dot.
     */
    private static final String ALB = "com.pelvanix.programs.store.vmware.nsxalb.";
    private static final String PM = "com.pelvanix.programs.store.vmware.policymanager.";
    private static final String FW = "com.pelvanix.programs.store.firewall.";
    private static final String NSXT = "com.pelvanix.programs.store.vmware.nsxt.";

    /**
     * Receives everything the runner prints.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Builds a new runner on each call and calls start once per spec, in argument order, all with
     * the same properties; the properties path is relative to the working directory.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        // Autoflush is on and the encoding is named by string, a constructor that can throw
        // UnsupportedEncodingException, which runner declares through throws Exception.
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /** Runs the programs, in graph order, on the SDMs of one input file. */
    private void run(String input, String... programs) throws Exception {
        // The receiver is evaluated before the argument, so every program is started before the
        // input file is read and its SDMs are handed to the runner.
        runner(programs).run(SDMGraphRunner.readSDMs(new File(INPUTS + input)));
    }

    /**
     * The cast is to whatever type the call site assigns, e.g. NSXALBCloud; because T is erased, a
     * wrong ObjectType for that variable shows up as a ClassCastException at the assignment, not
     * inside this method.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(int customerId, String guid, ObjectType type) throws Exception {
        // A new session is opened on each call over the MEMORY store, with a data model loaded
        // from resources and a bound of Long.MAX_VALUE - 1; reads are filtered by customer id,
        // which keeps each test's entities apart.
        SessionUtils session = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        return (T) session.get(customerId, guid, type, CANONICAL).get();
    }

    /**
     * Parameters run in the opposite order to GenericGuid's constructor, which takes the object id
     * first: guid("alb-1.test", "cloud-n1") builds new GenericGuid("cloud-n1", "alb-1.test").
     */
    private static String guid(String managerId, String id) {
        return new GenericGuid(id, managerId).getGuid();
    }

    @Test
    public void loadBalancerCloudKeepsItsStateAndTypeAndItsPoolItsAlgorithm() throws Exception {
        // Both programs run on one input, so the pool's cloud reference can be checked against the
        // cloud stored in the same run.
        run("alb-cloud-pool.sdm.txt", ALB + "NSXALBCloudStoreProgram=NSXALBCloud",
                ALB + "NSXALBPoolStoreProgram=NSXALBPool");

        NSXALBCloud north = get(1860, guid("alb-1.test", "cloud-n1"), ObjectType.NSX_ALB_CLOUD);
        assertEquals(NSXALBCloudState.CLOUD_STATE_PLACEMENT_READY, north.getState());
        assertEquals(NSXALBCloudType.CLOUD_NSXT, north.getType());
        // a state the controller does not document is kept as unknown, the cloud is still stored
        NSXALBCloud south = get(1860, guid("alb-1.test", "cloud-s2"), ObjectType.NSX_ALB_CLOUD);
        assertEquals(NSXALBCloudState.CLOUD_STATE_UNKNOWN, south.getState());
        assertEquals(NSXALBCloudType.CLOUD_VCENTER, south.getType());

        NSXALBServerPool pool = get(1860, guid("alb-1.test", "pool-shop"), ObjectType.NSX_ALB_POOL);
        assertEquals(NSXALBAlgorithm.LB_ALGORITHM_ROUND_ROBIN, pool.getLbAlgorithm());
        assertEquals(NSXALBOperationalStatus.OPER_UP, pool.getOperationStatus());
        // Model keys are compared rather than objects, so the check holds as long as the pool's
        // reference points at the cloud-n1 entity.
        assertEquals(north.getModelKey(), pool.getCloudRef().getModelKey());
        // the member's port is the server's own "port", beside its "ip"
        NSXALBPoolMember member = get(1860, guid("alb-1.test", "PoolMember-[pool-shop]-[10.186.0.11]"),
                ObjectType.NSX_ALB_POOL_MEMBER);
        assertEquals(Integer.valueOf(8443), member.getServicePort());
    }

    @Test
    public void loadBalancerServiceEngineKeepsItsEnableState() throws Exception {
        run("alb-se.sdm.txt", ALB + "NSXALBServiceEngineStoreProgram=NSXALBServiceEngine");

        // Looked up under the same manager id as the cloud test but with customer 1861, so it
        // never sees that test's entities.
        NSXALBServiceEngine engine = get(1861, guid("alb-1.test", "se-7"), ObjectType.NSX_ALB_SE);
        assertEquals(NSXALBServiceEngineState.SE_STATE_DISABLED_FOR_PLACEMENT, engine.getState());
    }

    @Test
    public void loadBalancerClusterKeepsItsStateAndItsNodeItsStateAndRole() throws Exception {
        run("alb-cluster.sdm.txt", ALB + "NSXALBClusterStoreProgram=NSXALBCluster");

        // The cluster is keyed by its manager id alone, with no object part, while its controller
        // node's guid comes from VMwareModelUtils.getObjectGuid with the node's IP and the same
        // manager id.
        NSXALBCluster cluster = get(1869, "alb-9.test", ObjectType.NSX_ALB_CLUSTER);
        assertEquals(NSXALBClusterOperationalStatus.CLUSTER_UP_NO_HA, cluster.getOperationStatus());
        NSXALBController node = get(1869, VMwareModelUtils.getObjectGuid("198.18.187.9", "alb-9.test"),
                ObjectType.NSX_ALB_CONTROLLER);
        assertEquals(NSXALBClusterNodeState.CLUSTER_ACTIVE, node.getState());
        assertEquals(NSXALBCLusterNodeRole.CLUSTER_LEADER, node.getRole());
    }

    @Test
    public void firewallSectionsKeepTheirDistributedAndGatewayCategories() throws Exception {
        // The spec routes the CommunicationMap SDM type to the firewall section program.
        run("pm-fwsection.sdm.txt", PM + "NSXPolicyManagerFirewallSectionStoreConfigProgram=CommunicationMap");

        PolicyManagerFirewallSection infra = get(1862, guid("nsxp-1862.test", "sec-infra"),
                ObjectType.POLICYMANAGER_FIREWALL_SECTION);
        assertEquals(Category.Infrastructure, infra.getCategory());
        assertEquals("infra-core", infra.getName());
        PolicyManagerFirewallSection gateway = get(1862, guid("nsxp-1862.test", "sec-gw"),
                ObjectType.POLICYMANAGER_FIREWALL_SECTION);
        // Two sections from one input carry different categories, so the check covers both
        // Infrastructure and LocalGatewayRules.
        assertEquals(Category.LocalGatewayRules, gateway.getCategory());
    }

    /** The context (or service) and its bypass rule, with the rule's action. */
    private static void assertBypassRule(int customerId, String serviceGuid, String ruleGuid) throws Exception {
        // Both callers read the service as IPSEC_VPN_SERVICE and the rule as
        // IPSEC_VPN_POLICY_RULE, whatever kind name their guids carry.
        IPSecVPNService service = get(customerId, serviceGuid, ObjectType.IPSEC_VPN_SERVICE);
        IPSecVPNPolicyRule rule = get(customerId, ruleGuid, ObjectType.IPSEC_VPN_POLICY_RULE);
        assertEquals(Action.BYPASS, rule.getAction());
        // Passes when any of the service's bypass references carries the rule's model key; an
        // empty bypass list fails it.
        assertTrue(service.getBypassRules().stream().map(Reference::getModelKey)
                .anyMatch(rule.getModelKey()::equals));
    }

    @Test
    public void cloudL3VpnContextStoresItsBypassRule() throws Exception {
        run("l3vpn-bypass.sdm.txt", PM + "NSXPolicyManagerL3VpnContextStoreProgram=L3VpnContext");

        // Policy path of the context; the rule's path extends it with /bypass-rules/<id>, and each
        // guid has the form NSXPolicyManager:<kind>:<manager>:<path>.
        String context = "/infra/tier-0s/t0-1863/locale-services/default/l3vpn-context";
        assertBypassRule(1863, "NSXPolicyManager:L3VpnContext:nsx-1863.test:" + context,
                "NSXPolicyManager:L3VpnRule:nsx-1863.test:" + context + "/bypass-rules/bp1");
    }

    @Test
    public void onPremIPSecVpnServiceStoresItsBypassRule() throws Exception {
        run("ipsec-service-bypass.sdm.txt", PM + "onprem.IPSecVpnServiceStoreProgram=IPSecVpnService");

        String service = "/infra/tier-0s/t0-1864/locale-services/ls1/ipsec-vpn-services/vpn-1864";
        // Same guid pattern as the L3 VPN test, with an on-prem service path and the IPSecVpnRule
        // kind for the rule, while the service guid keeps the L3VpnContext kind.
        assertBypassRule(1864, "NSXPolicyManager:L3VpnContext:nsxp-1864.test:" + service,
                "NSXPolicyManager:IPSecVpnRule:nsxp-1864.test:" + service + "/bypass-rules/b1");
    }

    @Test
    public void checkPointServiceIsStoredAndItsGroupRefersToIt() throws Exception {
        // The service program and the group program run on one input so that the group's member
        // reference can point at the stored service.
        run("gf-service-group.sdm.txt", FW + "GenericFirewallServiceStoreConfigProgram=GenericFirewallService",
                FW + "GenericFirewallServiceGroupStoreConfigProgram=GenericFirewallServiceGroup");

        GenericFirewallServiceData service = get(1865, guid("smc-1865.test", "svc-https-alt"),
                ObjectType.CHECKPOINT_SERVICE);
        assertEquals("https-8443", service.getName());
        assertEquals("tcp", service.getProtocol());
        // The port set must hold exactly 8443; a set with any extra port is not equal to
        // Collections.singleton(8443).
        assertEquals(Collections.singleton(8443), service.getPortSet());
        GenericFirewallServiceGroupData group = get(1865, guid("smc-1865.test", "sg-web"),
                ObjectType.CHECKPOINT_SERVICE_GROUP);
        // Only the first member is checked, so the group may hold other members besides this
        // service.
        assertEquals(service.getModelKey(), group.getMembers().iterator().next().getModelKey());
    }

    @Test
    public void checkPointDynamicObjectIsStoredWithItsGatewayAndMember() throws Exception {
        run("gf-dynamic-object.sdm.txt", FW + "GenericFirewallAddressStoreConfigProgram=GenericFirewallAddress",
                FW + "GenericFirewallDynamicGroupStoreConfigProgram=GenericFirewallDynamicGroup");

        GenericFirewallDynamicGroupData dynamic = get(1866, guid("smc-1866.test", "dyn-app"),
                ObjectType.CHECKPOINT_DYNAMIC_OBJECT);
        assertEquals("app-dynamic", dynamic.getName());
        // Only the first device mapping is checked; its first scope must be a gateway, compared by
        // ObjectType number because the model key holds the type as a number.
        GenericFirewallDynamicGroupMapping mapping = dynamic.getDeviceMappings().iterator().next();
        assertEquals(ObjectType.CHECKPOINT_GATEWAY.getNumber(),
                mapping.getScopes().get(0).getModelKey().getObjectType());
        GenericFirewallAddressData host = get(1866, guid("smc-1866.test", "h-app"), ObjectType.CHECKPOINT_HOST);
        // The host is stored by the address program in the same run, and the mapping's first
        // member must carry that host's model key.
        assertEquals(host.getModelKey(), mapping.getMembers().iterator().next().getModelKey());
    }

    @Test
    public void sdWanPolicyKeepsItsServiceClassAndPriorities() throws Exception {
        // The spec is split across two string literals; joined, it routes
        // VeloCloudBusinessPolicyEntity to VeloCloudPolicyStoreConfigProgram.
        run("velo-policy-qos.sdm.txt", "com.pelvanix.programs.store.velocloud.VeloCloudPolicyStoreConfigProgram"
                + "=VeloCloudBusinessPolicyEntity");

        // The policy guid is three bracketed parts joined by hyphens and is written as a literal
        // rather than built by guid().
        VeloCloudBusinessPolicy policy = get(1867,
                "[https://vco-1867.test/portal]-[rule-1867]-[574]",
                ObjectType.VELOCLOUD_BUSINESS_POLICY);
        PolicyQoS qos = policy.getAction().getQos();
        // The receive and transmit schedulers are checked separately because the input gives them
        // different priorities, high and normal.
        assertEquals(SDWanPolicyEnums.QoSType.realtime, qos.getType());
        assertEquals(SDWanPolicyEnums.Priority.high, qos.getRxScheduler().getPriority());
        assertEquals(SDWanPolicyEnums.Priority.normal, qos.getTxScheduler().getPriority());
    }

    @Test
    public void sdWanPolicyKeepsItsRouteAndSourceOs() throws Exception {
        run("velo-policy-route.sdm.txt", "com.pelvanix.programs.store.velocloud.VeloCloudPolicyStoreConfigProgram"
                + "=VeloCloudBusinessPolicyEntity");

        VeloCloudBusinessPolicy policy = get(1877,
                "[https://vco-1877.test/portal]-[rule-1877]-[574]",
                ObjectType.VELOCLOUD_BUSINESS_POLICY);
        // The route details come from getEdge2Edge on the action, while the source OS comes from
        // the policy's match.
        PolicyRouteDetails route = policy.getAction().getEdge2Edge();
        assertEquals(SDWanPolicyEnums.LinkPolicy.fixed, route.getLinkPolicy());
        assertEquals(SDWanPolicyEnums.RoutePolicy.gateway, route.getRoutePolicy());
        assertEquals(SDWanPolicyEnums.ServiceGroup.ALL, route.getPreference());
        assertEquals(SDWanPolicyEnums.OS.WINDOWS, policy.getMatch().getSource().getOs());
    }

    @Test
    public void nsxtServerPoolKeepsItsAlgorithmAndLoadBalancerItsStatus() throws Exception {
        // The two NSX-T programs are routed by different SDM types, LbPoolEntity and
        // LbServiceEntity, over one input file.
        run("nsxt-pool-lb.sdm.txt", NSXT + "NSXTServerPoolStoreConfigProgram=LbPoolEntity",
                NSXT + "NSXTLoadBalancerStoreConfigProgram=LbServiceEntity");

        NSXTServerPool pool = get(1868, guid("nsxa-1868.test", "pool-oak"), ObjectType.NSXT_SERVER_POOL);
        assertEquals(GLBMethod.WEIGHTED_LEAST_CONNECTION, pool.getLbMethod());
        NSXTLoadBalancer lb = get(1868, guid("nsxa-1868.test", "lbs-elm"), ObjectType.NSXT_LOAD_BALANCER);
        // The status is read from the stored lbs-elm load balancer, not from the pool.
        assertEquals(NSXTLBStatus.PARTIALLY_UP, lb.getStatus());
    }
}
