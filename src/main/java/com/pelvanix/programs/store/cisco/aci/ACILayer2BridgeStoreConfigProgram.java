/*
 * Maps one ACI bridge domain onto an ACILayer2Bridge and keeps a paired bridged layer-2 network in
 * step with it. transform loads or creates the bridge, then derives the bridged network's guid
 * from the bridge's guid. processConstituentNetworks matches each VLAN of the domain to an
 * existing VLAN layer-2 network and adds a back-reference to the bridged network. It also strips
 * that back-reference from networks that were constituents before but are no longer. The bridged
 * network and each touched VLAN network are stored during the call with change events; only the
 * bridge itself is returned.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.aci.ACIBridgeDomain;
import com.pelvanix.model.cisco.aci.ACISubnet;
import com.pelvanix.model.cisco.aci.core.ACIBridgeDomainCoreEntity;
import com.pelvanix.model.cisco.core.aci.ACILayer2Bridge;
import com.pelvanix.model.cisco.core.aci.ACISubnetInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BridgedLayer2Network;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.IModelEntitySource;
import com.pelvanix.model.utils.NoCacheEntitySource;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACILayer2BridgeStoreConfigProgram
        extends BaseACIStoreConfigProgram<ACIBridgeDomainCoreEntity> {

    /**
     * Always false for this program; the base class decides what the flag controls.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIBridgeDomainCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        final Stopwatch sw = Stopwatch.createStarted();

        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(),
                customerId);

        List<IEntity> ret = new ArrayList<>();
        try {
            final ACIBridgeDomain aciBridgeDomain = newObj.getVendorObject();
            String managerId = aciBridgeDomain.getManagerId();
            // The same guid keys both the canonical bridge object and the ACI_L2_BRIDGE reference
            // below.
            String bridgeDomainId = generateGuid(managerId, aciBridgeDomain.getId());

            // Returns the stored bridge if one exists, otherwise a new one stamped with
            // currentTime, so fields not set below keep any stored value.
            ACILayer2Bridge aciLayer2Bridge =
                    ConfigStoreUtils
                            .getOrCreateCanonicalObject(configStore, bridgeDomainId, customerId, "com.pelvanix.model.core.ACILayer2Bridge.config",
                                    ACILayer2Bridge.class, currentTime);
            Reference aciBridgeDomainRef =
                    ConfigStoreUtils.getOrCreateReference(configStore, customerId, bridgeDomainId,
                            ObjectType.ACI_L2_BRIDGE, null);

            aciLayer2Bridge.setManager(getManagerRef(newObj, customerId));
            aciLayer2Bridge.setName(aciBridgeDomain.getName());
            aciLayer2Bridge.setObjectGuid(bridgeDomainId);
            aciLayer2Bridge.setVendorId(aciBridgeDomain.getId());
            aciLayer2Bridge.setSeg(aciBridgeDomain.getSeg());
            aciLayer2Bridge.setEpgs(getRefs(aciBridgeDomain.getEpgs(), customerId));
            aciLayer2Bridge.setTenant(getRef(aciBridgeDomain.getTenant(), customerId));
            aciLayer2Bridge.setVrf(getRef(aciBridgeDomain.getContext(), customerId));
            // The raw VLAN strings are kept on the bridge and are also what
            // processConstituentNetworks resolves into layer-2 networks.
            aciLayer2Bridge.setVlans(aciBridgeDomain.getVlans());

            // The bridge's guid and name must be set before this call, because the bridged
            // network's guid and name are derived from them.
            BridgedLayer2Network associatedBridgedLayer2Network =
                    getOrCreateAssociatedBridgedLayer2Network(aciLayer2Bridge, customerId);
            // Constituents are processed before the bridged network is stored, so the stored
            // network carries the updated constituent set.
            processConstituentNetworks(associatedBridgedLayer2Network, aciBridgeDomain.getVlans(),
                    customerId);
            associatedBridgedLayer2Network.setNumberedNetworkInterfaces(
                    getRefs(aciBridgeDomain.getRouterInterfaces(), customerId));
            associatedBridgedLayer2Network.setAssociatedVendorBridge(aciBridgeDomainRef);
            // The bridged network is stored here, before its canonical reference is set on the
            // bridge, rather than being added to the returned list.
            ConfigStoreUtils.store(customerId, configStore, associatedBridgedLayer2Network,
                    BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
            aciLayer2Bridge.setAssociatedBridgedLayer2Network(
                    Reference.createCanonicalRef(associatedBridgedLayer2Network));

            // Store subnets of the Bridge Domain
            if (NullOrEmpty.isFalse(aciBridgeDomain.getSubnets())) {
                // Only ip and scope are copied, and the hash set merges entries that compare
                // equal.
                Set<ACISubnetInfo> subnetInfos = new HashSet<>();
                for (ACISubnet subnet : aciBridgeDomain.getSubnets()) {
                    ACISubnetInfo subnetInfo = new ACISubnetInfo();
                    subnetInfo.setIp(subnet.getIp());
                    subnetInfo.setScope(subnet.getScope());
                    subnetInfos.add(subnetInfo);
                }
                aciLayer2Bridge.setSubnets(subnetInfos);
            }

            ret.add(aciLayer2Bridge);
        } catch (Exception e) {
            logger.error("Error in mapping aci bd", e);
            throw Throwables.propagate(e);
        }
        logger.info(
                "Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), customerId, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }

    @Override
    protected ACIBridgeDomainCoreEntity createCoreEntityInstance() {
        return new ACIBridgeDomainCoreEntity();
    }

    /**
     * The guid is the bridge's guid plus the suffix "-[L2N]", so a bridge with guid "G" always
     * pairs with the network "G-[L2N]". The name is refreshed on every call, and the object is
     * returned without being stored.
     */
    private BridgedLayer2Network getOrCreateAssociatedBridgedLayer2Network(
            ACILayer2Bridge aciLayer2Bridge, int customerId) throws Exception {
        String associatedBridgedLayer2NetworkGuid =
                aciLayer2Bridge.getObjectGuid() + "-[L2N]";
        BridgedLayer2Network bridgedLayer2Network =
                ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                        associatedBridgedLayer2NetworkGuid, customerId,
                        BridgedLayer2Network.ENTITY_TYPE, BridgedLayer2Network.class, currentTime);
        // Network name is the same as the BridgeDomain name
        bridgedLayer2Network.setName(aciLayer2Bridge.getName());
        return bridgedLayer2Network;
    }

    private void processConstituentNetworks(BridgedLayer2Network bridgedLayer2Network,
                                            Set<String> vlans, int customerId) throws Exception {
        // Reads go through a no-cache source, so each VLAN network is fetched as currently stored.
        NoCacheEntitySource source = new NoCacheEntitySource(currentTime, configStore);
        Reference bridgedLayer2NetworkRef = ConfigStoreUtils.getOrCreateReference(configStore,
                customerId, bridgedLayer2Network.getObjectGuid(), ObjectType.BRIDGED_L2_NETWORK, null);
        // Captured before the loop because setConstituentNetworks at the end replaces this set,
        // and the difference below needs the old value.
        Set<Reference> oldConstituentRefs = bridgedLayer2Network.getConstituentNetworks();
        Set<Reference> constituentNetworkRefs = new HashSet<>();
        for (String vlan : vlans) {
            // Each VLAN is looked up only in the "default-layer2-fabric" VLAN network, so VLANs
            // with no such network are logged and left out of the constituents.
            String guid = Layer2Utils.getLayer2NetworkGuid(
                    "default-layer2-fabric",
                    ILayer2Network.BackingNetworkType.VLAN, vlan);
            ModelKey l2nModelKey = ProgramUtils
                    .createCanonicalRef(configStore, customerId, guid, VlanLayer2Network.ENTITY_TYPE)
                    .getModelKey();
            Layer2Network l2n = getL2(source, l2nModelKey);
            if (null != l2n) {
                // Stored each time, even when the reference was already present; only networks
                // that were found become constituents.
                l2n.addBridgedNetwork(bridgedLayer2NetworkRef);
                ConfigStoreUtils.store(customerId, configStore, l2n, BaseCoreEntity.PropertyName._canonical.name(),
                        currentTime, true, changeEventQueue);
                constituentNetworkRefs.add(Reference.createCanonicalRef(l2n));
            } else {
                logger.warn("No L2 network found for vlan {}", vlan);
            }

        }

        // remove the bridged network reference from l2 networks that are no longer constituents
        Set<Reference> deletedConstituentNetworks =
                Sets.difference(oldConstituentRefs, constituentNetworkRefs);
        if (NullOrEmpty.isFalse(deletedConstituentNetworks)) {
            for (Reference deletedRef : deletedConstituentNetworks) {
                Layer2Network l2n = getL2(source, deletedRef.getModelKey());
                if (null != l2n) {
                    l2n.removeBridgedNetwork(bridgedLayer2NetworkRef);
                    ConfigStoreUtils.store(customerId, configStore, l2n, BaseCoreEntity.PropertyName._canonical.name(),
                            currentTime, true, changeEventQueue);
                } else {
                    logger.warn("No L2 network found for modelKey {}", deletedRef.getModelKey().getKey());
                }
            }
        }

        // Replaces the constituents with exactly the networks resolved on this run.
        bridgedLayer2Network.setConstituentNetworks(constituentNetworkRefs);
    }

    /**
     * Casts whatever the source returns for the key to Layer2Network; callers treat a null result
     * as not found.
     */
    private Layer2Network getL2(IModelEntitySource entitySource, ModelKey l2nModelKey)
            throws Exception {
        return (Layer2Network) entitySource.get(l2nModelKey).get();
    }

}
