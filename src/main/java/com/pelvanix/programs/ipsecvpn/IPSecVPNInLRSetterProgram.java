/*
 * Applies set and unset messages for a logical router's IPSec VPN service reference, and passes
 * the new value on to child VRFs that pass the SR-router check. execute reads the message type and
 * the UTF-8 model keys from the payloads, opens a session through initializeSession, then calls
 * setIPSecVPNServiceReferenceInLR. That method loads the router, asks shouldStoreLR whether the
 * reference really changes, and stores the router and any updated VRFs. The session, sessionUtils
 * and debugContext fields are rebuilt on every execute call, and the setter depends on them. The
 * list returned is empty on every path that does not return absent, so the only effect is what is
 * stored through the session.
 */
package com.pelvanix.programs.ipsecvpn;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class IPSecVPNInLRSetterProgram extends BaseSDMProcessor {

    private ISession session;

    protected SessionUtils sessionUtils;

    protected DebugContext debugContext;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM)
            throws Exception {
        String type = inputSDM.getType();
        int payloadCount = inputSDM.getPayloadsCount();
        int customerId = inputSDM.getCustomerId();
        logger.info("IPSecVPNInLRSetterProgram Message Type {} and Customer Id {}", type, customerId);

        // The session opens before the type is checked, so an unrecognised type still opens one.
        // The setter below reads the session field, which is only valid after this call.
        initializeSession(inputSDM.getTimestamp());
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        // A set message carries the router key at index 0 and the service key at index 1, the
        // order that IPSecVpnHelper.createSetIPSecVPNinLRSDM writes them. Any other payload count
        // returns absent and changes nothing.
        if (type.equals("com.pelvanix.ipsecvpn.core.IPSecVpnInLR.set")) {
            if (payloadCount != 2) {
                logger.error("Payloads size unexpected {} for customer id {} ", payloadCount, customerId);
                return Optional.absent();
            }

            String logicaRouterMk = inputSDM.getPayloads(0).toStringUtf8();
            String ipSecVPNServiceMk = inputSDM.getPayloads(1).toStringUtf8();
            Reference ipSecVPNServiceRef = Reference.createRef(new ModelKey(ipSecVPNServiceMk), null);
            Reference logicalRouterRef = Reference.createRef(new ModelKey(logicaRouterMk), null);
            setIPSecVPNServiceReferenceInLR(logicalRouterRef, ipSecVPNServiceRef);
        } else if (type.equals("com.pelvanix.ipsecvpn.core.IPSecVpnInLR.unset")) {
            // An unset message carries only the router key. Passing null as the service reference
            // makes shouldStoreLR treat it as a clear.
            if (payloadCount != 1) {
                logger.error("Payloads size unexpected {} for customer id {} ", payloadCount, customerId);
                return Optional.absent();
            }
            String logicalRouterMk = inputSDM.getPayloads(0).toStringUtf8();
            Reference logicalRouterRef = Reference.createRef(new ModelKey(logicalRouterMk), null);
            setIPSecVPNServiceReferenceInLR(logicalRouterRef, null);
        }
        // An unrecognised type falls through to here and yields an empty list with nothing stored.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    /**
     * This replaces the session and both helpers on each message, so stores are tied to that
     * message's timestamp.
     */
    private void initializeSession(long timeStamp) {
        session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, timeStamp, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        debugContext = DebugContext.create(this.getClass().getName());

    }

    /**
     * Loads the router, applies the reference to it and to each child VRF that is an SR router,
     * then stores them all. A missing parent router, or an unchanged reference, stores nothing.
     */
    private void setIPSecVPNServiceReferenceInLR(Reference logicalRouterRef, Reference ipsecVPNServiceRef) throws
            Exception {
        List<LogicalRouter> routers = Lists.newArrayList();

        LogicalRouter lr = session.<LogicalRouter>get(logicalRouterRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
        // When the router key does not resolve, the method logs and returns, and no VRF is looked
        // at.
        if (lr == null) {
            logger.warn("Not associating IPSecVPNService in Logical Router with key {} for customer {}",
                    logicalRouterRef.getModelKey(), logicalRouterRef.getModelKey().getCustomerId());
            return;
        }
        if (shouldStoreLR(lr, ipsecVPNServiceRef)) {
            lr.setIpsecVPNService(ipsecVPNServiceRef);
            routers.add(lr);

            // Each VRF copies the parent's reference as read back after the update above, so on an
            // unset the VRFs are cleared too.
            Set<Reference> childVrfs = lr.getChildVrfs();
            if (NullOrEmpty.isFalse(childVrfs)) {
                for (Reference vrfRef : childVrfs) {
                    LogicalRouter vrf = session
                            .<LogicalRouter>get(vrfRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (vrf != null) {
                        // Only VRFs that pass the SR-router check are changed. Other VRFs, and VRF
                        // keys that do not resolve, are skipped without stopping the loop.
                        if (LogicalRouterHelper.isNsxtSRRouter(vrf)) {
                            vrf.setIpsecVPNService(lr.getIpsecVPNService());
                            routers.add(vrf);
                        } else {
                            // TODO: Handle the case for non SRRouter vrf
                        }
                    } else {
                        logger.warn("Not associating IPSecVPNService in child vrf {} of LogicalRouter {} for customer "
                                        + "{}", vrfRef.getModelKey(), logicalRouterRef.getModelKey(),
                                logicalRouterRef.getModelKey().getCustomerId());
                    }
                }
            }
            // The parent is stored first, then each updated VRF in the order of the child set,
            // each under its own customer id.
            for (LogicalRouter router : routers) {
                session.store(router.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(),
                        router, debugContext);
                logger.info("Updated Logical Router {} with IPSecVPNService reference {} for customer {}",
                        router.getModelKey(), ipsecVPNServiceRef, router.getModelKey().getCustomerId());
            }
        } else {
            logger.info("Not Storing Logical Router {} as IPSec VPN Service reference has not changed.",
                    logicalRouterRef.getModelKey());
        }

    }

    /**
     * Returns true when an existing reference is being cleared, or when a non-null reference
     * differs from the current one. Examples: current A with new null gives true; null with B
     * gives true; A with B gives true; A with A gives false; null with null gives false.
     */
    private boolean shouldStoreLR(LogicalRouter lr, Reference ipsecVPNServiceRef) {
        return (lr.getIpsecVPNService() != null && ipsecVPNServiceRef == null) || (ipsecVPNServiceRef != null && !
                ipsecVPNServiceRef.equals(lr.getIpsecVPNService()));
    }
}
