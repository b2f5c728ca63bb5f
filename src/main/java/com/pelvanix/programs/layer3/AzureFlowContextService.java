/*
 * Creates and refreshes Azure flow contexts, one per virtual network, each with a lookup table
 * that maps IP prefixes to flow contexts. getFlowContext gets or creates the context, overwrites
 * its fields and stores it. The two overridden hooks turn a route, or a vnet and its peers, into
 * lookup entries. Each entry points at a flow context whose guid is derived from a vnet guid
 * through cloudUtils.getCloudEntityGuid, so a reference is built without loading the target
 * context. updateAzureFlowContextLookupTable rebuilds only the table of an existing context, and
 * deleteAzureFlowContext gives back the context's unique id.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cloud.CloudVendorType;
import com.pelvanix.model.cloud.azure.core.AzureFlowContext;
import com.pelvanix.model.cloud.azure.core.AzureNextHopType;
import com.pelvanix.model.cloud.azure.core.AzureRoute;
import com.pelvanix.model.cloud.azure.core.AzureVirtualNetwork;
import com.pelvanix.model.cloud.core.CloudNetwork;
import com.pelvanix.model.cloud.core.CloudRoute;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.layer3.cloud.CloudFlowContextService;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.storage.session.ISession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the creation/updation of Azure Flow-Context and LookupTable for each vNet.
 * A Flow-Context is associated to each vNet with a LookupTable associated with it.
 * The LookupTable is populated with the IPs/Prefixes attached to a particular vNet and other vNets peered with it.
 */
public class AzureFlowContextService extends CloudFlowContextService {

    /**
     * A static logger, also handed to the superclass, so base-class logging appears under this
     * class name.
     */
    private static final Logger logger = LoggerFactory.getLogger(AzureFlowContextService.class);

    public AzureFlowContextService(int customerId, ISession session,
                                   DomainUniqueIdService domainUniqueIdService) {
        super(CloudVendorType.AZURE, customerId, session, domainUniqueIdService, logger);
    }

    /**
     * Every field is overwritten on each call, so calling this again for the same vnet replaces
     * its lookup table, name and unique identity. The guid comes from vnetFlowContextRef, and the
     * result is written to the CANONICAL property before it is returned.
     */
    @Override
    public AzureFlowContext getFlowContext(ObjectType objectType, CloudNetwork azureVirtualNetwork,
                                           Reference vnetFlowContextRef,
                                           char uniqueIdForContext) throws Exception {
        AzureFlowContext azureFlowContext = sessionUtils.getOrCreateObject(cid,
                        vnetFlowContextRef.getObjectGuid(), objectType, CANONICAL);
        azureFlowContext.setType(FlowContext.Type.AZURE_VNET);
        azureFlowContext.setCloudNetwork(new Reference(azureVirtualNetwork.getModelKey()));
        azureFlowContext.setUniqueIdentity(uniqueIdForContext);
        azureFlowContext.setFlowLookupTable(constructFlowLookupTable(azureVirtualNetwork));
        azureFlowContext.setName(azureVirtualNetwork.getName());
        session.store(cid, CANONICAL, azureFlowContext, debugContext);
        return azureFlowContext;
    }

    @Override
    protected final Set<LookupEntry> getLookupEntriesFromRoute(CloudNetwork cloudNetwork, CloudRoute cloudRoute){
        // Both casts throw ClassCastException if a non-Azure network or route reaches this hook.
        return getLookupEntriesFromRoute((AzureVirtualNetwork)cloudNetwork, (AzureRoute)cloudRoute);
    }
    @Override
    protected final Set<LookupEntry> getLookupEntriesFromPeeredNetworks(CloudNetwork cloudNetwork){
        return getLookupEntriesFromVnet((AzureVirtualNetwork)cloudNetwork);
    }

