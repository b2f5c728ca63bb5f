/*
 * Maps one NSX-T logical switch, delivered as JSON inside a vendor entity, into two linked session
 * objects: an NSXT logical switch and its paired layer 2 network. transform parses the JSON and
 * fills both objects through the two get-or-create helpers. It then links them by reference and
 * walks the entity's associated key/value pairs to set scope, switch type, router interfaces and
 * forwarder statuses. Along the way it appends messages to the caller's sdms list: admin status
 * events, an L3 trigger when router interfaces change, and any messages the policy and Kubernetes
 * helpers add. The returned list holds the optional runtime object first, then the layer 2
 * network, then the logical switch.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.vmware.nsx.model.LogicalSwitch;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.L2FwderStatus;
import com.pelvanix.dp.nsxt.L2FwderStatuses;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanBackingNetwork;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTL2ForwarderStatus;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2NetworkRuntime;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.kubernetes.K8SMapperUtils;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTLogicalSwitchStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
    /**
     * Status-to-event table for the switch's admin_state, handed to getEventSdmsForChangeInStatus;
     * only DOWN has an entry here.
     */
    private Map<NSXTSdmUtils.Status, ObjectType> lsAdminStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {{
        put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTLogicalSwitchAdminStatusDownEvent);
    }};

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        LogicalSwitch ls;
        try {
            // A parse failure is logged and rethrown unchecked, so nothing is returned or stored
            // for this entity.
            ls = mapper.readValue(nsxtEntity.getEntityData(), LogicalSwitch.class);
        } catch (Exception e) {
            logger.warn("Unable to parse LogicalSwitch from JSON data");
            throw Throwables.propagate(e);
        }

        try {
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            String lsGuid = newObj.getObjectGuid();
            // The layer 2 network guid is built from the switch's vendor id and the manager
            // hostname, so it is keyed to this switch on this manager rather than to the logical
            // switch guid.
            String l2nGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_L2_NETWORK, ls.getId(), managerId);

            NSXTLogicalSwitch nsxtLS = getOrCreateNSXTLogicalSwitch(newObj, customerId, ls, managerId, lsGuid);
            // The model key must be set before the admin status messages are built, because
            // getLogicalSwitchAdminStatusEventSdms reads it.
            nsxtLS.setModelKey(sessionUtils.getOrCreateModelKey(customerId, nsxtLS.getObjectGuid(), ObjectType.NSXT_LOGICAL_SWITCH));

            logger.info("Processing l2 for {}", nsxtEntity.getEntityId());
            NSXTLayer2Network l2n = getOrCreateNSXTLayer2Network(newObj, customerId, ls, l2nGuid);
            Reference l2nRef = sessionUtils.createRef(customerId, l2nGuid, ObjectType.NSXT_L2_NETWORK);
            l2n.setLogicalSwitch(sessionUtils.createRef(customerId, lsGuid, ObjectType.NSXT_LOGICAL_SWITCH));
            // This link must exist before the admin status messages are built, since that helper
            // dereferences the layer 2 network's model key.
            nsxtLS.setLayer2Network(l2nRef);

            // Add SDMs to trigger events on change in admin status
            sdms.addAll(getLogicalSwitchAdminStatusEventSdms(nsxtLS));

            NSXTEntityCreator creator = NSXTEntityCreator.USER;
            // equalsIgnoreCase returns false for a null createUser, so a missing or unmatched user
            // falls back to USER; only a case-insensitive match of SYSTEM's value gives SYSTEM.
            if (NSXTEntityCreator.SYSTEM.getValue().equalsIgnoreCase(ls.getCreateUser())) {
                creator = NSXTEntityCreator.SYSTEM;
            }

            nsxtLS.setCreator(creator);
            l2n.setCreator(creator);

            // Policy references found from the switch tags are only added to the set here, never
            // removed, so stale associations from earlier runs stay unless cleared elsewhere.
            Set<Reference> associatedPolicyRefs = getAssociatedPolicyRefs(customerId, managerId, ls.getTags(), l2nRef, "associatedL2Networks", nsxtEntity.getHashKey(), sdms);
            l2n.getAssociatedL2Networks().addAll(associatedPolicyRefs);

            String namedTeamingPolicy = ls.getUplinkTeamingPolicyName();
            Reference namedTeamingPolicyRef = null;
            // With no teaming policy name the reference stays null and the setter below clears any
            // earlier policy link.
            if(NullOrEmpty.isFalse(namedTeamingPolicy)) {
                String namedPolicyGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_NAMED_TEAM_POLICY, namedTeamingPolicy, managerId);
                namedTeamingPolicyRef = sessionUtils.createRef(customerId, namedPolicyGuid, ObjectType.NSXT_NAMED_TEAM_POLICY);
            }
            l2n.setUplinkTeamingPolicy(namedTeamingPolicyRef);

            List<KeyValue> associatedEntities = nsxtEntity.getAssociatedEntities();
            // null means the key never appeared, which leaves existing router interfaces
            // untouched; an empty list means the key was present but blank, which strips all
            // router interfaces further down.
            List<String> associatedRouterInterfaces = null;
            ScopeType scopeType = null;
            L2FwderStatuses statuses = null;

            for (KeyValue keyValue : CollectionUtils.emptyIfNull(associatedEntities)) {
                String key = keyValue.getKey();

                switch (key) {
                    case "associated_router_interfaces":
                        // A blank value gives an empty list; otherwise the value is split on
                        // commas without trimming, so "ri-1,ri-2" yields the two ids "ri-1" and
                        // "ri-2".
                        if (NullOrEmpty.isTrue(keyValue.getValue())) {
                            associatedRouterInterfaces = new ArrayList<>();
                        } else {
                            associatedRouterInterfaces = new ArrayList<>(Arrays.asList(keyValue.getValue().split(",")));
                    }
                    break;
                    case "switch_type":
                        // A null or empty switch_type is skipped entirely; the break leaves the
                        // switch, not the loop, so later keys are still read.
                        if (!NullOrEmpty.isFalse(keyValue.getValue())) {
                            logger.warn("Value is null or empty for Scope Type");
                            break;
                        }
                        // GLOBAL (any case) sets scope to GLOBAL_MANAGER. Any other value, when
                        // the network has an extended L3 domain, removes this network's reference
                        // from that admin domain's extensions and stores the domain again. Scope
                        // type is not reset in that branch.
                        if (keyValue.getValue().equalsIgnoreCase("GLOBAL")) {
                            scopeType = ScopeType.GLOBAL_MANAGER;
                            l2n.setScopeType(scopeType);
                        } else if (l2n.getExtendedL3Domain() != null) {
                            L2ExtensionAdminDomain l2ExtensionAdminDomain =
                                    ((L2ExtensionAdminDomain) session.get(l2n.getExtendedL3Domain().getModelKey(),
                                            BaseCoreEntity.PropertyName._canonical.name()).get());
                            if (l2ExtensionAdminDomain != null) {
                                l2ExtensionAdminDomain.getExtensions().removeIf(ref -> ref.getModelKey().equals(l2n.getModelKey()));
                                session.store(customerId,
                                        BaseCoreEntity.PropertyName._canonical.name(), l2ExtensionAdminDomain, this.debugContext);
                            }
                        }
                        logger.info("Switch type value {}", keyValue.getValue());
                        String switchType = keyValue.getValue();
                        // The raw value is stored even in the GLOBAL case, so switch type and
                        // scope type can both be set.
                        l2n.setSwitchType(switchType);
                        break;
                    case "L2_FORWARDER_STATUS":
                        // The value is Base64 text holding a serialized L2FwderStatuses protobuf
                        // message; a decode or parse error propagates to the outer catch.
                        statuses = L2FwderStatuses.parseFrom(Base64.getDecoder().decode(keyValue.getValue().getBytes()));
                        break;
                    default:
                        break;
                }
            }

            if(associatedRouterInterfaces != null) {
                // Hash codes of the set taken before and after the rebuild decide whether an L3
                // recomputation is triggered.
                int oldHash = l2n.getNumberedNetworkInterfaces().hashCode();
                // Drops only references whose type is ROUTER_INTERFACE, keeping others such as
                // VNICs. Example: {RI a, VNIC v} with value "b" becomes {VNIC v} here and {VNIC v,
                // RI b} after the loop below.
                l2n.setNumberedNetworkInterfaces(
                        (Set<Reference>)CollectionUtils.emptyIfNull(l2n.getNumberedNetworkInterfaces())
                                .stream()
                                .filter(numberedNetworkInterface ->
                                        numberedNetworkInterface.getModelKey().getObjectType() != ObjectType.ROUTER_INTERFACE.getNumber())
                                .collect(Collectors.toSet()));

                // Each id becomes a ROUTER_INTERFACE guid scoped to the manager; collecting to a
                // set collapses duplicate ids.
                Set<Reference> routerInterfaceRefs = (Set<Reference>)CollectionUtils.emptyIfNull(associatedRouterInterfaces).stream()
                        .map(associatedRouterInterface -> NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE,
                                associatedRouterInterface, managerId))
                        .map(routerInterfaceGuid -> sessionUtils.createRef(customerId,
                                routerInterfaceGuid, ObjectType.ROUTER_INTERFACE))
                        .collect(Collectors.toSet());

                for (Reference routerInterfaceRef : routerInterfaceRefs) {
                    logger.info("Adding router interface with mk - {} to l2n with mk - {}",
                            routerInterfaceRef.getModelKey(), l2n.getModelKey());
                    l2n.addNumberedNetworkInterface(routerInterfaceRef);
                }

                int newHash = l2n.getNumberedNetworkInterfaces().hashCode();

                // A differing hash adds one L3GraphTrigger message per switch, not one per changed
                // interface.
                if(oldHash != newHash) {
                    logger.info("RIs changed in L2 {}. Triggering L3 computation.", l2nRef.getModelKey());
                    sdms.add(ProgramUtils.createSDM(currentTime, customerId, "L3GraphTrigger",
                            "com.pelvanix.model.change.RouterInterfaceL2Change", this.getClass().getName()));
                }
            }

            if (statuses != null) {
                // Runtime data is held in the _runtime property under the same guid as the layer 2
                // network, separate from the canonical object.
                NSXTLayer2NetworkRuntime l2Runtime =
                        (NSXTLayer2NetworkRuntime) sessionUtils.getOrCreateObject(customerId, l2nGuid, ObjectType.NSXT_L2_NETWORK, BaseCoreEntity.PropertyName._runtime.name());
                Set<NSXTL2ForwarderStatus> l2FwdStatuses = new HashSet<>();
                NSXTL2ForwarderStatus st;
                for (L2FwderStatus vendorObj : statuses.getStatusesList()) {
                    st = new NSXTL2ForwarderStatus();
                    // Transport node references are derived from the reported node id and the
                    // manager hostname, matching how other NSX-T guids are built here.
                    String tnGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, vendorObj.getTnId(), managerId);
                    Reference tnRef = sessionUtils.createRef(customerId, tnGuid, ObjectType.NSXT_TRANSPORT_NODE);
                    st.setTransportNode(tnRef);
                    st.setStatus(vendorObj.getStatus());
                    l2FwdStatuses.add(st);
                }
                // The status set is replaced as a whole, so transport nodes absent from this
                // report lose their earlier status.
                l2Runtime.setL2ForwarderStatuses(l2FwdStatuses);
                ret.add(l2Runtime);
            }

            ret.add(l2n);

            // populate the k8s namespace
            if (loadK8SFeatureFlag(customerId)) {
                K8SMapperUtils.mapNsxtToK8SNamespaceMapper(l2n.getTags(), l2nRef.getModelKey().getKey(),
                        customerId, managerId, currentTime, "layer2Networks", sessionUtils, configStore, sdms);
            }

            ret.add(nsxtLS);

            return ret;
        } catch (Exception e) {
            logger.error("Error in mapping NSXT Logical Switch", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Collects the switch, manager and layer 2 network model keys as related entities; both the
     * manager and layer 2 network references must already be set, or this throws.
     */
    private List<SelfDescribingMessageDO> getLogicalSwitchAdminStatusEventSdms(NSXTLogicalSwitch nsxtLS) {
        List<ModelKey> relatedEntities = Lists.newArrayList(nsxtLS.getModelKey(),
                nsxtLS.getManager().getModelKey(), nsxtLS.getLayer2Network().getModelKey());
        return NSXTSdmUtils.getEventSdmsForChangeInStatus(nsxtLS, relatedEntities,
                lsAdminStatusToEventMap, nsxtLS.getAdminState(), "admin_state", logger, currentTime);
    }

    private NSXTLogicalSwitch getOrCreateNSXTLogicalSwitch(BaseNsxtCoreEntity newObj, int customerId, LogicalSwitch ls, String managerId,
                                                           String lsGuid) throws Exception{
        // Get or create this object in the session.
        NSXTLogicalSwitch nsxtLS = (NSXTLogicalSwitch) sessionUtils.getOrCreateObject(
                customerId, lsGuid, ObjectType.NSXT_LOGICAL_SWITCH, BaseCoreEntity.PropertyName._canonical.name());

        // Name, vendor id, admin state and tags are overwritten on every run from the latest
        // switch data.
        nsxtLS.setManager(getManagerRef(newObj, customerId));
        nsxtLS.setName(ls.getDisplayName());
        nsxtLS.setVendorId(ls.getId());

        // A null VNI keeps whatever value the stored object already had.
        if (ls.getVni() != null) {
            nsxtLS.setVni(ls.getVni());
        }

       nsxtLS.setAdminState(ls.getAdminState());

        String tzGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_ZONE, ls.getTransportZoneId(), managerId);
        Reference tzRef = sessionUtils.createRef(customerId, tzGuid, ObjectType.NSXT_TRANSPORT_ZONE);
        if (nsxtLS.getTransportZone() != tzRef) {
            // The transport zone is only set when the referenced entity exists, so an unknown zone
            // leaves the previous reference in place.
            if (sessionUtils.checkEntityExistence(tzRef)) {
                nsxtLS.setTransportZone(tzRef);
            }
        }
        nsxtLS.setTags(NSXTTagMapperUtils.genericTagList(ls.getTags()));
        return nsxtLS;
    }

    private NSXTLayer2Network getOrCreateNSXTLayer2Network(BaseNsxtCoreEntity newObj, int customerId, LogicalSwitch ls,
                                                                String l2nGuid) throws Exception {
        // Get or create this object in the session.
        NSXTLayer2Network l2n = (NSXTLayer2Network) sessionUtils.getOrCreateObject(
                customerId, l2nGuid, ObjectType.NSXT_L2_NETWORK, BaseCoreEntity.PropertyName._canonical.name());

        l2n.setManager(getManagerRef(newObj, customerId));
        l2n.setName(ls.getDisplayName());
        l2n.setVendorId(ls.getId());

        // Gateway router interfaces and VNICs are checked together. Any whose stored canonical
        // object is missing or points at a different layer 2 network is removed from this one. A
        // fetch failure is logged and that reference is kept.
        Set<Reference> nnic = l2n.getGatewayRouterNetworkInterfaces();
        nnic.addAll(l2n.getVnics());
        if (NullOrEmpty.isFalse(nnic)) {
            nnic.forEach(nic -> {
                try {
                    NumberedNetworkInterface nnInterface = (NumberedNetworkInterface) session.get(nic.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (nnInterface == null || nnInterface.getLayer2Network() == null || !nnInterface.getLayer2Network().getModelKey().equals(l2n.getModelKey())) {
                        logger.info("Removing RI/VNIC {} from L2 {}", nic.getModelKey(), l2n.getModelKey());
                        l2n.removeNumberedNetworkInterface(nic);
                    }
                } catch (Exception e) {
                    logger.error("Failed to fetch RI/VNIC {} {}", nic.getModelKey(), e);
                }
            });
        }

        l2n.setTags(NSXTTagMapperUtils.genericTagList(ls.getTags()));

        if (ls.getVlan() != null) {
            // toIntExact throws ArithmeticException when the VLAN id does not fit in an int.
            int vlanId = Math.toIntExact(ls.getVlan());

            // VLAN 0 skips the link to the default fabric's VLAN network but still records a VLAN
            // backing with id 0. For VLAN 100, the guid comes from "default-layer2-fabric", VLAN
            // and "100", and the backing becomes Vlan.create(100, 100).
            if(vlanId != 0) {
                String vlanGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                        ILayer2Network.BackingNetworkType.VLAN, ls.getVlan().toString());
                logger.info("setting vlan {} into l2 {}", vlanGuid, l2nGuid);

                //link the vlan l2n of the default fabric
                Reference vlanRef = sessionUtils.createRef(customerId, vlanGuid, ObjectType.VLAN_L2_NETWORK);
                l2n.setVlanLayer2Network(vlanRef);
            } else {
                logger.info("Not setting vlan into l2 {}, because it's vlan id is 0.", l2nGuid);
            }

            l2n.setBackingNetworkType(ILayer2Network.BackingNetworkType.VLAN);
            VlanBackingNetwork backingNetwork = new VlanBackingNetwork();
            Vlan vlan = Vlan.create(vlanId, vlanId);
            backingNetwork.setNetworkId(vlan.toString());
            backingNetwork.setVlan(vlan);
            l2n.setBackingNetwork(backingNetwork);
        } else {
            // Without a VLAN the network has no backing, so all three VLAN-related fields are
            // cleared and the type becomes NONE.
            logger.info("setting vlan to null for {}", l2nGuid);
            l2n.setVlanLayer2Network(null);
            l2n.setBackingNetwork(null);
            l2n.setBackingNetworkType(ILayer2Network.BackingNetworkType.NONE);
        }

        return l2n;
    }
}
