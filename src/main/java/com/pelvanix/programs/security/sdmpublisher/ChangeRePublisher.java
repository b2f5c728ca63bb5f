package com.pelvanix.programs.security.sdmpublisher;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.change.ChangeEventProcessor;
import com.pelvanix.events.change.ProcessorResult;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffObject;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.core.utils.DiffUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-publishes change events as SDMs of remapped types. UPDATE_MAP is keyed by object type and
 * property path, and CREATE_MAP is keyed by object type, then getter name. Both maps are filled
 * once during class initialization.
 */
public class ChangeRePublisher implements ChangeEventProcessor {
    /**
     * Logger
     */
    protected final Logger  logger           = LoggerFactory.getLogger(getClass());

    /**
     * Class to store pair of path and model type
     */
    private static class PMTPair {
        /**
         * path
         */
        String path;
        
        /**
         * Mapped type
         */
        String mappedType;
        
        /**
         * Property group
         */
        String propertyGroup = BaseCoreEntity.PropertyName._canonical.name();
        
        /**
         * Constructor
         */
        PMTPair(String path, String mappedType) {
            // propertyGroup keeps its default, the canonical group.
            this.path = path;
            this.mappedType = mappedType;
        }
        
        /**
         * Constructor
         */
        PMTPair(String path, String mappedType, String propertyGroup) {
            // Used when the getter's value must be read from another group, as SECURITY_TAG does
            // with _runtime.
            this.path = path;
            this.mappedType = mappedType;
            this.propertyGroup = propertyGroup;
        }
    }

    /**
     * Map for specific created object types: this is final
     */
    private static final Map<ObjectType, SetMultimap<String, PMTPair>>  CREATE_MAP  = new HashMap<>();
    
    /**
     * Private final map to remap the property path to the model type
     */
    private static final SetMultimap<String, String>  UPDATE_MAP  = HashMultimap.create();
    
    /**
     * Name property
     */
    private static final String NAME_PROPERTY = "name";
    
    /**
     * Delimiter to define the map key
     */
    public static final String DELIMITER = ":";
    
    /**
     * Priority
     */
    private int     priority;

    /**
     * Property path
     */
    private String  propertyPath;

    /**
     * Perform initialization of the map here
     */
    static {
        // Both maps are declared above this block, so their initializers have already run when it
        // executes. Moving this block above those declarations would make the add methods hit null
        // maps during class loading.
        intializeCreateMap();
        intializeUpdateMap();
    }

