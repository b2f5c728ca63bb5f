/*
 * Builds the customer's single default layer3 network and its connectivity graph, then stores
 * both. computeGraph starts lookups for routers, layer2 networks, cloud gateways, AWS DX tunnels,
 * peering connections, AWS subnets and cloud subnets, and reads the policy and feature flags. When
 * the L3 VPN feature is on, it also derives VRF relations from the IPSec services, sessions and
 * tunnels returned by L3VPNService. It hands everything to Layer3GraphBuilder and stores the
 * resulting graph as the network's runtime, then the network itself as canonical. The static
 * transformSDMs turns change messages about that runtime into L3NetworkChange messages.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.ICloudGateway;
import com.pelvanix.model.core.ICloudPeeringConnection;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.layer3.Layer3Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.cloud.IPSecL3VpnConnectivityResolver;
import com.pelvanix.programs.layer3.cloud.IPSecSessionBasedL3VpnConnectivityResolver;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public final class Layer3GraphComputationProvider {

    /**
     * Type given to every message that transformSDMs emits.
     */
    public static final String L3NetworkChangeSDMType = "com.pelvanix.model.change.L3NetworkChange";
    private final int customerId;
    private final ISession session;
    private final DataModel dataModel;
    private final Layer3GraphBuilder l3GraphBuilder;
    private final InventoryLookupService lookupService;
    private final L3VPNService l3VPNService;
    private final IPolicyManager policyManager;
    private final FeatureManager featureManager;
    private final DebugContext ctx;
    private final Logger logger;

    public Layer3GraphComputationProvider(int customerId,
                                          ISession session,
                                          DataModel dataModel,
                                          Layer3GraphBuilder l3GraphBuilder,
                                          InventoryLookupService lookupService,
                                          L3VPNService l3VPNService,
                                          IPolicyManager policyManager,
                                          FeatureManager featureManager,
                                          DebugContext ctx,
                                          Logger logger) {
        this.customerId = customerId;
        this.session = session;
        this.dataModel = dataModel;
        this.l3GraphBuilder = l3GraphBuilder;
        this.lookupService = lookupService;
        this.l3VPNService = l3VPNService;
        this.policyManager = policyManager;
        this.featureManager = featureManager;
        this.ctx = ctx;
        this.logger = logger;
    }

    /**
     * Computes the layer3 network graph and stores it along with the layer3 network
     */
    public void computeGraph() throws Exception {
        // All lookups are started before any wait, so the fetches can run together.
        final ListenableFuture<Iterable<ModelKey>> routersFuture = session.getAllModelKeys(customerId,
                ObjectType.LOGICAL_ROUTER,
                PropertyName._canonical.name());
        final ListenableFuture<Iterable<ILayer2Network>> l2sFuture = lookupService.getAllLayer2Networks(customerId);
        final ListenableFuture<Iterable<ICloudGateway>> cloudGatewaysFuture = lookupService.getAllCloudGateways(customerId);
        // The policy value and both feature flags are read with 0 as the first argument, not with
        // customerId. The DX policy defaults to false when unset.
        final boolean enableVMCDXNetworking =
                policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.VMC.value,
                        IPolicyManager.PROPERTY.ENABLE_VMC_DX_NETWORKING.value, false);
        final boolean enableL3VPNNetwork = featureManager
                .isFeatureEnabled(0, ObjectInfo.FeatureType.L3VPN_NETWORK);
        final boolean enableCloudNetworking = featureManager
                .isFeatureEnabled(0, ObjectInfo.FeatureType.CLOUD_NETWORKING);
        logger.info("Policy and Flags: Enable Cloud Networking: {}, VMC DX enabled flag : {}, L3 VPN enabled flag : {}",
                enableCloudNetworking,enableVMCDXNetworking, enableL3VPNNetwork);
        // This future is left out of the wait below. Its result is read only when the DX flag is
        // on.
        final ListenableFuture<Iterable<AWSDxTunnel>> awsDxTunnelsFuture = lookupService.getAwsDxTunnels(customerId, enableVMCDXNetworking);
        final ListenableFuture<Iterable<ICloudPeeringConnection>> cloudPeeringConnectionsFuture = getAllCloudPeeringConnections();
        final ListenableFuture<Iterable<ILayer2Network>> awsSubnetsFuture = getAllAWSSubnets();
        final ListenableFuture<Iterable<ILayer2Network>> cloudSubnetsFuture = getAllCloudSubnets(enableCloudNetworking);
        // successfulAsList waits for all six futures to finish, and a failed one does not stop the
        // wait. Each later get() on a failed future then throws its own cause.
        Futures.successfulAsList(routersFuture, l2sFuture, cloudGatewaysFuture,
                awsSubnetsFuture, cloudPeeringConnectionsFuture, cloudSubnetsFuture).get();

        Layer3Network layer3Network = new Layer3Network();
        // Guid and name are fixed strings, so every run stores the same network identity. The
        // runtime object below reuses this guid to tie the two together.
        layer3Network.setObjectGuid("default-layer3-ip-domain");
        layer3Network.setName("default-layer3-ip-domain");
        layer3Network.setAssetIdentifier(layer3Network.getName());
        final Iterable<ModelKey> routers = routersFuture.get();
        final Iterable<ILayer2Network> l2s = l2sFuture.get();
        for (ILayer2Network layer2Network : l2s) {
            // AWS subnets are kept out of the network's layer2 references. They reach the builder
            // separately as awsSubnets.
            if (layer2Network.getModelKey().getObjectType() == ObjectType.AWS_SUBNET_VALUE) {
                continue;
            }
            layer3Network.addLayer2Network(Reference.createCanonicalRef(layer2Network));
        }

        // Stays empty when the L3 VPN feature is off, and the builder still receives it.
        Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations = new HashSet<>();
        if (enableL3VPNNetwork) {
            // Build vrf relations
            IPSecSessionBasedL3VpnConnectivityResolver l3VpnConnectivityResolver =
                    new IPSecSessionBasedL3VpnConnectivityResolver(l3VPNService.getIpsecVPNServices(customerId).get(),
                            l3VPNService.getIpsecVPNSessions(customerId).get(), l3VPNService.getIpsecVPNTunnels(customerId).get());
            // Each of the resolver's three inputs is fetched and waited for one after the other,
            // before the resolver runs.
            vrfRelations.addAll(l3VpnConnectivityResolver.build());
        }
        logger.info("Computing Layer3Network Graph [{}] for customerId {}", layer3Network.getName(), customerId);
        Iterable<ICloudGateway> cloudGateways = cloudGatewaysFuture.get();
        Iterable<ILayer2Network> awsSubnets = awsSubnetsFuture.get();
        Iterable<ICloudPeeringConnection> cloudPeeringConnections = cloudPeeringConnectionsFuture.get();
        Iterable<ILayer2Network> cloudSubnets = getAllCloudSubnets(enableCloudNetworking).get();
        // With the DX flag off, the builder gets an empty list, and the tunnel future is never
        // waited on.
        Iterable<AWSDxTunnel> awsDxTunnels = (enableVMCDXNetworking) ? awsDxTunnelsFuture.get() : Collections.emptyList();
        // The network's own router collection is passed in, and its size is logged only after the
        // build. The three flags go along so the builder can tell which inputs apply.
        final Graph l3Graph = l3GraphBuilder.build(routers, l2s, cloudGateways, awsSubnets, cloudPeeringConnections, awsDxTunnels, cloudSubnets,
                vrfRelations, enableL3VPNNetwork, enableVMCDXNetworking, enableCloudNetworking, layer3Network.getRouters());
        Layer3NetworkRuntime runtime = new Layer3NetworkRuntime();
        runtime.setObjectGuid(layer3Network.getObjectGuid());
        runtime.setGraph(l3Graph);
        logger.info("Computed Layer3Network Graph [{}] Routers [{}] Layer2Networks [{}] for customerId {}",
                layer3Network.getName(), layer3Network.getRouters().size(), layer3Network.getLayer2Networks().size(), customerId);
        logger.info("Storing Layer3Network Graph [{}] for customerId {}", layer3Network.getName(), customerId);
        // The runtime is stored under the _runtime property group first, then the network under
        // _canonical. transformSDMs matches L3_NETWORK changes in this same _runtime group.
        session.store(customerId, PropertyName._runtime.name(), runtime, ctx);
        // String.format fills %s with the network name and leaves {} for the logger. For example,
        // the message becomes "Storing Layer3Network [default-layer3-ip-domain] for customerId
        // {}", and the logger then fills in customerId.
        logger.info(String.format("Storing Layer3Network [%s] for customerId {}", layer3Network.getName()), customerId);
        session.store(customerId, PropertyName._canonical.name(), layer3Network, ctx);
    }
    /**
     * Builds {@code L3NetworkChange} SDMs from the change SDMs of layer3 network runtime changes
     *
     * @return built {@code L3NetworkChange} SDMs
     */
    public static List<SelfDescribingMessageDO> transformSDMs(List<SelfDescribingMessageDO> sdms, Logger logger) {
        // Only messages of the plain change type are examined, and all others are dropped. Each
        // payload is decoded as a ChangeEvent. The first payload that is a _runtime change on an
        // L3_NETWORK yields one copy of the whole message, retyped and given a fixed hash key. The
        // break then ends the scan of that message. For example, if a message holds three payloads
        // and the second matches, one output is built and the third is never decoded.
        final List<SelfDescribingMessageDO> retSDMs = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : sdms) {
            if ("com.pelvanix.model.change".equals(sdm.getType())) {
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        final ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        final ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        // forNumber returns null for a number with no enum constant. The
                        // L3_NETWORK comparison is then simply false.
                        final ObjectType objectType = ObjectType.forNumber(modelKey.getObjectType());
                        String sdmType = null;
                        if (objectType == ObjectType.L3_NETWORK
                                && PropertyName._runtime.name().equals(changeEvent.getPropertyGroup())) {
                            sdmType = L3NetworkChangeSDMType;
                        }
                        if (sdmType != null) {
                            retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm)
                                    .setType(sdmType)
                                    .setHashKey("L3GraphTrigger")
                                    .build());
                            break;
                        }
                    } catch (Exception ex) {
                        logger.error("Error in generating post sdms: number of sdms {}", sdms.size(), ex);
                    }
                }
            }
        }
        return retSDMs;
    }

    /**
     * lookupService.getAll yields one iterable per requested type. They are concatenated and cast
     * lazily, so a wrong element type surfaces only when the result is iterated. The cast to Guava
     * Function picks the matching transform overload.
     */
    private ListenableFuture<Iterable<ICloudPeeringConnection>> getAllCloudPeeringConnections() {
        return Futures.transform(lookupService.getAll(customerId, new ObjectType[] {ObjectType.AWS_VPC_PEERING_CONNECTION}),
                (Function<List<Iterable<IEntity>>, Iterable<ICloudPeeringConnection>>) input ->
                        Iterables.transform(Iterables.concat(input), entity -> (ICloudPeeringConnection)entity)
                );
    }

    private ListenableFuture<Iterable<ILayer2Network>> getAllAWSSubnets() {
        return Futures.transform(lookupService.getAll(customerId, new ObjectType[] {ObjectType.AWS_SUBNET}),
                (Function<List<Iterable<IEntity>>, Iterable<ILayer2Network>>) input ->
                        Iterables.transform(Iterables.concat(input), entity -> (ILayer2Network)entity)
        );
    }
    /**
     * When cloud networking is on, this collects every object type whose meta types include
     * CLOUD_SUBNET. When the flag is off, the array stays empty and is still passed to getAll. If
     * the metadata lookup throws partway, only a warning is logged, and the types gathered before
     * the failure are still used.
     */
    private ListenableFuture<Iterable<ILayer2Network>> getAllCloudSubnets(boolean enableCloudNetworking) {
        List<ObjectType> otList = Lists.newArrayList();
        if(enableCloudNetworking) {
            try {
                dataModel.getAllObjectTypes().forEach(t ->  {
                        if(dataModel.getMetaTypesFor(t).contains(ObjectType.CLOUD_SUBNET))
                            otList.add(t);
                        });
            } catch (Exception ex) {
                logger.warn("Unable to fetch cloud subnet OTs {}", ex.getMessage());
            }
        }
        final ObjectType[] ots = otList.toArray(new ObjectType[0]);
        return Futures.transform(lookupService.getAll(customerId, ots),
                (Function<List<Iterable<IEntity>>, Iterable<ILayer2Network>>) input ->
                        Iterables.transform(Iterables.concat(input), entity -> (ILayer2Network)entity)
        );
    }
}
