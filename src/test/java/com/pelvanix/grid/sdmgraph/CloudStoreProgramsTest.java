/*
 * Runs the AWS, Azure and Kubernetes store programs through SDMGraphRunner on vendor objects
 * shaped as their collectors send them, then reads back what the programs stored. Each test builds
 * SDMs with sdm, whose payload is the JSON of a vendor-object map. run writes them in protobuf
 * text format to a temporary file, starts each "class=type" program spec against the example run
 * properties, runs the file and requires zero failures. The checks then open a fresh SessionUtils
 * over the in-memory config store and fetch objects by customer id, guid, object type and property
 * group. Where one program looks up what another stores, that program and its SDM come first.
 */
package com.pelvanix.grid.sdmgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.pelvanix.container.k8s.Namespace;
import com.pelvanix.container.k8s.ObjectMeta;
import com.pelvanix.container.k8s.Service;
import com.pelvanix.model.aws.core.AWSHostRuntime;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpnConnection;
import com.pelvanix.model.aws.core.AwsInterfaceRuntime;
import com.pelvanix.model.cloud.azure.core.AzureNetworkInterface;
import com.pelvanix.model.cloud.azure.core.AzureNetworkSecurityGroup;
import com.pelvanix.model.cloud.azure.core.AzureVirtualMachine;
import com.pelvanix.model.cloud.core.CloudFirewallRuleData;
import com.pelvanix.model.cloud.core.CloudService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.KubernetesNamespace;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.modelnew.aws.core.AWSSGFirewallRuleData;
import com.pelvanix.programs.store.aws.ec2.AWSSGStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.AWSVMStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.AWSVPCStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.AWSVpnConnectionStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.AWSVpnGatewayStoreConfigProgram;
import com.pelvanix.programs.store.cloud.CloudFirewallStoreConfigProgram;
import com.pelvanix.programs.store.cloud.CloudNetworkInterfaceStoreConfigProgram;
import com.pelvanix.programs.store.cloud.CloudSecurityGroupStoreConfigProgram;
import com.pelvanix.programs.store.cloud.CloudVMStoreConfigProgram;
import com.pelvanix.programs.store.vmware.kubernetes.K8SNamespaceStoreConfigProgram;
import com.pelvanix.programs.store.vmware.kubernetes.K8SServiceStoreConfigProgram;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.junit.Test;

/**
 * Runs the AWS, public-cloud, Kubernetes store programs through the start on vendor objects as
 * their collectors send them, and checks what they stored.
 */
public class CloudStoreProgramsTest {

    /**
     * Names of the two property groups an object is stored under. stored takes one of them as its
     * last argument, so the same guid can be read for its canonical config or its runtime state,
     * as the security-group test does for sg-1.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String RUNTIME = BaseCoreEntity.PropertyName._runtime.name();
    /**
     * Account id of every AWS vendor object here. The AWS programs put it at the front of each
     * guid, as in ACCOUNT + ":AWS_VPC:vpc-1", so the checks build guids the same way.
     */
    private static final String ACCOUNT = "111122223333";
    /**
     * Prefix of an Azure resource path. The security-group test puts it in front of nsg1, so both
     * the entity id and the stored guid carry the whole path, slashes included.
     */
    private static final String AZ = "/subscriptions/s1/resourceGroups/rg1/providers/Microsoft.Network/";
    /**
     * Writes each vendor-object map as the JSON text of an SDM payload. The maps are
     * LinkedHashMaps, so the keys are written in the order they were put.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Collects what the runner prints, which keeps it off the console. JUnit 4 makes a new
     * instance for each test method, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads examples/run.properties, relative to the working directory, and starts one program for
     * each "class=type" spec in the order given. The AWS tests list the VPC program first because
     * the programs after it look the VPC up.
     */
    private SDMGraphRunner runner(String... programs) throws Exception {
        Configuration properties = SDMGraphRunner.readProperties(new File("examples/run.properties"));
        SDMGraphRunner runner = new SDMGraphRunner(new PrintStream(output, true, "UTF-8"));
        for (String program : programs) {
            runner.start(program, properties);
        }
        return runner;
    }

