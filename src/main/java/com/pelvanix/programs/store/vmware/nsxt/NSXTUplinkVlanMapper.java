/*
 * Repairs the VLAN and layer-2 network of one NSX-T router interface named by an incoming message.
 * The message must carry exactly one payload, the interface's model key as UTF-8 text, and the
 * interface is loaded through a session opened at the message's timestamp. NSXTHelper supplies the
 * candidate uplink layer-2 networks. When there is exactly one, its backing network id is parsed
 * into a VLAN range and stored on the interface together with a reference to the network. With
 * none, or with more than one, both fields are cleared and stored, because no single VLAN can be
 * chosen.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTUplinkVlanMapper extends BaseSDMProcessor {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private final NSXTHelper nsxtHelper = new NSXTHelper();

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("NSXTUplinkVlanMapper with SDM type {} for hashKey {}",
                inputSDM.getType(), inputSDM.getHashKey());
        long sdmtTime = inputSDM.getTimestamp();
        int cid = inputSDM.getCustomerId();
        DebugContext debugContext = DebugContext.create(this.getClass().getName());
        // The init-time session is pinned to the message timestamp, so reads and the later store
        // see the model as of that moment.
        ISession session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, sdmtTime, changeEventQueue);

        // Exactly one payload is accepted; zero or several are logged and produce an absent result
        // without touching the model.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        String riMK = payload.toStringUtf8();
        logger.info("Attempting to correct Vlan Id for RI {}", riMK);

        try {
            RouterInterface ri = (RouterInterface) session.get(new ModelKey(riMK),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (ri != null) {
                // Get the layer2 network and update the router interface
                Set<ModelKey> l2MKs = nsxtHelper.getUplinkVlansForRI(ri, session, executor, null);
                // An empty candidate set means the interface's VRF has no usable uplink, so any
                // stale VLAN and layer-2 link is cleared instead of being left in place.
                if(l2MKs.isEmpty()) {
                    logger.error("No default route available for the router {} having router interface {}",
                            ri.getInternalVrf().getModelKey().getKey(), riMK);
                    unsetAndStoreVlanAndL2(ri, session, cid, debugContext);
                    return Optional.absent();
                } else if(l2MKs.size() > 1) {
                    logger.error("More than two layer2 networks are available for router {} with router interface {}. " +
                            "We can't determine its VLAN.",
                            ri.getInternalVrf().getModelKey().getKey(), riMK);
                    unsetAndStoreVlanAndL2(ri, session, cid, debugContext);
                    return Optional.absent();
                } else {
                    ModelKey l2NetworkMK = l2MKs.iterator().next();
                    Layer2Network l2Network = (Layer2Network) session.get(l2NetworkMK,
                            BaseCoreEntity.PropertyName._canonical.name()).get();

                    // Set the correct VLAN for the Router Interface
                    ri.setLayer2Network(new Reference(l2Network.getModelKey()));
                    // The backing network id encodes the VLAN, as in "100" or "100-200"; a
                    // malformed id throws here and reaches the outer catch, which rethrows it.
                    ri.setVlan(getVlanFromNetworkId(l2Network.getBackingNetwork().getNetworkId()));
                    logger.info("Correcting the l2 {} network and Vlan for RI {}", l2Network.getModelKey(), riMK);
                    try {
                        session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
                    } catch (Exception ex) {
                        logger.error("Exception occurred while storing RI {} for this L2 {} network. Error: {}",
                                riMK, l2Network.getModelKey().getKey(), ex.getMessage());
                        return Optional.absent();
                    }

                }
            } else {
                logger.error("NSXT Router Interface doesn't exist {}", riMK);
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while correcting incorrect VLAN id. RI MK from the payload is : {}",
                    riMK, ex);
            throw Throwables.propagate(ex);
        }
        return Optional.of(ImmutableList.copyOf(sdms.toArray(new SelfDescribingMessageDO[sdms.size()])));
    }

    @VisibleForTesting
    Vlan getVlanFromNetworkId(String networkId) throws Exception {
        Preconditions.checkNotNull(networkId);
        String networkIds[] = networkId.split("-");

        if (networkIds.length > 2 || networkIds.length == 0) {
            logger.error("Network Id is invalid. Network Id contains non numeric character : {}",networkId);
            throw new Exception("Network Id is invalid. Either it contains more than two \"-\", non-numeric char or empty.");
        }
        Vlan vlan = new Vlan();
        if (networkIds.length == 2 && StringUtils.isInteger(networkIds[0]) && StringUtils.isInteger(networkIds[1])) {
            vlan.setStart(Integer.parseInt(networkIds[0]));
            vlan.setEnd(Integer.parseInt(networkIds[1]));
        } else if (StringUtils.isInteger(networkIds[0])) {
            vlan.setStart(Integer.parseInt(networkIds[0]));
            vlan.setEnd(Integer.parseInt(networkIds[0]));
        } else {
            logger.error("Network Id is invalid. Network Id contains non numeric character : {}",networkId);
            throw new Exception("Network Id is invalid. Either it contains more than two \"-\", non-numeric char or empty.");

        }
        return vlan;
    }
    /**
     * Clears the VLAN and the layer-2 link and persists the change. Store errors are logged and
     * swallowed, so the caller still returns normally afterwards.
     */
    void unsetAndStoreVlanAndL2(RouterInterface ri, ISession session, int cid, DebugContext debugContext) {
        ri.setVlan(null);
        ri.setLayer2Network(null);
        try {
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
        }
        catch (Exception e) {
            logger.error("Error while unsetting Vlan and L2Network from the ri {} and cid {}", ri.getModelKey(), cid);
        }
    }
}
