/*
 * Takes a message whose single payload holds the key of an L3 switch device and loads that device
 * through a session at the current clock time. It derives BgpConfigInfo flags from the BGP
 * neighbours of the device's router device and tests the roles in order: leaf, then spine, then
 * super spine, and otherwise no role. The spine and super spine tests count neighbour devices that
 * already carry the role below them, so a device whose neighbours have no stored role yet gets a
 * null role. The role is written back only when it differs from the stored one, and no output
 * messages are produced.
 */
package com.pelvanix.programs.store.juniper.topology.inference;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.BgpNeighbour;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class JuniperTopologyInferenceProgram extends BaseSDMProcessor {
    public static final String LEAF = "leaf";
    public static final String SPINE = "spine";
    public static final String SUPER_SPINE = "super_spine";

    /**
     * At least two neighbours with the lower role are needed: leaf neighbours for a spine, spine
     * neighbours for a super spine.
     */
    private static final int MINIMUM_NEIGHBOR_TYPE_COUNT = 2;

    /**
     * Passed to session.store whenever setRole writes a changed role.
     */
    private DebugContext debugContext = DebugContext.create(getClass().getName());

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("Juniper Topology Inference Message Type {}", inputSDM.getType());

        // Exactly one payload is accepted. Zero or several are rejected before any parsing.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }

        final ByteString payload = inputSDM.getPayloads(0);
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            KeyMessage keyMessage = KeyMessage.parseFrom(payload);
            ModelKey modelKey = ModelKey.create(keyMessage.getKey());
            inferTopology(modelKey);
            logger.info("Time taken for processing JuniperTopologyInferenceProgram {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            logger.error(String.format("Couldn't infer topology for hashkey=%s", inputSDM.getHashKey()), e);
        }
        return Optional.absent();
    }

    private void inferTopology(ModelKey deviceMk) {
        try {
            long currentTimestamp = Clock.instance().getCurrentTimeMillis();
            // The session's timestamp is taken from the clock here, not from the message. All
            // reads and the role write go through this one session.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, currentTimestamp, changeEventQueue);

            // 69 is the object type of an L3 switch device
            if (deviceMk.getObjectType() != ObjectType.CISCO_L3SWITCH_DEVICE_VALUE) {
                logger.warn("Unexpected modelKey={} received for topology inference", deviceMk);
                return;
            }
            // A failure in this lookup or in anything below is caught at the end of the method and
            // logged, and the stored role is left unchanged.
            CiscoL3SwitchDevice device =
                    session.<CiscoL3SwitchDevice>get(deviceMk, BaseCoreEntity.PropertyName._canonical.name()).get();

            // A null result makes all three tests false, so the device falls through to a null
            // role.
            BgpConfigInfo bgpConfigInfo = findBGPConfigInfo(session, device);
            // Leaf is tested first because it needs no neighbour lookups. Example: evpnInternal
            // true, evpnInternalRR false and inetVpn false gives a leaf.
            if (isLeaf(bgpConfigInfo)) {
                setRole(session, device, LEAF);
                return;
            }

            if (isSpine(session, device, bgpConfigInfo)) {
                setRole(session, device, SPINE);
                return;
            }

            if (isSuperSpine(session, device, bgpConfigInfo)) {
                setRole(session, device, SUPER_SPINE);
                return;
            }

            // No test matched, so any previously stored role is cleared to null.
            setRole(session, device, null);
        } catch (Exception e) {
            logger.error(String.format("Couldn't complete program for device=%s", deviceMk), e);
        }
    }

    /**
     * True only when some neighbour is iBGP EVPN and not a route reflector client, no iBGP EVPN
     * neighbour is a client, and no neighbour carries inet-vpn-unicast.
     */
    boolean isLeaf(BgpConfigInfo bgpConfigInfo) {
        return bgpConfigInfo != null && (!bgpConfigInfo.isEvpnInternalRR() && bgpConfigInfo.isEvpnInternal() && !bgpConfigInfo.isInetVpn());
    }

    /**
     * Requires an iBGP EVPN route reflector client neighbour. The evpnExternal and inetVpn flags
     * play no part here.
     */
    boolean isSpine(ISession session, CiscoL3SwitchDevice device, BgpConfigInfo bgpConfigInfo) {
        return (
                bgpConfigInfo != null &&
                bgpConfigInfo.isEvpnInternalRR() &&
                isConnectedToAtleastXNeighbors(session, device, LEAF, MINIMUM_NEIGHBOR_TYPE_COUNT)
        );
    }

    /**
     * Requires no iBGP EVPN client neighbour and at least one eBGP EVPN neighbour, and the
     * neighbour count runs only when both flags pass.
     */
    boolean isSuperSpine(ISession session, CiscoL3SwitchDevice device, BgpConfigInfo bgpConfigInfo) {
        return (
                bgpConfigInfo != null &&
                !bgpConfigInfo.isEvpnInternalRR() &&
                bgpConfigInfo.isEvpnExternal() &&
                isConnectedToAtleastXNeighbors(session, device, SPINE, MINIMUM_NEIGHBOR_TYPE_COUNT)
        );
    }

    /**
     * Objects.equals makes the comparison null-safe, so a null role matching a null stored role
     * causes no write. A store failure is logged and not rethrown.
     */
    private void setRole(ISession session, CiscoL3SwitchDevice device, String role) {
        try {
            if (!Objects.equals(role, device.getRole())) {
                device.setRole(role);
                session.store(device.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
            }
        } catch (Exception e) {
            logger.error(String.format("Couldn't set role for device=%s", device.getModelKey()), e);
        }
    }

    /**
     * Collects the BGP address family and route reflector settings of the device's BGP neighbours.
     *
     * @param session
     * @param device
     * @return the collected BGP config info, or null if there is no router device, no BGP neighbours or an error
     */
    private BgpConfigInfo findBGPConfigInfo(ISession session, CiscoL3SwitchDevice device) {
        if (device.getRouterDevice() == null) {
            logger.warn("No router device found skipping mk={}", device.getModelKey());
            return null;
        }

        try {
            RouterDevice rd = session.<RouterDevice>get(device.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            // Returns null when any level is missing or the neighbour list is empty, and this
            // decides the role as "none".
            if (rd == null || rd.getRouterConfig() == null || rd.getRouterConfig().getBgpConfig() == null || NullOrEmpty.isTrue(rd.getRouterConfig().getBgpConfig().getBgpNeighbours())) {
                return null;
            }

            BgpConfigInfo bgpConfigInfo = new BgpConfigInfo();

            /**
             * criteria to distinguish between leaf, spine and super spine
             *
             * given leaf - spine -- super spine hierarchy
             *
             * EVPN is enabled on leaf, spine and super spine devices.
             * EVPN is IBGP in leaf and spine connections
             * EVPN is EBGP in spine-superspine
             * For IBGP, Route Reflector is true on spine device and false on leaf device.
             *
             * At Super spines BGP neighbors are spines so EVPN is EBGP and RRC is false.
             */
            for (BgpNeighbour bn : rd.getRouterConfig().getBgpConfig().getBgpNeighbours()) {
                if (!bgpConfigInfo.isInetVpn()) {
                    bgpConfigInfo.setInetVpn(bn.getAddressFamilies().contains("inet-vpn-unicast"));
                }
                if (!bgpConfigInfo.isEvpnInternalRR()) {
                    // For one iBGP EVPN neighbour the client flag chooses exactly one of
                    // evpnInternalRR or evpnInternal. Across several neighbours both can end up
                    // true.
                    bgpConfigInfo.setEvpnInternalRR(bn.getAddressFamilies().contains("evpn") && "IBGP".equalsIgnoreCase(bn.getBgpType()) && bn.isRouteReflectorClient());
                }
                if (!bgpConfigInfo.isEvpnInternal()) {
                    bgpConfigInfo.setEvpnInternal(bn.getAddressFamilies().contains("evpn") && "IBGP".equalsIgnoreCase(bn.getBgpType()) && !bn.isRouteReflectorClient());
                }
                if (!bgpConfigInfo.isEvpnExternal()) {
                    bgpConfigInfo.setEvpnExternal(bn.getAddressFamilies().contains("evpn") && "EBGP".equalsIgnoreCase(bn.getBgpType()));
                }
            }
            return bgpConfigInfo;
        } catch (Exception e) {
            logger.error(String.format("Couldn't process all neighboring devices for sourceDevice=%s", device.getModelKey()), e);
            return null;
        }
    }

    @VisibleForTesting
    protected boolean isConnectedToAtleastXNeighbors(IReadSession session, CiscoL3SwitchDevice device, String neighborSwitchRole, int x) {
        int count = 0;
        try {
            Set<DeviceNeighborInfo> neighbors = device.getNeighbors();
            if (NullOrEmpty.isTrue(neighbors)) {
                return false;
            }

            SessionUtils sessionUtils = new SessionUtils(session);
            for (DeviceNeighborInfo dn : neighbors) {
                // The local port guid is built from the neighbour's local port id and the name of
                // the device's manager.
                String switchPortGuid = CommonUtils.getObjectGuid(dn.getLocalPortId(), device.getManager().getName());
                logger.info("Finding switch port using guid={}", switchPortGuid);
                ModelKey localSPMk = sessionUtils.getModelKey(device.getModelKey().getCustomerId(), switchPortGuid, ObjectType.SWITCH_PORT);
                SwitchPort switchPort = localSPMk == null ?
                        null : session.<SwitchPort>get(localSPMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                // A neighbour with no stored local port, or a port without a switchPortBase, is
                // skipped and never counted.
                if (switchPort == null || switchPort.getSwitchPortBase() == null) {
                    logger.warn("Skipping for switchPortMk={} switchPortGuid={}", localSPMk, switchPortGuid);
                    continue;
                }

                SwitchPort neighborSwitchPort =
                        session.<SwitchPort>get(switchPort.getSwitchPortBase().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                // Only far ports whose device is an L3 switch device are followed further.
                if (neighborSwitchPort == null || neighborSwitchPort.getDevice() == null || neighborSwitchPort.getDevice().getModelKey().getObjectType() != ObjectType.CISCO_L3SWITCH_DEVICE_VALUE) {
                    logger.info("Found null or unexpected device associated with switchPortMk={}", switchPort.getSwitchPortBase().getModelKey());
                    continue;
                }
                CiscoL3SwitchDevice neighborDevice =
                        session.<CiscoL3SwitchDevice>get(neighborSwitchPort.getDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (neighborDevice != null && neighborSwitchRole.equalsIgnoreCase(neighborDevice.getRole())) {
                    count++;
                }

                // The check runs only after a neighbour passes both lookups, so it returns as soon
                // as the x-th match is found. Example: with x = 2, the second leaf neighbour
                // returns true.
                if (count >= x) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Couldn't store device role for mk=%s", device.getModelKey()), e);
        }
        return false;
    }
}