    private Set<LookupEntry> getLookupEntriesFromRoute(AzureVirtualNetwork azureVirtualNetwork,
                                                               AzureRoute azureRoute) {
        logger.info("Create lookup entries for cloud route type {} and cloud network {}",
                azureRoute.getNextHopType(), azureVirtualNetwork.getModelKey());

        // A route without a destination network or a next hop contributes no entries.
        if (NullOrEmpty.isTrue(azureRoute.getNetwork()) || NullOrEmpty.isTrue(azureRoute.getNextHop())) {
            return Collections.emptySet();
        }
        // Only the first element from this set's iterator is used by the branches below.
        Set<IpAddress> ips = IpAddressUtils.parseNetworks(azureRoute.getNetwork());
        if (NullOrEmpty.isTrue(ips)) {
            return Collections.emptySet();
        }
        // The customer id comes from the vnet's own model key here, not from the inherited cid
        // field.
        int customerId = azureVirtualNetwork.getModelKey().getCustomerId();

        Set<LookupEntry> retLookupEntries = new HashSet<>();

        // A VIRTUAL_NETWORK next hop keeps traffic inside this vnet, so the entry points at this
        // vnet's own flow context. Next-hop types are compared as strings against each enum's
        // getValue().
        if  (azureRoute.getNextHopType().equals(AzureNextHopType.VIRTUAL_NETWORK.getValue())) {
            try {
                ObjectType cloudFlowContextVendorOT = cloudObjectMapper
                        .getCloudVendorOT(ObjectType.CLOUD_FLOW_CONTEXT, vendorType.name());
                String cloudFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(),
                        ObjectType.CLOUD_FLOW_CONTEXT, azureVirtualNetwork.getObjectGuid());
                Reference fMk = sessionUtils.createRef(customerId, cloudFlowContextGuid, cloudFlowContextVendorOT);
                LookupEntry le = new LookupEntry();
                le.setIpAddress(ips.iterator().next());
                le.setFlowContext(fMk);
                le.setType(LookupEntry.Type.AZURE);
                retLookupEntries.add(le);
            } catch (Exception ex) {
                // Failures are logged and swallowed, so this route then yields an empty set
                // instead of stopping the whole table build.
                logger.error("Error creating local route lookup entry", ex);
            }
        } else if (azureRoute.getNextHopType().equals(AzureNextHopType.VIRTUAL_NETWORK_PEERING.getValue())) {
            // A peering route is matched to the first peered vnet whose address space passes
            // isChildSubnet for the route prefix, and the entry points at that peer's flow
            // context. If no peer matches, no entry is added.
            try {
                Reference remoteCloudNetworkRef = getPeeredCloudNetwork(ips.iterator().next(),
                        azureVirtualNetwork.getPeerCloudNetworks());
                if (remoteCloudNetworkRef != null) {
                    ObjectType cloudFlowContextVendorOT = cloudObjectMapper
                            .getCloudVendorOT(ObjectType.CLOUD_FLOW_CONTEXT, vendorType.name());
                    String cloudFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(),
                            ObjectType.CLOUD_FLOW_CONTEXT, remoteCloudNetworkRef.getObjectGuid());
                    Reference fMk = sessionUtils.createRef(customerId, cloudFlowContextGuid,
                            cloudFlowContextVendorOT);
                    LookupEntry le = new LookupEntry();
                    le.setIpAddress(ips.iterator().next());
                    le.setFlowContext(fMk);
                    le.setType(LookupEntry.Type.AZURE);
                    retLookupEntries.add(le);
                }
            } catch (Exception ex) {
                logger.error("Error creating peering route lookup entry", ex);
            }
        } else if (azureRoute.getNextHopType().equals(AzureNextHopType.VIRTUAL_NETWORK_GATEWAY.getValue()) ||
                azureRoute.getNextHopType().equals(AzureNextHopType.VIRTUAL_APPLIANCE.getValue()) ||
                azureRoute.getNextHopType().equals(AzureNextHopType.VIRTUAL_NETWORK_SERVICE_ENDPOINT.getValue()) ||
                azureRoute.getNextHopType().equals(AzureNextHopType.INTERNET.getValue()) ||
                azureRoute.getNextHopType().equals(AzureNextHopType.NONE.getValue())) {
            // These next hop types produce no lookup entries
        } else {
            // Next-hop types that are not listed are only logged, and the route yields no entries.
            logger.info("Not Handling the next hop {} for flowContextEntry", azureRoute.getNextHopType());
        }
        return retLookupEntries;
    }

    /**
     * The function processes addressSpaces of vNet to create LookupEntries.
     **/
    private Set<LookupEntry> getLookupEntriesFromVnet(AzureVirtualNetwork azureVirtualNetwork) {

        // Create the LookupEntry for the vnet itself
        Set<LookupEntry> retLookupEntries = new HashSet<>();
        // This lookup sits outside any try block, so if it fails the exception propagates and the
        // whole peered-network build fails.
        ObjectType cloudFlowContextVendorOT = cloudObjectMapper
                .getCloudVendorOT(ObjectType.CLOUD_FLOW_CONTEXT, vendorType.name());
        if (NullOrEmpty.isFalse(azureVirtualNetwork.getAddressSpaces())) {
            String cloudFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(),
                    ObjectType.CLOUD_FLOW_CONTEXT, azureVirtualNetwork.getObjectGuid());
            Reference fMk = sessionUtils.createRef(cid, cloudFlowContextGuid, cloudFlowContextVendorOT);
            for (IpAddress addressSpace : azureVirtualNetwork.getAddressSpaces()) {
                LookupEntry le = new LookupEntry();
                le.setIpAddress(addressSpace);
                le.setFlowContext(fMk);
                le.setType(LookupEntry.Type.AZURE);
                retLookupEntries.add(le);
            }
        }

        for (Reference peeredNetworkRef : azureVirtualNetwork.getPeerCloudNetworks()) {
            try {
                CloudNetwork peeredCloudNetwork = session.<CloudNetwork>get(peeredNetworkRef.getModelKey(),
                        CANONICAL).get();
                if (peeredCloudNetwork != null) {
                    if (NullOrEmpty.isFalse(peeredCloudNetwork.getAddressSpaces())) {
                        String cloudFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(),
                                ObjectType.CLOUD_FLOW_CONTEXT, peeredNetworkRef.getObjectGuid());
                        Reference peeredVnetFlowContext = sessionUtils.createRef(cid, cloudFlowContextGuid,
                                cloudFlowContextVendorOT);
                        for (IpAddress peeredAddressSpace : peeredCloudNetwork.getAddressSpaces()) {
                            LookupEntry le = new LookupEntry();
                            le.setIpAddress(peeredAddressSpace);
                            le.setFlowContext(peeredVnetFlowContext);
                            le.setType(LookupEntry.Type.AZURE);
                            retLookupEntries.add(le);
                        }
                    }
                } else {
                    logger.info("Peered vnet {} not present", peeredNetworkRef.getModelKey());
                }
            } catch (Exception ex) {
                logger.info("Error while fetching peered vnet {}", peeredNetworkRef.getModelKey());
            }
        }
        return retLookupEntries;
    }

    /**
     * Returns the first peer, in iteration order, that owns an address space containing the route
     * IP per isChildSubnet. Returns null for a null or empty peer set, or when no peer matches.
     */
    private Reference getPeeredCloudNetwork(IpAddress routeIp, Set<Reference> peeredNetworks) {
        if (NullOrEmpty.isTrue(peeredNetworks)) {
            return null;
        }

        for (Reference peeredNetworkRef : peeredNetworks) {
            try {
                CloudNetwork peeredCloudNetwork = session.<CloudNetwork>get(peeredNetworkRef.getModelKey(),
                        CANONICAL).get();
                if (peeredCloudNetwork == null) {
                    logger.info("Peered vnet {} not present", peeredNetworkRef.getModelKey());
                    continue;
                }
                for (IpAddress address : peeredCloudNetwork.getAddressSpaces()) {
                    if (IpAddressUtils.isChildSubnet(routeIp, address)) {
                        return peeredNetworkRef;
                    }

                }
            } catch (Exception ex) {
                // A fetch error for one peer is logged at info level, and the search moves on to
                // the next peer.
                logger.info("Error while fetching peered vnet {}", peeredNetworkRef.getModelKey());
            }
        }
        return null;
    }

    /**
     * Looks up the existing context by the guid derived from the vnet. If the context is absent,
     * createCloudFlowContext handles creation and this method returns without building a table
     * itself. Otherwise only the lookup table is replaced, and the name, type and unique identity
     * stay as they were.
     */
    void updateAzureFlowContextLookupTable(CloudNetwork azureVnet) throws Exception {
        ModelKey azureVnetMk = azureVnet.getModelKey();
        logger.info("Updating flow context lookup table for Azure VNET {}", azureVnetMk);
        int customerId = azureVnetMk.getCustomerId();

        String azureFlowContextGuid = cloudUtils.getCloudEntityGuid(vendorType.name(),
                ObjectType.CLOUD_FLOW_CONTEXT, azureVnet.getObjectGuid());
        AzureFlowContext azureFlowContext = sessionUtils.<AzureFlowContext>get(customerId, azureFlowContextGuid,
                ObjectType.AZURE_FLOW_CONTEXT, CANONICAL).get();
        if (azureFlowContext == null) {
            logger.info("Flow context {} for vnet {} does not exist, Creating Flow Context",
                    azureFlowContextGuid, azureVnetMk);
            createCloudFlowContext(azureVnetMk);
            return;
        }

        EipBasedFlowLookupTable flowLookupTable = constructFlowLookupTable(azureVnet);
        azureFlowContext.setFlowLookupTable(flowLookupTable);
        session.store(customerId, CANONICAL, azureFlowContext, debugContext);
        logger.info("Updated lookup table of azure flow context {} for VNET {}",
                azureFlowContext.getModelKey(), azureVnetMk);
    }

    /**
     * Its only effect is to release the context's unique identity back to domainUniqueIdService.
     * Nothing happens when the context cannot be loaded or has no identity.
     */
    public final void deleteAzureFlowContext(ModelKey azureFlowContextMk) throws Exception {
        logger.info("Delete azure flow context {}", azureFlowContextMk);
        AzureFlowContext azureFlowContext = session.<AzureFlowContext>get(azureFlowContextMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (azureFlowContext != null && azureFlowContext.getUniqueIdentity() != null) {
            domainUniqueIdService
                    .removeUniqueId(azureFlowContextMk.getCustomerId(), azureFlowContext.getUniqueIdentity());
        }

    }
}