    /**
     * Initialize the create map here
     */
    private static void intializeCreateMap() {
        // DFW create map
        addToCreateMap(ObjectType.DISTRIBUTED_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // PANDFW create map
        addToCreateMap(ObjectType.PAN_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // CheckPoint create map
        addToCreateMap(ObjectType.CHECKPOINT_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // NSXT Firewall create map
        addToCreateMap(ObjectType.NSXT_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // PolicyManager create map
        addToCreateMap(ObjectType.POLICYMANAGER_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // FortiNet policy package create map
        addToCreateMap(ObjectType.FORTINET_POLICY_PACKAGE, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // PolicyManager Rule create map
        addToCreateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, "getRuleReference", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // FortiNet Policy create map
        addToCreateMap(ObjectType.FORTINET_POLICY, "getRuleReference", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // FortiNet realized Policy create map
        addToCreateMap(ObjectType.FORTINET_REALIZED_POLICY, "getRuleReference", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // AWS FirewallRule create map
        addToCreateMap(ObjectType.AWS_FIREWALL, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        // AZURE Network Security Group create map
        addToCreateMap(ObjectType.AZURE_NETWORK_SECURITY_GROUP, "getAllDistributedRules", new PMTPair("fwRule", "com.pelvanix.model.change.firewall.rule"));
        
        // VM create map
        addToCreateMap(ObjectType.VM, "getVnics", new PMTPair("vnics", "com.pelvanix.model.change.vm.vnic"));
        // AWS VM Instance create map
        addToCreateMap(ObjectType.AWS_INSTANCE, "getVnics", new PMTPair("vnics", "com.pelvanix.model.change.vm.vnic"));
        // AZURE VM create map
        addToCreateMap(ObjectType.AZURE_VIRTUAL_MACHINE, "getVnics", new PMTPair("vnics", "com.pelvanix.model.change.vm.vnic"));
        // VM create map
        addToCreateMap(ObjectType.VM, "getDatacenter", new PMTPair("datacenter", "com.pelvanix.model.change.vm.datacenter"));
        // VM create map
        addToCreateMap(ObjectType.VM, "getResourcePool", new PMTPair("resourcePool", "com.pelvanix.model.change.vm.resourcepool"));
        // Host create map
        addToCreateMap(ObjectType.HOST, "getVirtualMachines", new PMTPair("virtualMachines", "com.pelvanix.model.change.host.vm"));
        // DVPG create map
        addToCreateMap(ObjectType.DVPG, "getVnics", new PMTPair("_vnics", "com.pelvanix.model.change.dvpg.vnic"));
        // Cluster create map
        addToCreateMap(ObjectType.CLUSTER, "getHosts", new PMTPair("_hosts", "com.pelvanix.model.change.cluster.host"));
        // GO translation vNIC create map
        addToCreateMap(ObjectType.VNIC_GO_TRANSLATION_ENTITY, "getGroupingObjects", new PMTPair(VnicGOTranslationEntity.FieldsEnum.GROUPINGOBJECTS.getFieldName(), "com.pelvanix.model.change.vnic.groupingobject"));
        
        // PAN manager to trigger PAN Firewall translation
        addToCreateMap(ObjectType.PAN_MANAGER, "getNsxManager", new PMTPair(PANManager.FieldsEnum.NSXMANAGER.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        // create map for nsxv manager to trigger PAN Firewall translation
        addToCreateMap(ObjectType.NSX_MANAGER, "getManagerAssociation", new PMTPair("MANAGER_ASSOCIATION", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        // create map for nsxt manager to trigger PAN Firewall translation
        addToCreateMap(ObjectType.NSXT_MANAGER, "getAssociatedManagers", new PMTPair("MANAGER_ASSOCIATION", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        // create map for CHECKPOINT_MANAGER to trigger CheckPoint Firewall translation
        addToCreateMap(ObjectType.CHECKPOINT_MANAGER, "getVcManager", new PMTPair("vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        // create map for FORTINET_MANAGER to trigger FortiNet Firewall translation
        addToCreateMap(ObjectType.FORTINET_MANAGER, "getVcManager", new PMTPair("vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        // create map for CHECKPOINT_DOMAIN_MANAGER to trigger CheckPoint Firewall translation
        addToCreateMap(ObjectType.CHECKPOINT_DOMAIN_MANAGER, "getVcManager", new PMTPair("vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram"));
        
        // PAN manager to trigger PAN GO and PAN VNics translation
        addToCreateMap(ObjectType.PAN_MANAGER, "getNsxManager", new PMTPair(PANManager.FieldsEnum.NSXMANAGER.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram"));
        // create map for nsxv manager to trigger PAN GO and PAN VNics translation
        addToCreateMap(ObjectType.NSX_MANAGER, "getManagerAssociation", new PMTPair("MANAGER_ASSOCIATION", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram"));
        // create map for nsxt manager to trigger PAN GO and PAN VNics translation
        addToCreateMap(ObjectType.NSXT_MANAGER, "getAssociatedManagers", new PMTPair("MANAGER_ASSOCIATION", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram"));
        // create map for CHECKPOINT_MANAGER to trigger CheckPoint GO and CheckPoint VNics translation
        addToCreateMap(ObjectType.CHECKPOINT_MANAGER, "getVcManager", new PMTPair("vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram"));
        // create map for checkpointdomain manager to trigger GO and VNic Translation
        addToCreateMap(ObjectType.CHECKPOINT_DOMAIN_MANAGER, "getVcManager", new PMTPair("vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram"));

        // SecurityTag membership, read from the runtime property group
        addToCreateMap(ObjectType.SECURITY_TAG, "getMembers", new PMTPair("members", "com.pelvanix.model.vmware.nsx.st.member", BaseCoreEntity.PropertyName._runtime.name()));
    }

    /**
     * Initialize the update map here
     */
    private static void intializeUpdateMap() {
        // NSXV Firewall rule sources and destination remapping
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "sources", "com.pelvanix.model.change.fwrule");
        // Each path here becomes its own key, e.g. "NSX_FIREWALL_RULE:destinations". A path not
        // listed for a type is not remapped.
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        // Scope (appliedTo) change remapping
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, "APPLIEDTO", "com.pelvanix.model.change.fwrule");
        
        // NSXV Redirect rule destination remapping
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        // Scope (appliedTo) change remapping
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, "appliedTo", "com.pelvanix.model.change.fwrule");

        // NSXT Firewall rule destination remapping
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        // "APPLIEDTO" is matched exactly as written. The redirect rule entry above uses
        // "appliedTo", which is a separate key.
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, "APPLIEDTO", "com.pelvanix.model.change.fwrule");

        // PolicyManager Firewall rule updates
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // PAN Policy rule destination  remapping
        addToUpdateMap(ObjectType.PAN_POLICY, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.PAN_POLICY, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.PAN_POLICY, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.PAN_POLICY, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.PAN_POLICY, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.PAN_POLICY, "anyDestination", "com.pelvanix.model.change.fwrule");
                
        // CheckPoint rule destination  remapping
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // FortiNet Policy rule  remapping
        addToUpdateMap(ObjectType.FORTINET_POLICY, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_POLICY, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_POLICY, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_POLICY, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_POLICY, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_POLICY, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // FortiNet realized Policy rule  remapping
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.FORTINET_REALIZED_POLICY, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // AWS FirewallRule destination remapping
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // AZURE FirewallRule destination remapping
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "sources", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "destinations", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "sourceInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "destInversion", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "anySource", "com.pelvanix.model.change.fwrule");
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, "anyDestination", "com.pelvanix.model.change.fwrule");
        
        // Distributed Firewall (DFW) update map
        addToUpdateMap(ObjectType.DISTRIBUTED_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // PAN Distributed Firewall update map
        addToUpdateMap(ObjectType.PAN_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // CheckPoint Distributed Firewall update map
        addToUpdateMap(ObjectType.CHECKPOINT_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // NSXT Firewall update map
        addToUpdateMap(ObjectType.NSXT_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // FirewallRule details of the policymanager update map
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // AWS FirewallRule update map
        addToUpdateMap(ObjectType.AWS_FIREWALL, "fwRule", "com.pelvanix.model.change.firewall.rule");
        // AZURE Network Security Group update map
        addToUpdateMap(ObjectType.AZURE_NETWORK_SECURITY_GROUP, "fwRule", "com.pelvanix.model.change.firewall.rule");
        
        // VM Update
        addToUpdateMap(ObjectType.VM, "vnics", "com.pelvanix.model.change.vm.vnic");
        // VM also has resourcePool and datacenter in the create map, so these paths are remapped
        // both on creation and on later updates.
        addToUpdateMap(ObjectType.VM, "resourcePool", "com.pelvanix.model.change.vm.resourcepool");
        addToUpdateMap(ObjectType.VM, "datacenter", "com.pelvanix.model.change.vm.datacenter");
        // GO translation vNIC update
        addToUpdateMap(ObjectType.VNIC_GO_TRANSLATION_ENTITY, VnicGOTranslationEntity.FieldsEnum.GROUPINGOBJECTS.getFieldName(), "com.pelvanix.model.change.vnic.groupingobject");
        // Host Update
        addToUpdateMap(ObjectType.HOST, "virtualMachines", "com.pelvanix.model.change.host.vm");
        // Cluster Update
        addToUpdateMap(ObjectType.CLUSTER, "_hosts", "com.pelvanix.model.change.cluster.host");
        // Vxlan Logical Switch update
        addToUpdateMap(ObjectType.VXLAN_L2_NETWORK, "_numberedNetworkInterfaces", "com.pelvanix.model.change.l2.vxlan.vnic");

        // DVPG update
        addToUpdateMap(ObjectType.DVPG, "_vnics", "com.pelvanix.model.change.dvpg.vnic");
        // Std PG update
        addToUpdateMap(ObjectType.STANDARD_PORT_GROUP, "_vnics", "com.pelvanix.model.change.stdpg.vnic");
        // NSXT Logical Switch update
        addToUpdateMap(ObjectType.NSXT_LOGICAL_SWITCH, "_switchPortBases", "com.pelvanix.model.change.nsxt.ls.port");
        //NSXT Logical Port update
        addToUpdateMap(ObjectType.NSXT_LOGICAL_PORT, "virtualMachine", "com.pelvanix.model.change.nsxt.port.vm");

        // Name update for various grouping object names
        addToUpdateMap(ObjectType.SECURITY_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.UNIVERSAL_SECURITY_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.IPSET, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.UNIVERSAL_IPSET, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // PAN object update
        addToUpdateMap(ObjectType.PAN_ADDRESS_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.PAN_ADDRESS, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // CheckPoint object update
        addToUpdateMap(ObjectType.CHECKPOINT_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.CHECKPOINT_NETWORK, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.CHECKPOINT_ADDRESS, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.CHECKPOINT_HOST, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // AWS object update
        addToUpdateMap(ObjectType.AWS_SECURITY_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        //AZURE object update
        addToUpdateMap(ObjectType.AZURE_APPLICATION_SECURITY_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // NSXT object update
        addToUpdateMap(ObjectType.NSGROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.NSXT_IPSET, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // Name update for various grouping object names of PolicyManager
        addToUpdateMap(ObjectType.POLICY_GROUPS, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        // FortiNet object update
        addToUpdateMap(ObjectType.FORTINET_ADDRESS, NAME_PROPERTY, "com.pelvanix.model.change.go.name");
        addToUpdateMap(ObjectType.FORTINET_ADDRESS_GROUP, NAME_PROPERTY, "com.pelvanix.model.change.go.name");

        // Name update for name of fw rules
        addToUpdateMap(ObjectType.NSX_FIREWALL_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        addToUpdateMap(ObjectType.NSXT_FIREWALL_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of policymanager
        addToUpdateMap(ObjectType.POLICYMANAGER_FIREWALL_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of nsxv redirect rules
        addToUpdateMap(ObjectType.NSX_REDIRECT_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of PAN rules
        addToUpdateMap(ObjectType.PAN_POLICY, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of CheckPoint rules
        addToUpdateMap(ObjectType.CHECKPOINT_POLICY, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of AWS rules
        addToUpdateMap(ObjectType.AWS_FIREWALL_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of AZURE NSG nsgs
        addToUpdateMap(ObjectType.AZURE_FIREWALL_RULE, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");
        // Name update for name of fw rules of FortiNet rules
        addToUpdateMap(ObjectType.FORTINET_POLICY, NAME_PROPERTY, "com.pelvanix.model.change.rule.name");

        // SecurityGroup members update
        addToUpdateMap(ObjectType.SECURITY_GROUP, "_members", "com.pelvanix.model.vmware.nsx.sg.membership.sgtosg");

        // Security Tag members update
        addToUpdateMap(ObjectType.SECURITY_TAG, "members", "com.pelvanix.model.vmware.nsx.st.member");
        
        // NSXT manager update
        addToUpdateMap(ObjectType.NSXT_MANAGER, "associatedManagers", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // NSXT manager update for PAN FW Rules
        addToUpdateMap(ObjectType.NSXT_MANAGER, "associatedManagers", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // NSX PolicyManager update, to trigger complete GO translation
        addToUpdateMap(ObjectType.NSX_POLICY_MANAGER, NSXPolicyManager.FieldsEnum.FQDN.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // NSX PolicyManager update, to trigger complete FW Rules translation
        addToUpdateMap(ObjectType.NSX_POLICY_MANAGER, NSXPolicyManager.FieldsEnum.FQDN.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // NSX manager group update, to trigger complete GO translation
        addToUpdateMap(ObjectType.NSX_MANAGER_GROUP, "managerRoleInfos", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // NSX manager group update, to trigger complete FW Rules translation
        addToUpdateMap(ObjectType.NSX_MANAGER_GROUP, "managerRoleInfos", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // PAN manager update
        addToUpdateMap(ObjectType.PAN_MANAGER, PANManager.FieldsEnum.NSXMANAGER.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // PAN manager update for PAN FW Rules
        addToUpdateMap(ObjectType.PAN_MANAGER, PANManager.FieldsEnum.NSXMANAGER.getFieldName(), "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // CheckPoint manager update
        addToUpdateMap(ObjectType.CHECKPOINT_MANAGER, "vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // CheckPoint manager update for CheckPoint FW Rules
        addToUpdateMap(ObjectType.CHECKPOINT_MANAGER, "vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // CheckPoint domain manager update
        addToUpdateMap(ObjectType.CHECKPOINT_DOMAIN_MANAGER, "vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedGOVnicIPTranslationProgram");
        // CheckPoint domain manager update for CheckPoint FW Rules
        addToUpdateMap(ObjectType.CHECKPOINT_DOMAIN_MANAGER, "vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
        // FortiNet manager update
        addToUpdateMap(ObjectType.FORTINET_MANAGER, "vcManager", "com.pelvanix.statefulprocessor.fullrun.trigger#ChangeBasedFWRuleTranslationProgram");
    }

    /**
     * Key values are ignored by this processor.
     */
    @Override
    public void setKeyValues(String keyName, String keyValue) {
        // not needed
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    @Override
    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    /**
     * Turns UPDATE and CREATE change events into SDMs of remapped types, one per associated
     * manager, and appends them to out.
     */
    @SuppressWarnings ("unchecked")
    /**
     * Implements update (UPDATE) and create (CREATE) change event here.  
     * For UPDATE types look up 'updateMap' and create new SDM with changeEventToAdd
     * For CREATE type iterate over 'createMap' and create new SDM with entity method results
     * 
     * {@inheritDoc}
     */
    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) throws Exception {

        this.logger.debug("Received change event: {}", TextFormat.printToString(changeEvent));

        // Parse the mk from the ChangeEvent
        ModelKey evtmk = new ModelKey(changeEvent.getModelKey());
        // Each property change of an UPDATE is looked up separately by object type and property
        // path.
        if (ChangeEventType.UPDATE == changeEvent.getEventType()) {
            this.logger.info("Processing update event for: {}", evtmk);
            // Check if the property path needs to be remapped
            changeEvent.getChangeList().forEach( propertyChange -> {
                // This lookup runs outside the try below, so an exception here leaves process
                // instead of being logged.
                Set<String> mappedSDMTypes = mapUpdate(ObjectType.valueOf(evtmk.getObjectType()), propertyChange.getPropertyPath());
                if (NullOrEmpty.isFalse(mappedSDMTypes)) {
                    // One try covers every mapped type of this property change. If one type
                    // throws, the remaining types for this change are skipped. Later property
                    // changes in the event are still processed.
                    try {
                        for(String mappedSDMType : mappedSDMTypes) {
                            // Update remapping always resolves managers through the canonical
                            // property group.
                            Set<SelfDescribingMessageDO> sdms = createSDM(configStore, changeEvent, propertyChange, mappedSDMType, BaseCoreEntity.PropertyName._canonical.name());
                            sdms.forEach(sdm -> {
                                this.logger.info("Remapped change sdm mk {} to type: {}, hashKey: {}", evtmk, sdm.getType(), sdm.getHashKey());
                                out.add(sdm);
                            });
                        }
                    } catch (Exception e) {
                        this.logger.error("Problem in creating change SDM for: " + evtmk, e);
                    }
                }
            });
        } else if (ChangeEventType.CREATE == changeEvent.getEventType()) {
            this.logger.info("Processing create event for: {}", evtmk);
            // Object types with no create entries come back as null here and produce no output.
            SetMultimap<String, PMTPair> typeMap = mapCreate(ObjectType.valueOf(evtmk.getObjectType()));
            if (NullOrEmpty.isFalse(typeMap)) {
                try {
                    long evtTS = changeEvent.getEvtTimestamp();
                    // One read session at the event's timestamp is shared by every entry, so every
                    // getter sees the state as of that event.
                    IReadSession session = SessionFactory.getInstance().getReadSession(configStore, evtTS);
                    // Each (method, pair) entry is handled on its own, inside its own try.
                    // PAN_MANAGER has two pairs under getNsxManager, so it is read and emitted
                    // twice, once per trigger type. A failure in one entry is logged, and the
                    // remaining entries still run.
                    typeMap.forEach( (methodName, pmtPair) -> {
                        try {
                            @SuppressWarnings("rawtypes")
                            IEntity entity = (IEntity) session.get(evtmk, pmtPair.propertyGroup).get();
                            if (entity != null) {
                                // The getter is found by name through reflection and must be
                                // public with no arguments. Renaming it in the entity class
                                // compiles fine, but fails here at run time. The
                                // NoSuchMethodException is only logged below.
                                Method method = entity.getClass().getMethod(methodName);
                                // Diffing from null to the current value reports the whole current
                                // value as new under the pair's path. A null diff means no event
                                // is built for this entry.
                                DiffObject diff = DiffUtils.diff(pmtPair.path, null, method.invoke(entity));
                                if (diff != null) {
                                    DiffResult result = new DiffResult();
                                    result.addDiffObject(diff);
                                    ChangeEventUtils changeEventUtils = new ChangeEventUtils(this.logger);
                                    // The generated event is always tagged with the canonical
                                    // group. The SDM lookup in createSDM uses the pair's own group
                                    // instead, e.g. _runtime for SECURITY_TAG.
                                    ChangeEvent generatedChange = changeEventUtils.createChangeEvent(BaseCoreEntity.PropertyName._canonical.name(), evtmk, Long.MIN_VALUE, evtTS, result);
                                    this.logger.debug("Generated change event: {}", TextFormat.printToString(generatedChange));
                                    Set<SelfDescribingMessageDO> sdms = createSDM(configStore, generatedChange, null, pmtPair.mappedType, pmtPair.propertyGroup);
                                    sdms.forEach(sdm -> {
                                        this.logger.info("Remapped change sdm mk {} to type: {}, hashKey: {}", evtmk, sdm.getType(), sdm.getHashKey());
                                        out.add(sdm);
                                    });
                                }
                            } else {
                                // A missing entity only skips this entry; the other entries for
                                // the same event are still tried.
                                this.logger.warn("Entity not found for mk {}", evtmk);
                            }
                        } catch (Exception e) {
                            this.logger.error("Error in invoking method in created object: " + evtmk, e);
                        }
                    });
                } catch (Exception e) {
                    // This catches failures before the per-entry loop, such as opening the read
                    // session.
                    this.logger.error("Problem in creating change SDM for: " + evtmk, e);
                }
            }
        }
        // The logged size counts everything in out, including entries that were in the list before
        // this call.
        this.logger.info("Processed change event generated sdm size: {}", out.size());
        // The result is SKIP_RESULT for every event type and outcome. Event types other than
        // UPDATE and CREATE add nothing to out.
        return ProcessorResult.SKIP_RESULT;
    }
    
    /**
     * Create SelfDescribingMessage from memebers
     * 
     * @param configStore
     * @param changeEvent
     * @param propertyChange
     * @param mappedSDMType
     * @param propertyGroup
     * @return
     * @throws Exception
     */
    private Set<SelfDescribingMessageDO> createSDM(ConfigStore configStore, ChangeEvent changeEvent, PropertyChange propertyChange, String mappedSDMType, String propertyGroup) throws Exception {
        // The event's model key supplies the customer id and the entity for the manager lookup.
        ModelKey entityMk = new ModelKey(changeEvent.getModelKey());
        ChangeEvent changeEventToAdd;
        // With a single property change, the event is copied with all its other fields, and its
        // change list is cleared down to that one change. Each SDM then carries only the change
        // that was mapped.
        if (propertyChange != null) {
            changeEventToAdd = ChangeEvent.newBuilder().mergeFrom(changeEvent)
                    .clearChange()
                    .addChange(propertyChange)
                    .build();
        } else {
            // With no property change (the create path), the generated event is forwarded as it
            // is.
            changeEventToAdd = changeEvent;
        }
        
        //Finds the manager mks associated with entity mk
        Set<ModelKey> managerMks = HashMKGeneratorForChangeRepublisher.getMksForSDMRemapping(configStore, entityMk, changeEventToAdd.getEvtTimestamp(), propertyGroup);
        // Iterate over all the managers and create a new SDM for each manager, each sdm has same timestamp as change event
        Set<SelfDescribingMessageDO> resultSDMs = new HashSet<SelfDescribingMessageDO>();
        // One SDM is built per manager key, and that key becomes the hash key. If no manager is
        // found, the set is empty and nothing is emitted. All SDMs carry the same payload and the
        // event's timestamp.
        managerMks.forEach(managerMk -> {
            resultSDMs.add(SelfDescribingMessageDO.newBuilder()
                    .setCustomerId(entityMk.getCustomerId())
                    .setTimestamp(changeEventToAdd.getEvtTimestamp())
                    .setSourceId(this.getClass().getSimpleName())
                    .setType(mappedSDMType)
                    .setHashKey(managerMk.getKey())
                    .addPayloads(changeEventToAdd.toByteString())
                    .build());
        });
        // The result is a HashSet of messages. Distinct manager keys give distinct hash keys, so
        // no SDM for a different manager is merged away.
        return resultSDMs;
    }

    /**
     * Update map
     * 
     * @param type
     * @param path
     * @param mappedString
     */
    private static void addToUpdateMap(ObjectType type, String path, String mappedString) {
        // HashMultimap ignores a (key, value) pair that is already present. One key can still hold
        // several distinct values: "NSXT_MANAGER:associatedManagers" holds both trigger types, and
        // each one yields its own SDMs.
        UPDATE_MAP.put(getKey(type, path), mappedString); 
    }
    
    /**
     * Add to CREATE map
     * 
     * @param type
     * @param methodName
     * @param pmtPair
     */
    private static void addToCreateMap(ObjectType type, String methodName, PMTPair pmtPair) {
        // PMTPair does not override equals or hashCode, so the multimap compares pairs by
        // identity. Two calls with equal field values both stay and produce duplicate work. The
        // lambda argument is unused; the map is only created on the first add for a type.
        SetMultimap<String, PMTPair> typeMap = CREATE_MAP.computeIfAbsent(type, T -> HashMultimap.create());
        typeMap.put(methodName, pmtPair);
    }
    
    /**
     * Get the mapped type
     * 
     * @param type
     * @param path
     * @return
     */
    private static Set<String> mapUpdate(ObjectType type, String path) {
        // HashMultimap.get never returns null; an unmapped path gives an empty set. The set is a
        // live view of UPDATE_MAP, so callers must not modify it. Example: VM with "vnics" returns
        // {"com.pelvanix.model.change.vm.vnic"}.
        return UPDATE_MAP.get(getKey(type, path));
    }
    
    /**
     * Get the SetMultiMap of methodName -> pmtPair map
     * 
     * @param objectType
     * @return
     */
    private static SetMultimap<String, PMTPair> mapCreate(ObjectType objectType) {
        // Returns null for object types with no create entries. Otherwise it returns the stored
        // multimap itself, not a copy.
        return CREATE_MAP.get(objectType);
    }
    
    /**
     * Get the key value
     * 
     * @param type
     * @param path
     * @return
     */
    private static String getKey(ObjectType type, String path) {
        // Keys match exactly, including case. NSX_FIREWALL_RULE with "sources" gives
        // "NSX_FIREWALL_RULE:sources", so a change path of "Sources" would find nothing.
        return type.name()+DELIMITER+path;
    }

   
}
