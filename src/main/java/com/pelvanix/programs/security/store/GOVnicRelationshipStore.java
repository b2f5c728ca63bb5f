/*
 * Resolves which vnics belong to a grouping object, either from associations saved in a key-value
 * store or by walking the model graph from the object to its vnics. getAssociatedVnics picks a
 * strategy by object type. Group and address types read a Base64 protobuf list written earlier by
 * store. NSGroups and dynamic groups first redirect to other grouping-object keys. Resource pools
 * and NSX-T logical switches load canonical entities and then traverse from their VMs, and other
 * mapped types traverse directly. One read session built in the constructor serves all entity
 * reads and graph traversals, while store, getVnicsFromKeyVal and delete share the key built by
 * getGOVnicAssociationKey.
 */
package com.pelvanix.programs.security.store;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.NSGroup;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NSXTLogicalSwitch;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ResourcePool;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupData;
import com.pelvanix.model.protobufs.GroupingObjectVnicAssociation;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GOVnicRelationshipStore {
    private final static Logger logger = LoggerFactory.getLogger(GOVnicRelationshipStore.class);
    /**
     * Relationship path used by the default branch of getAssociatedVnics for each type. Types with
     * a bare "->vnics" path reach vnics in one hop, while prefixed paths pass through other
     * relations first, such as a host through its virtual machines. A type missing from this map
     * yields an empty set.
     */
    private static final Map<ObjectType, String> traversalPathMap = new HashMap<>();

    static {
        traversalPathMap.put(ObjectType.HOST, "virtualMachines->vnics");
        traversalPathMap.put(ObjectType.VM, "->vnics");
        traversalPathMap.put(ObjectType.AWS_INSTANCE, "->vnics");
        traversalPathMap.put(ObjectType.CLUSTER, "hosts.virtualMachines->vnics");
        traversalPathMap.put(ObjectType.DVPG, "->vnics");
        traversalPathMap.put(ObjectType.STANDARD_PORT_GROUP, "->vnics");
        traversalPathMap.put(ObjectType.VXLAN_L2_NETWORK, "->vnics");
        traversalPathMap.put(ObjectType.NSXT_LOGICAL_PORT, "virtualMachine->vnics");
        traversalPathMap.put(ObjectType.AZURE_VIRTUAL_MACHINE, "->vnics");
    }

    private final ConfigStore.KeyValueStore keyVal;
    /**
     * Created once with the clock time at construction and reused by every canonical read and
     * every ModelGraph built in this class.
     */
    private IReadSession session;

    public GOVnicRelationshipStore(ConfigStore configStore) {
        this.session = SessionFactory.getInstance().getReadSession(configStore, Clock.instance().getCurrentTimeMillis());
        this.keyVal = configStore.getKeyValStore();
    }
    
    /**
     * The vc key is used only by branches that read the key-value store. The VNIC, resource pool,
     * logical switch and traversal branches ignore it.
     */
    public Set<ModelKeyDO> getAssociatedVnics(ModelKeyDO goMkDO, ModelKeyDO vcMkDo) {
        Set<ModelKeyDO> ret = Sets.newHashSet();
        try {
            ObjectType ot = ObjectType.valueOf(goMkDO.getOt());
            switch (ot) {
                case PAN_ADDRESS_GROUP:
                case CHECKPOINT_GROUP:
                case UNIVERSAL_SECURITY_GROUP:
                case AWS_SECURITY_GROUP:
                case SECURITY_GROUP:
                case AZURE_APPLICATION_SECURITY_GROUP:
                case UNIVERSAL_IPSET:
                case PAN_ADDRESS:
                case CHECKPOINT_ADDRESS:
                case CHECKPOINT_NETWORK:
                case CHECKPOINT_HOST:
                case FORTINET_ADDRESS:
                case FORTINET_ADDRESS_GROUP:
                case FORTINET_REALIZED_ADDRESS:
                case FORTINET_REALIZED_ADDRESS_GROUP:
                case IP_COLLECTION:
                case AWS_IPSET: 
                case AZURE_IPSET: 
                case IPSET: 
                case POLICY_GROUPS: 
                case NSXT_IPSET:
                {
                    ret.addAll(getVnicsFromKeyVal(goMkDO, vcMkDo));
                    break;
                }
                case NSGROUP: {
                    ret.addAll(getVnicsForNSGroup(goMkDO, vcMkDo));
                    break;
                }
                case FORTINET_DYNAMIC_ADDRESS:
                case FORTINET_DYNAMIC_ADDRESS_GROUP:{
                    ret.addAll(getVnicsForDynamicGroup(goMkDO, vcMkDo));
                    break;
                }
                // A vnic or interface is its own association, so it is returned without any
                // lookup.
                case VNIC:
                case AWS_INTERFACE: {
                    ret.add(goMkDO);
                    break;
                }
                case RESOURCE_POOL: {
                    ret.addAll(getVnicMkForResourcePool(goMkDO));
                    break;
                }
                case NSXT_LOGICAL_SWITCH:{
                    ret.addAll(getVnicMkForNSXTLogicalSwitch(goMkDO));
                    break;                    
                }
                default:{
                    // Unknown types fall through silently with an empty result rather than an
                    // error.
                    if (traversalPathMap.containsKey(ot)) {
                        String traversalPath = traversalPathMap.get(ot);
                        ret.addAll(getVnicThruTraversal(goMkDO, traversalPath));
                    }
                }
            }
            return ret;
        }
        catch (Exception e) {
            logger.error("Error in getting associated vnics for: " + goMkDO + " vc: " + vcMkDo, e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so callers see no checked exceptions.
            throw Throwables.propagate(e);
        }
    }

    private Set<ModelKeyDO> getVnicsForNSGroup(ModelKeyDO nsgMkDO, ModelKeyDO vcMkDO) throws Exception {
        ModelKey nsgMk = mk(nsgMkDO), sgMkToFetch;
        NSGroup nsGroup = (NSGroup) this.session.get(nsgMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Prefer the first associated security group; fall back to the NSGroup itself
        if (nsGroup == null || NullOrEmpty.isFalse(nsGroup.getAssociatedSecurityGroups()) == false) {
            sgMkToFetch = nsgMk;
        }
        else {
            // Only the first element in the collection's iteration order is used. Any further
            // associated security groups are not consulted.
            sgMkToFetch = nsGroup.getAssociatedSecurityGroups().iterator().next().getModelKey();
        }

        // The lookup key is rebuilt from the chosen model key, so the key-value read uses that
        // object's own customer id, type and id.
        return getVnicsFromKeyVal(mkDO(sgMkToFetch.getKey()), vcMkDO);
    }

    private Set<ModelKeyDO> getVnicsForDynamicGroup(ModelKeyDO dynamicGroupMkDO, ModelKeyDO vcMkDO) throws Exception {
        Set<ModelKeyDO> vnicMkDOs = new HashSet<>();
        ModelKey dynamicGroupMk = mk(dynamicGroupMkDO);
        GenericFirewallDynamicGroupData dynamicGroup = (GenericFirewallDynamicGroupData) this.session.get(dynamicGroupMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (dynamicGroup != null) {
            // Every member of every device mapping is resolved through the key-value store.
            // Results are unioned, so a vnic shared by several members appears once.
            dynamicGroup.getDeviceMappings().forEach(
                    (deviceMapping) -> deviceMapping.getMembers().forEach((memberMk) -> {
                        try {
                            Set<ModelKeyDO> memberVnics =  getVnicsFromKeyVal(mkDO(memberMk), vcMkDO);
                            if(NullOrEmpty.isFalse(memberVnics)) {
                                vnicMkDOs.addAll(memberVnics);
                            }
                        } catch (Exception e) {
                            logger.error("Error fetching vnics for member {} of dynamic group {}",memberMk, dynamicGroupMk, e);
                        }
                    })
            );
        }
        return vnicMkDOs;
    }
    
    private Set<ModelKeyDO> getVnicMkForNSXTLogicalSwitch(ModelKeyDO nsxtLSMkDO) {
        Set<ModelKeyDO> ret = new HashSet<>();
        try{
            NSXTLogicalSwitch nsxtLogicalSwitch = (NSXTLogicalSwitch)this.session.get(mk(nsxtLSMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            if(nsxtLogicalSwitch != null){
                Set<Reference> nsxtLPRefs = nsxtLogicalSwitch.getSwitchPortBases();
                for(Reference nsxtLPRef : nsxtLPRefs){
                    // Null references and references without a model key are skipped, so they
                    // never reach the session.
                    if(nsxtLPRef == null || nsxtLPRef.getModelKey() == null) continue;
                    NSXTLogicalPort nsxtLogicalPort = (NSXTLogicalPort)this.session.get(nsxtLPRef.getModelKey(), 
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    if(nsxtLogicalPort != null){
                        Reference vmRef = nsxtLogicalPort.getVirtualMachine();
                        if(vmRef != null){
                            // Each port that has a VM reuses the VM path, so the vnics of all VMs
                            // attached to the switch's ports are unioned.
                            ret.addAll(getVnicThruTraversal(mkDO(vmRef.getModelKey().getKey()), traversalPathMap.get(ObjectType.VM)));                            
                        }                        
                    }
                    else{
                        logger.warn("NSX-T LP canonical not found - {}", nsxtLPRef.getModelKey());
                    }
                }
            }
            else{
                // A missing switch is only logged, and the caller gets an empty set.
                logger.warn("NSX-T LS canonical not found - {}", mk(nsxtLSMkDO));
            }
            return ret;
        }
        catch(Exception e){
            logger.error("Failed to retrieve nsxt logical switch: " + mk(nsxtLSMkDO).getKey(), e);
            throw Throwables.propagate(e);
        }
    }

    private Set<ModelKeyDO> getVnicThruTraversal(ModelKeyDO goMkDO, String traversalPath) {
        Set<ModelKeyDO> ret = new HashSet<>();
        // A new graph is built on the shared session for each call, so traversals do not share
        // graph state.
        ModelGraph modelGraph = new ModelGraph(this.session, StoreProgramLibrary.schema);
        Processor<Vertex, ?> processor = new PathProcessorBuilder(modelGraph).
                start(mk(goMkDO).getKey()).
                rel(traversalPath)
                .build();

        while (processor.hasNext()) {
            Object v = processor.next();
            // Each yielded vertex is assumed to wrap a Reference to a vnic. The HashSet drops any
            // vnic reached by more than one path.
            Reference vnicRef = (Reference)((ModelVertex)v).getRawElement();
            ret.add(mkDO(vnicRef));
        }
        return ret;
    }

    // The association is stored as a Base64-encoded GroupingObjectVnicAssociation protobuf
    private Set<ModelKeyDO> getVnicsFromKeyVal(ModelKeyDO goMkDO, ModelKeyDO vcMkDo) throws Exception {
        Set<ModelKeyDO> ret = Sets.newHashSet();
        String goVnicAssociationKey = getGOVnicAssociationKey(goMkDO, vcMkDo);
        // The value is read under the grouping object's customer id. An absent or empty value is
        // treated as no association and gives an empty set.
        String val = this.keyVal.get(goMkDO.getCid(), goVnicAssociationKey).get();
        if (NullOrEmpty.isFalse(val)) {
            GroupingObjectVnicAssociation association =
                    GroupingObjectVnicAssociation.newBuilder().mergeFrom(Base64.getDecoder().decode(val)).build();
            ret.addAll(association.getVnicList());
        }
        return ret;
    }

    public Set<ModelKeyDO> getAssociatedVnics(Set<ModelKeyDO> goMkDOs, ModelKeyDO vcMkDo) {
        Set<ModelKeyDO> ret = new HashSet<>();
        // Unions the per-object results. An empty input gives an empty set, and an exception from
        // any object stops the loop and propagates.
        goMkDOs.forEach(goMkDO -> ret.addAll(getAssociatedVnics(goMkDO, vcMkDo)));
        return ret;
    }

    /**
     * The whole collection is encoded as one protobuf value under the same key getVnicsFromKeyVal
     * reads. The two methods must agree on key and encoding, or stored associations become
     * unreadable.
     */
    public ListenableFuture<Void> store(ModelKeyDO goMkDo, ModelKeyDO vcMkDo, Collection<ModelKeyDO> addedVnicMkDos) {
        GroupingObjectVnicAssociation association = GroupingObjectVnicAssociation.newBuilder()
                .addAllVnic(addedVnicMkDos)
                .build();

        return this.keyVal.set(goMkDo.getCid(), getGOVnicAssociationKey(goMkDo, vcMkDo),
                Base64.getEncoder().encodeToString(association.toByteArray()), Long.MAX_VALUE);
    }

    private static String getGOVnicAssociationKey(ModelKeyDO goMk, ModelKeyDO vcMkDo) {
        String vcMk = mk(vcMkDo).getKey();
        // For example, with vc key K and a grouping object of cid 5, ot SECURITY_GROUP and oid
        // abc, the key is "GOVnicAssociation-K-5:SECURITY_GROUP:abc". Each vc therefore keeps a
        // separate association for the same object.
        return String.format("GOVnicAssociation-%s-%s:%s:%s", vcMk, goMk.getCid(), goMk.getOt(), goMk.getOid());
    }
    
    private static ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }
    
    private static ModelKeyDO mkDO(Reference goRef) {
        return mkDO(goRef.getModelKey().getKey());
    }

    /**
     * Parses a model key string back into its customer id, object type and object id. It reverses
     * the getKey form produced by ModelKey, so mkDO(mk(x).getKey()) carries the same three parts
     * as x.
     */
    static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder()
                .setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId())
                .build();
    }

    public ListenableFuture<Void> delete(ModelKeyDO goMkDo, ModelKeyDO vcMkDO) {
        // Derives the key exactly as store does, so it removes the association written for this
        // object and vc pair.
        return this.keyVal.delete(goMkDo.getCid(), getGOVnicAssociationKey(goMkDo, vcMkDO));
    }

    private Set<ModelKeyDO> getVnicMkForResourcePool(ModelKeyDO rpMkDo) {
        return getVnicMkForResourcePool(rpMkDo, new HashSet<>());        
    }

    // visited guards against cycles in the resource pool hierarchy
    private Set<ModelKeyDO> getVnicMkForResourcePool(ModelKeyDO rpMkDo, Set<ModelKeyDO> visited) {
        Set<ModelKeyDO> ret = new HashSet<>();
        // The set is shared down the whole recursion. For a hierarchy A to B to A, the second
        // visit to A returns empty at once, which ends the loop.
        if(visited.contains(rpMkDo)) return ret;
        visited.add(rpMkDo);
        try{
            ResourcePool resourcePool = (ResourcePool)this.session.get(mk(rpMkDo), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (resourcePool != null) {
                resourcePool.getVms().forEach(vmRef -> {
                    // VMs are resolved with the same one-hop path as a plain VM, so each VM's
                    // vnics are found by graph traversal, not the key-value store.
                    ret.addAll(getVnicThruTraversal(mkDO(vmRef.getModelKey().getKey()), traversalPathMap.get(ObjectType.VM)));
                });
                // Child pools are visited depth first and their vnics merged into this pool's
                // result. A pool already seen under another parent contributes nothing on the
                // second visit.
                resourcePool.getChildResourcePools().forEach(childRPRef -> ret.addAll(getVnicMkForResourcePool(mkDO(childRPRef), visited)));                
            }
            return ret;
        }
        catch(Exception e){
            logger.error("Failed to retrieve resourcepool: " + mk(rpMkDo).getKey(), e);
            throw Throwables.propagate(e);
        }        
    }
}