    /**
     * A session over the MEMORY config store, reading as of the given time. The checks rely on
     * getOrCreateStore handing back the store the runner's programs wrote to.
     */
    private static SessionUtils session(long time) {
        return new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(
                ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY),
                DataModelFactory.createFromResources(), time, new ChangeEventQueue()));
    }

    private static <T> T stored(int customerId, String guid, ObjectType type, String group) throws Exception {
        // Uses a time just under Long.MAX_VALUE, so every SDM timestamp in these tests falls below
        // it and the latest stored version is read. The cast to T is unchecked, so a wrong
        // declared type fails only where the result is first used as that type.
        return (T) session(Long.MAX_VALUE - 1).get(customerId, guid, type, group).get();
    }

    /** JSON written with single quotes, for readability. */
    private static String json(String singleQuoted) {
        // Every single quote becomes a double quote, so the text may hold no apostrophe of its
        // own. For example, {'id': 'vm1'} becomes {"id": "vm1"}.
        return singleQuoted.replace('\'', '"');
    }

    /** A program and the SDM type it takes, as the graph routes the collector's SDMs to it. */
    private static String routed(Class<?> program, String type) {
        // For example, routed(AWSVPCStoreConfigProgram.class, "AWSVPCEntity") gives the fully
        // qualified class name, then "=", then AWSVPCEntity. The tests that name a program by a
        // string literal write the same form.
        return program.getName() + "=" + type;
    }

    /** One SDM of the type whose payload is the vendor object, as its collector sends it. */
    private static SelfDescribingMessageDO sdm(String type, int customerId, Map<String, Object> vendorObject)
            throws Exception {
        // The hash key is set to the type and the timestamp is fixed. Two SDMs of the same entity
        // therefore differ only where a test changes them through toBuilder, by giving a later
        // timestamp or adding a payload.
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId).setSourceId("collector-1")
                .setTimestamp(1700000000000L).setHashKey(type).setType(type)
                .addPayloads(ByteString.copyFromUtf8(JSON.writeValueAsString(vendorObject))).build();
    }

    /** Runs the programs in one run on the SDMs, through an input file, and checks that none failed. */
    private void run(List<SelfDescribingMessageDO> sdms, String... programs) throws Exception {
        File input = File.createTempFile("cloud", ".sdm.txt");
        // The file is removed when the JVM exits, not here, so it is still there when readSDMs
        // reads it below.
        input.deleteOnExit();
        // Each SDM is printed in protobuf text format, and the SDMs are joined by "---" lines, the
        // form readSDMs reads back in the same order.
        Files.write(input.toPath(), sdms.stream().map(TextFormat.printer()::printToString)
                .collect(Collectors.joining("---\n")).getBytes(StandardCharsets.UTF_8));
        SDMGraphRunner runner = runner(programs);
        runner.run(SDMGraphRunner.readSDMs(input));
        // A failed SDM is counted by the runner rather than thrown. Without this check, a failing
        // program would show up only later, as a missing or wrong stored object.
        assertEquals(0, runner.failures());
    }

    /**
     * entityData and extra are JSON texts nested as string values, so the outer JSON carries them
     * escaped rather than as objects. A null extra stays a JSON null.
     */
    private static Map<String, Object> aws(String entityId, String entityData, String extra) {
        Map<String, Object> vendorObject = new LinkedHashMap<>();
        vendorObject.put("accountId", ACCOUNT);
        vendorObject.put("entityId", entityId);
        vendorObject.put("entityData", json(entityData));
        vendorObject.put("extra", extra == null ? null : json(extra));
        return vendorObject;
    }

    /**
     * The shape shared by the Azure and Kubernetes objects. entityData is passed through
     * unchanged: JSON text for Azure, Base64 protobuf bytes for Kubernetes. The hash key repeats
     * the entity id, and the Kubernetes tests pass a null vendorType.
     */
    private static Map<String, Object> vendor(String vendorType, String managerId, String entityId, String entityData) {
        Map<String, Object> vendorObject = new LinkedHashMap<>();
        vendorObject.put("vendorType", vendorType);
        vendorObject.put("managerId", managerId);
        vendorObject.put("entityType", "entity");
        vendorObject.put("entityId", entityId);
        vendorObject.put("hashKey", entityId);
        vendorObject.put("entityData", entityData);
        return vendorObject;
    }

    /** The VPC that the instances and security groups of the tests are in. */
    private static SelfDescribingMessageDO vpc(int customerId) throws Exception {
        // vpc-1 in us-east-1 with no route tables. Tests that store an instance or a security
        // group inside vpc-1 send this SDM first.
        return sdm("AWSVPCEntity", customerId, aws("vpc-1", "{'vpc': {'vpcId': 'vpc-1', 'cidrBlock': "
                + "'10.0.0.0/16', 'state': 'available'}, 'region': 'us-east-1', 'routeTables': []}", null));
    }

    /** The VPC store program, ahead of the program that stores what is in the VPC. */
    private static final String VPC_PROGRAM = routed(AWSVPCStoreConfigProgram.class, "AWSVPCEntity");

    @Test
    public void awsVpcGetsItsHostWithRuntime() throws Exception {
        // Only the VPC program runs. From the one VPC SDM it stores both the VPC and a host.
        run(Collections.singletonList(vpc(1001)), VPC_PROGRAM);

        AWSVPC vpc = stored(1001, ACCOUNT + ":AWS_VPC:vpc-1", ObjectType.AWS_VPC, CANONICAL);
        // The VPC's host reference uses the AWS_HOST type in its guid but keeps the VPC's own id,
        // vpc-1.
        assertEquals(ACCOUNT + ":AWS_HOST:vpc-1", vpc.getHost().getObjectGuid());
        // The host is read in its runtime group, so the program has to write runtime data for it,
        // not only the reference on the VPC.
        assertNotNull(stored(1001, ACCOUNT + ":AWS_HOST:vpc-1", ObjectType.AWS_HOST, RUNTIME));
    }

    @Test
    public void awsInstanceReferencesItsSecurityGroupAndStoresItsInterface() throws Exception {
        // The VPC SDM and the VPC program both come first, so vpc-1 is already stored when the
        // instance program resolves the instance's vpcId. The extra JSON carries the netmask apart
        // from entityData.
        run(Arrays.asList(vpc(1002), sdm("AWSVMEntity", 1002, aws("i-1", "{'instanceId': 'i-1', 'instanceType': 't2.micro', "
                + "'state': {'name': 'running'}, 'placement': {'availabilityZone': 'us-east-1a'}, 'vpcId': 'vpc-1', "
                + "'securityGroups': [{'groupId': 'sg-1'}], 'networkInterfaces': [{'networkInterfaceId': 'eni-1', "
                + "'subnetId': 'subnet-1', 'groups': [], 'privateIpAddresses': [{'privateIpAddress': '10.0.1.10'}]}]}",
                "{'netmask': '24'}"))), VPC_PROGRAM, routed(AWSVMStoreConfigProgram.class, "AWSVMEntity"));

        AWSInstanceData vm = stored(1002, ACCOUNT + ":AWS_INSTANCE:i-1", ObjectType.AWS_INSTANCE, CANONICAL);
        // The power state is taken from state.name in the instance data.
        assertEquals("running", vm.getRuntime().getPowerState());
        // No group SDM is sent, so sg-1 exists here only as a guid reference built from the
        // instance's securityGroups entry.
        assertEquals(ACCOUNT + ":AWS_SECURITY_GROUP:sg-1", vm.getSecurityGroups().iterator().next().getObjectGuid());
        // The interface guid joins the instance id and the interface id with a comma after the
        // AWS_INTERFACE type. The interface is read in its runtime group.
        AwsInterfaceRuntime nic = stored(1002, ACCOUNT + ":AWS_INTERFACE:i-1,eni-1", ObjectType.AWS_INTERFACE, RUNTIME);
        assertNotNull(nic.getGoTransEntity());
    }

    @Test
    public void awsSecurityGroupStoresItsMembersAndRuntime() throws Exception {
        // sg-1 in vpc-1 has one inbound rule for TCP port 22 whose peer is another group, sg-2. It
        // also has one member instance, given only by id and name under associatedVMs.
        run(Arrays.asList(vpc(1003), sdm("AWSSGEntity", 1003, aws("sg-1", "{'securityGroup': {'groupId': 'sg-1', 'groupName': "
                + "'web', 'vpcId': 'vpc-1', 'ipPermissions': [{'ipProtocol': 'tcp', 'fromPort': 22, 'toPort': 22, "
                + "'ipRanges': [], 'userIdGroupPairs': [{'groupId': 'sg-2'}]}], 'ipPermissionsEgress': []}, "
                + "'associatedVMs': [{'objectId': 'i-1', 'name': 'web-1'}], 'associatedVnics': []}", null))),
                VPC_PROGRAM, routed(AWSSGStoreConfigProgram.class, "AWSSGEntity"));

        String guid = ACCOUNT + ":AWS_SECURITY_GROUP:sg-1";
        AWSSecurityGroup group = stored(1003, guid, ObjectType.AWS_SECURITY_GROUP, CANONICAL);
        // The member's name comes from associatedVMs, since no instance SDM is sent.
        assertEquals("web-1", group.getMembers().iterator().next().getName());
        assertNotNull(stored(1003, guid, ObjectType.AWS_SECURITY_GROUP, RUNTIME));
        // the peer group of the SSH rule is referenced by its own guid
        AWSSGFirewallRuleData ssh = stored(1003, ACCOUNT + ":sg-1:tcp_22_Inbound", ObjectType.AWS_FIREWALL_RULE,
                CANONICAL);
        // The rule is read under the account, the group id and protocol_port_direction, here
        // tcp_22_Inbound, all built from the single ipPermissions entry.
        assertEquals(ACCOUNT + ":AWS_SECURITY_GROUP:sg-2", ssh.getSources().iterator().next().getObjectGuid());
    }

    @Test
    public void awsVpnConnectionReferencesTheSessionsItStores() throws Exception {
        // One tunnel of the customer gateway configuration. %s takes the gateway side's outside
        // address, so the two formats below give two tunnels that differ only there.
        String tunnel = "<ipsec_tunnel><customer_gateway><tunnel_outside_address><ip_address>203.0.113.10</ip_address>"
                + "</tunnel_outside_address></customer_gateway><vpn_gateway><tunnel_outside_address><ip_address>%s"
                + "</ip_address></tunnel_outside_address></vpn_gateway></ipsec_tunnel>";
        // The configuration is spliced into entityData between single quotes. It holds no single
        // quote of its own, so json leaves its content as it is.
        String config = "<vpn_connection>" + String.format(tunnel, "52.0.0.1") + String.format(tunnel, "52.0.0.2")
                + "</vpn_connection>";
        // The gateway names vpn-1 in vpnConnectionIds, and the gateway program is started before
        // the connection program.
        run(Arrays.asList(sdm("AWSVpnGatewayEntity", 1004, aws("vgw-1", "{'vpnGateway': {'vpnGatewayId': 'vgw-1', "
                + "'state': 'available', 'vpcAttachments': []}, 'vpnConnectionIds': ['vpn-1']}", null)),
                sdm("AWSVpnConnectionEntity", 1004, aws("vpn-1", "{'vpnConnection': {'vpnConnectionId': "
                + "'vpn-1', 'vpnGatewayId': 'vgw-1', 'state': 'available', 'customerGatewayConfiguration': '" + config
                + "', 'routes': []}, 'customerGateway': {'customerGatewayId': 'cgw-1', 'ipAddress': '203.0.113.10'}}",
                null))), routed(AWSVpnGatewayStoreConfigProgram.class, "AWSVpnGatewayEntity"),
                routed(AWSVpnConnectionStoreConfigProgram.class, "AWSVpnConnectionEntity"));

        AWSVpnConnection vpn = stored(1004, ACCOUNT + ":AWS_VPN_CONNECTION:vpn-1", ObjectType.AWS_VPN_CONNECTION,
                CANONICAL);
        // One session is stored for each ipsec_tunnel element: two tunnels give two sessions.
        assertEquals(2, vpn.getAwsIPSecVPNsessions().size());
        for (Reference session : vpn.getAwsIPSecVPNsessions()) {
            // The guid is the assertion message, so a failure names the session that is referenced
            // but not stored.
            assertNotNull(session.getObjectGuid(), stored(1004, session.getObjectGuid(),
                    ObjectType.AWS_ROUTE_BASED_IPSEC_VPN_SESSION, CANONICAL));
        }
    }

    @Test
    public void azureVirtualMachineIsStoredAsCloudVm() throws Exception {
        // An Azure VM as the shared cloud VM program receives it: vendor AZURE, manager s1, and
        // one network interface id in nicIdsList.
        run(Collections.singletonList(sdm("CloudVirtualMachine", 1005, vendor("AZURE", "s1", "vm1", json("{'id': 'vm1', 'name': 'vm1', "
                + "'powerState': 'running', 'size': 'Standard_D2s_v3', 'region': 'eastus', 'cloudNetwork': 'vnet1', "
                + "'nicIdsList': ['nic1']}")))), routed(CloudVMStoreConfigProgram.class, "CloudVirtualMachine"));

        // Azure guids take the form vendor:type:id. The generic CloudVirtualMachine SDM is stored
        // under the Azure VM object type.
        AzureVirtualMachine vm = stored(1005, "AZURE:CLOUD_VIRTUAL_MACHINE:vm1", ObjectType.AZURE_VIRTUAL_MACHINE,
                CANONICAL);
        assertEquals("eastus", vm.getRegion());
        // The payload has no core-count field. The check expects 2 cores for the size
        // Standard_D2s_v3.
        assertEquals(2, vm.getCpuInfo().getCpuCores());
        // No interface SDM is sent, so nic1 exists here only as a reference built from nicIdsList.
        assertEquals("AZURE:CLOUD_NETWORK_INTERFACE:nic1", vm.getVnics().iterator().next().getObjectGuid());
    }

    @Test
    public void azureNetworkInterfaceIsStoredAsCloudInterface() throws Exception {
        // The interface names its VM and has one IP configuration with a private address and a
        // security group.
        run(Collections.singletonList(sdm("CloudNetworkInterface", 1006, vendor("AZURE", "s1", "nic1", json("{'id': 'nic1', "
                + "'name': 'nic1', 'vm': 'vm1', 'vnet': 'vnet1', 'subnet': 'web', 'ipConfigsList': [{'privateIp': "
                + "'10.1.1.4', 'securityGroupsList': ['nsg1']}]}")))),
                routed(CloudNetworkInterfaceStoreConfigProgram.class, "CloudNetworkInterface"));

        AzureNetworkInterface nic = stored(1006, "AZURE:CLOUD_NETWORK_INTERFACE:nic1",
                ObjectType.AZURE_NETWORK_INTERFACE, CANONICAL);
        // connectedTo is the guid built from the vm field with the cloud VM type.
        assertEquals("AZURE:CLOUD_VIRTUAL_MACHINE:vm1", nic.getConnectedTo().getObjectGuid());
        assertEquals("10.1.1.4", nic.getIpAddresses().iterator().next().getIpAddress());
    }

    @Test
    public void azureSecurityGroupIsStoredAsCloudGroup() throws Exception {
        // The group's id is the whole resource path, in both entityId and the payload's id field.
        run(Collections.singletonList(sdm("CloudSecurityGroup", 1007, vendor("AZURE", "s1", AZ + "nsg1", json("{'id': '"
                + AZ + "nsg1', 'name': 'nsg1', 'vnetId': 'vnet1', 'nicIdsList': ['nic1']}")))),
                routed(CloudSecurityGroupStoreConfigProgram.class, "CloudSecurityGroup"));

        AzureNetworkSecurityGroup nsg = stored(1007, "AZURE:CLOUD_SECURITY_GROUP:" + AZ + "nsg1",
                ObjectType.AZURE_NETWORK_SECURITY_GROUP, CANONICAL);
        // The member is the interface from nicIdsList, referenced by its interface guid.
        assertEquals("AZURE:CLOUD_NETWORK_INTERFACE:nic1", nsg.getMembers().iterator().next().getObjectGuid());
    }

    @Test
    public void azureFirewallStoresRulesWhoseAnyPortIsAStar() throws Exception {
        // One inbound TCP allow rule whose source addresses and source ports are both "*" and
        // whose destination port is 443.
        run(Collections.singletonList(sdm("CloudFirewall", 1008, vendor("AZURE", "s1", "nsg1", json("{'id': 'nsg1', "
                + "'name': 'nsg1', 'firewallRulesList': [{'id': 'https', 'name': 'https', 'action': 'Allow', "
                + "'direction': 'Inbound', 'priority': '100', 'protocol': 'Tcp', 'sourceIpAddressesList': ['*'], "
                + "'sourcePortsList': ['*'], 'destinationIpAddressesList': ['10.1.1.0/24'], "
                + "'destinationPortsList': ['443']}]}")))), routed(CloudFirewallStoreConfigProgram.class, "CloudFirewall"));

        CloudFirewallRuleData rule = stored(1008, "AZURE:CLOUD_FIREWALL_RULE:https", ObjectType.AZURE_FIREWALL_RULE,
                CANONICAL);
        // A source address list of "*" makes the rule match any source.
        assertTrue(rule.isAnySource());
        // The service is read by the guid the rule refers to, so the check does not depend on how
        // that guid is built.
        CloudService service = stored(1008, rule.getServices().iterator().next().getObjectGuid(),
                ObjectType.CLOUD_SERVICE, CANONICAL);
        // Destination port 443 goes into the port set.
        assertTrue(service.getPortSet().contains(443));
        // The "*" source port leaves the source port set empty; no number is added for it.
        assertTrue(service.getSrcPortSet().isEmpty());
    }

    @Test
    public void kubernetesServiceReferencesTheStoredNamespace() throws Exception {
        // Both the namespace and the service carry cluster prod and namespace shop in their
        // metadata, which ties the service to the namespace.
        ObjectMeta.Builder meta = ObjectMeta.newBuilder().setCluster("prod").setNamespace("shop");
        // The namespace's metadata is built from a clone carrying the name shop. The service then
        // sets name web and uid svc-1 on the shared builder itself. Each payload is the protobuf's
        // bytes in Base64.
        run(Arrays.asList(sdm("KubernetesNamespace", 1009, vendor(null, "nsxt.example", "shop", Base64.getEncoder()
                .encodeToString(Namespace.newBuilder().setMetaData(meta.clone().setName("shop")).build().toByteArray()))),
                sdm("KubernetesService", 1009, vendor(null, "nsxt.example", "svc-1", Base64.getEncoder()
                .encodeToString(Service.newBuilder().setMetaData(meta.setName("web").setUid("svc-1"))
                        .setType("ClusterIP").build().toByteArray())))),
                routed(K8SNamespaceStoreConfigProgram.class, "KubernetesNamespace"),
                routed(K8SServiceStoreConfigProgram.class, "KubernetesService"));

        // Kubernetes guids come from VMwareModelUtils.getObjectGuid of the entity id and the
        // manager id. The check builds the namespace guid the same way.
        KubernetesService service = stored(1009, VMwareModelUtils.getObjectGuid("svc-1", "nsxt.example"),
                ObjectType.KUBERNETES_SERVICE, CANONICAL);
        assertEquals(VMwareModelUtils.getObjectGuid("shop", "nsxt.example"), service.getNamespace().getObjectGuid());
    }

    /** An AWS instance in the VPC, with no groups or interfaces. */
    private static Map<String, Object> instance(String instanceId, String vpcId) {
        // Puts the ids into the instance JSON. securityGroups and networkInterfaces are empty, so
        // the VPC is the only other object the instance names.
        return aws(instanceId, "{'instanceId': '" + instanceId + "', 'instanceType': 't2.micro', 'state': {'name': "
                + "'running'}, 'placement': {'availabilityZone': 'us-east-1a'}, 'vpcId': '" + vpcId + "', "
                + "'securityGroups': [], 'networkInterfaces': []}", "{'netmask': '24'}");
    }

    @Test
    public void awsInstanceWaitingForItsVpcLeavesTheNextInstanceOfItsMessageStored() throws Exception {
        // one message of two instances: the first in a VPC that is not stored yet, the second in vpc-1
        SelfDescribingMessageDO instances = sdm("AWSVMEntity", 4121, instance("i-41", "vpc-2")).toBuilder()
                .addPayloads(ByteString.copyFromUtf8(JSON.writeValueAsString(instance("i-42", "vpc-1")))).build();
        // vpc-2 is never sent. When the instance program handles the two-payload message, i-41's
        // VPC cannot be found but i-42's can.
        run(Arrays.asList(vpc(4121), instances), VPC_PROGRAM, routed(AWSVMStoreConfigProgram.class, "AWSVMEntity"));

        // Only i-42 is checked. The test needs the unresolved first payload not to stop the second
        // payload of the same SDM from being stored.
        assertNotNull(stored(4121, ACCOUNT + ":AWS_INSTANCE:i-42", ObjectType.AWS_INSTANCE, CANONICAL));
    }

    @Test
    public void azureNetworkInterfaceDetachedFromItsVmNoLongerNamesIt() throws Exception {
        // %s either inserts the vm field or nothing, so the two reports differ only in whether the
        // interface names vm41.
        String nic = "{'id': 'nic41', 'name': 'nic41', %s'vnet': 'vnet1', 'subnet': 'web', 'ipConfigsList': []}";
        // The second SDM's timestamp is 60 000 ms after the default one, so it is the newer
        // version when both are read as of the same time.
        run(Arrays.asList(sdm("CloudNetworkInterface", 4122, vendor("AZURE", "s1", "nic41",
                        json(String.format(nic, "'vm': 'vm41', ")))),
                sdm("CloudNetworkInterface", 4122, vendor("AZURE", "s1", "nic41", json(String.format(nic, ""))))
                        .toBuilder().setTimestamp(1700000060000L).build()),
                routed(CloudNetworkInterfaceStoreConfigProgram.class, "CloudNetworkInterface"));

        AzureNetworkInterface stored = stored(4122, "AZURE:CLOUD_NETWORK_INTERFACE:nic41",
                ObjectType.AZURE_NETWORK_INTERFACE, CANONICAL);
        // The later report has no vm field, so the stored interface must drop its VM reference
        // rather than keep the earlier one.
        assertEquals(null, stored.getConnectedTo());
    }

    @Test
    public void azureNetworkInterfaceReportedWithANewAddressNoLongerHasItsOldOne() throws Exception {
        // Only the private IP changes between the two reports.
        String nic = "{'id': 'nic42', 'name': 'nic42', 'vnet': 'vnet1', 'subnet': 'web', 'ipConfigsList': "
                + "[{'privateIp': '%s'}]}";
        run(Arrays.asList(sdm("CloudNetworkInterface", 4126, vendor("AZURE", "s1", "nic42",
                        json(String.format(nic, "10.1.1.4")))),
                sdm("CloudNetworkInterface", 4126, vendor("AZURE", "s1", "nic42", json(String.format(nic, "10.1.1.5"))))
                        .toBuilder().setTimestamp(1700000060000L).build()),
                routed(CloudNetworkInterfaceStoreConfigProgram.class, "CloudNetworkInterface"));

        AzureNetworkInterface stored = stored(4126, "AZURE:CLOUD_NETWORK_INTERFACE:nic42",
                ObjectType.AZURE_NETWORK_INTERFACE, CANONICAL);
        // The list must hold just the later address. Had the earlier address been kept beside it,
        // the list would have two entries.
        assertEquals(Collections.singletonList("10.1.1.5"), stored.getIpAddresses().stream()
                .map(ip -> ip.getIpAddress()).collect(Collectors.toList()));
    }

    @Test
    public void awsSubnetKeepsTheCountOfItsAvailableAddresses() throws Exception {
        // The subnet program is named by its class string rather than through routed.
        run(Collections.singletonList(sdm("AWSSubnetEntity", 4123, aws("subnet-41", "{'routeTableId': 'rtb-1', "
                + "'subnet': {'subnetId': 'subnet-41', 'vpcId': 'vpc-1', 'availabilityZone': 'us-east-1a', 'state': "
                + "'available', 'cidrBlock': '10.0.41.0/24', 'availableIpAddressCount': 251}}", null))),
                "com.pelvanix.programs.store.aws.ec2.AWSSubnetStoreConfigProgram=AWSSubnetEntity");

        com.pelvanix.model.aws.core.AWSSubnet subnet = stored(4123, ACCOUNT + ":AWS_SUBNET:subnet-41",
                ObjectType.AWS_SUBNET, CANONICAL);
        // The count comes from availableIpAddressCount inside the subnet data.
        assertEquals(251, subnet.getAvailableIpCount());
    }

    @Test
    public void awsVpcNearItsGroupLimitIsReportedThoughAnotherVpcOfTheCountIsNotStoredYet() throws Exception {
        // 460 groups in each of two VPCs, over the warning at 90% of 500: vpc-9 is not stored yet, vpc-1 is
        run(Arrays.asList(vpc(4124), sdm("AWSSGCountEntity", 4124, aws("sgcount-us-east-1", "{'region': 'us-east-1', "
                + "'vpcSGCountMap': {'vpc-9': 460, 'vpc-1': 460}, 'sgInboundRuleCountMap': {}, "
                + "'sgOutboundRuleCountMap': {}}", null))), VPC_PROGRAM,
                "com.pelvanix.programs.store.aws.ec2.AWSSGCountEventProcessor=AWSSGCountEntity");

        // The event guid carries no account prefix, only the VPC id and the object type. Only
        // vpc-1's event is checked: vpc-9 in the same count map is not stored, and that must not
        // stop vpc-1's event.
        assertNotNull(stored(4124, "AWSVPCSGLimitEvent:vpc-1:AWS_SECURITY_GROUP", ObjectType.AWSVPCSGLimitEvent,
                CANONICAL));
    }

    @Test
    public void awsVpnConnectionKeepsTheTunnelsBesideOneWithoutItsOutsideAddress() throws Exception {
        // %s fills the whole vpn_gateway element, so a tunnel can be given with or without its
        // outside address.
        String tunnel = "<ipsec_tunnel><customer_gateway><tunnel_outside_address><ip_address>203.0.113.41</ip_address>"
                + "</tunnel_outside_address></customer_gateway><vpn_gateway>%s</vpn_gateway></ipsec_tunnel>";
        // the first tunnel's gateway side has no outside address yet
        String config = "<vpn_connection>" + String.format(tunnel, "") + String.format(tunnel, "<tunnel_outside_address>"
                + "<ip_address>52.0.41.2</ip_address></tunnel_outside_address>") + "</vpn_connection>";
        // The same gateway-then-connection setup as the two-tunnel test, under other ids.
        run(Arrays.asList(sdm("AWSVpnGatewayEntity", 4125, aws("vgw-41", "{'vpnGateway': {'vpnGatewayId': 'vgw-41', "
                + "'state': 'available', 'vpcAttachments': []}, 'vpnConnectionIds': ['vpn-41']}", null)),
                sdm("AWSVpnConnectionEntity", 4125, aws("vpn-41", "{'vpnConnection': {'vpnConnectionId': "
                + "'vpn-41', 'vpnGatewayId': 'vgw-41', 'state': 'available', 'customerGatewayConfiguration': '" + config
                + "', 'routes': []}, 'customerGateway': {'customerGatewayId': 'cgw-41', 'ipAddress': '203.0.113.41'}}",
                null))), routed(AWSVpnGatewayStoreConfigProgram.class, "AWSVpnGatewayEntity"),
                routed(AWSVpnConnectionStoreConfigProgram.class, "AWSVpnConnectionEntity"));

        AWSVpnConnection vpn = stored(4125, ACCOUNT + ":AWS_VPN_CONNECTION:vpn-41", ObjectType.AWS_VPN_CONNECTION,
                CANONICAL);
        // Only the second tunnel, which has the gateway side's outside address, gives a session.
        // The first is left out without losing the second.
        assertEquals(1, vpn.getAwsIPSecVPNsessions().size());
    }

    @Test
    public void awsDxGatewayKeepsItsFourByteAsn() throws Exception {
        // amazonSideAsn is 4200000001, above Integer.MAX_VALUE (2147483647), so only a long can
        // hold it.
        run(Collections.singletonList(sdm("AWSDXGatewayEntity", 4127, aws("dxgw-41", "{'directConnectGateway': "
                + "{'directConnectGatewayId': 'dxgw-41', 'directConnectGatewayName': 'colo-41', 'amazonSideAsn': "
                + "4200000001, 'directConnectGatewayState': 'available'}, 'dxGatewayAssociations': []}", null))),
                "com.pelvanix.programs.store.aws.directconnect.AWSDXGatewayStoreConfigProgram=AWSDXGatewayEntity");

        com.pelvanix.model.aws.core.AWSDXGateway gateway = stored(4127, ACCOUNT + ":AWS_DX_GATEWAY:dxgw-41",
                ObjectType.AWS_DX_GATEWAY, CANONICAL);
        // The stored ASN must equal the reported one, with no overflow to a negative int.
        assertEquals(4200000001L, gateway.getAsn());
    }

    @Test
    public void kubernetesClusterListingNoneAmongItsAddressesKeepsOnlyItsAddress() throws Exception {
        // The cluster reports one real address and then the literal none, both through
        // addIpAddress.
        run(Collections.singletonList(sdm("KubernetesCluster", 41055, vendor(null, "nsxt.example", "cl-41",
                Base64.getEncoder().encodeToString(com.pelvanix.container.k8s.Cluster.newBuilder().setUid("cl-41")
                        .setName("cl-41").addIpAddress("10.41.0.55").addIpAddress("none").build().toByteArray())))),
                routed(com.pelvanix.programs.store.vmware.kubernetes.K8SClusterStoreConfigProgram.class, "KubernetesCluster"));

        com.pelvanix.model.core.kubernetes.KubernetesCluster cluster = stored(41055, VMwareModelUtils.getObjectGuid("cl-41",
                "nsxt.example"), ObjectType.KUBERNETES_CLUSTER, CANONICAL);
        // The none entry does not become an address, so one remains.
        assertEquals(1, cluster.getIpAddresses().size());
        assertEquals("10.41.0.55", cluster.getIpAddresses().iterator().next().getIpAddress());
    }

    @Test
    public void kubernetesClusterWhoseManagerIdIsAUrlReferencesItsStoredManager() throws Exception {
        // the NSX-T manager program stores the manager under the host name of the same manager id
        String managerId = "https://nsxt.example:443";
        // All three SDMs give the URL as managerId. The manager's own SDM has the bare host name
        // as its entity id.
        run(Arrays.asList(sdm("NodePropertiesEntity", 41056, vendor(null, managerId, "nsxt.example",
                        json("{'product_version': '3.2.0'}"))),
                sdm("KubernetesCluster", 41056, vendor(null, managerId, "cl-42", Base64.getEncoder().encodeToString(
                        com.pelvanix.container.k8s.Cluster.newBuilder().setUid("cl-42").setName("cl-42").build().toByteArray()))),
                sdm("KubernetesNamespace", 41056, vendor(null, managerId, "shop", Base64.getEncoder().encodeToString(Namespace
                        .newBuilder().setMetaData(ObjectMeta.newBuilder().setCluster("cl-42").setName("shop")).build().toByteArray())))),
                routed(com.pelvanix.programs.store.vmware.management.NSXTManagerConfigStoreProgram.class, "NodePropertiesEntity"),
                routed(com.pelvanix.programs.store.vmware.kubernetes.K8SClusterStoreConfigProgram.class, "KubernetesCluster"),
                routed(K8SNamespaceStoreConfigProgram.class, "KubernetesNamespace"));

        // The cluster's guid is built from the full URL manager id, yet its manager reference is
        // the bare host name.
        com.pelvanix.model.core.kubernetes.KubernetesCluster cluster = stored(41056, VMwareModelUtils.getObjectGuid("cl-42",
                managerId), ObjectType.KUBERNETES_CLUSTER, CANONICAL);
        assertEquals("nsxt.example", cluster.getManager().getObjectGuid());
        KubernetesNamespace namespace = stored(41056, VMwareModelUtils.getObjectGuid("shop", managerId),
                ObjectType.KUBERNETES_NAMESPACE, CANONICAL);
        // The namespace follows the same split: its guid comes from the URL, and its manager
        // reference is the host name.
        assertEquals("nsxt.example", namespace.getManager().getObjectGuid());
    }
}
