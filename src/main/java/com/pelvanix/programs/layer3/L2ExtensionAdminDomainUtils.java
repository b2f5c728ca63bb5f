/*
 * Session-backed helpers used by the HCX L2 extension admin domain service. They read an object's
 * layer-3 and extended layer-3 domains, load flow contexts, build IPv4 lookup entries from an L2's
 * addresses, merge entries into a flow context's table, and point an L2 at an admin domain. Reads
 * report missing objects as null, absent or an empty set instead of throwing. Writes store through
 * the session under the constructor's customer id and debug context. isHcxGatewayEntry classifies
 * a lookup entry by the object type in its connection id.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IExtendedL3DomainAware;
import com.pelvanix.model.core.ILayer3DomainAware;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class L2ExtensionAdminDomainUtils {
    protected static final Logger logger = LoggerFactory.getLogger(L2ExtensionAdminDomainUtils.class.getName());
    protected final DebugContext debugContext;
    protected final int customerId;
    protected final ISession session;
    protected final SessionUtils sessionUtils;

    public L2ExtensionAdminDomainUtils(int customerId, ISession session, DebugContext debugContext) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.debugContext = debugContext;
    }

    /**
     * Any previously recorded extended domain is overwritten. A missing L2 is logged and skipped
     * without an exception.
     */
    protected void setExtendedL3DomainInL2(ModelKey l2mk, Reference newL3DomainRef) throws Exception {
        Layer2Network l2n = (Layer2Network) session.get(l2mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2n == null) {
            logger.error("Layer2Network is null for mk={}", l2mk);
            return;
        }

        l2n.setExtendedL3Domain(newL3DomainRef);
        logger.info("Setting layer3Domain {} in l2 {} ", newL3DomainRef.getModelKey(), l2mk);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l2n, debugContext);
    }

    /**
     * Entries are merged into the flow context's existing table through addOrReplaceLookupEntries,
     * and then the whole context is stored. A null key or an HCX L2E admin domain key is skipped.
     * This keeps the admin domain's table, which process rebuilds wholesale, from being changed
     * here.
     */
    protected void setNewLookupEntriesInAD(ModelKey fcMk, Set<LookupEntry> lookupEntries) throws Exception {
        if ( fcMk == null || ModelUtils.isHcxL2ExtensionAdminDomain(fcMk)){
            return;
        }
        FlowContext<EipBasedFlowLookupTable> fc = getFlowContextInfo(fcMk).orNull();
        if (fc == null) {
            logger.error("FlowContext if null for fcMk={}", fcMk);
            return;
        }

        NsxAdminDomainUtils.addOrReplaceLookupEntries(fc.getFlowLookupTable().getLookupEntries(), lookupEntries);

        logger.info("Setting {} lookupEntries in Admin Domain {} ", lookupEntries.size(), fcMk);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), fc, debugContext);
    }


    /**
     * Only non-null, non-empty IPv4 addresses become entries, each pointing at fcRef. For example,
     * an L2 with one IPv4 and one IPv6 address yields a single entry.
     */
    protected Set<LookupEntry> getLookupEntriesForExtendedNetwork(final Reference fcRef, final ModelKey extendedNetwork) throws Exception {
        Layer2Network layer2Network = (Layer2Network) session.get(extendedNetwork, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (layer2Network == null) {
            logger.error("Layer2Network is null for mk ={}", extendedNetwork);
            // An empty set is returned so that callers' addAll adds nothing for an unreadable
            // network.
            return Collections.emptySet();
        }

        Set<LookupEntry> entries = new HashSet<>();
        for (IpAddress ip : layer2Network.getNetworkAddresses()) {
            if (ip != null && !NullOrEmpty.isTrue(ip.getIpAddress()) && IpAddressUtils.isIPv4Address(ip.getIpAddress())) {
                entries.add(NsxAdminDomainUtils.getLookupEntry(ip, fcRef));
            }
        }
        return entries;
    }

    /**
     * Returns null for a missing object, a missing layer-3 domain or any exception. That includes
     * a failed cast when the object is not ILayer3DomainAware, and the exception is not logged.
     */
    protected ModelKey getLayer3Domain(ModelKey l2mk) {
        try {
            ILayer3DomainAware domainAware = (ILayer3DomainAware) session.get(l2mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (domainAware == null) {
                logger.error("ILayer3DomainAware is null for mk={}", l2mk);
                return null;
            }
            if (domainAware.getLayer3Domain() == null) {
                logger.error("Layer3Domain is null for layer2Network mk={}", l2mk);
                return null;
            }
            return domainAware.getLayer3Domain().getModelKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same null-on-failure pattern as getLayer3Domain. A null result makes
     * getOrCreateHcxL2EAdminDomain fall through to its next candidate.
     */
    protected ModelKey getExtendedL3Domain(ModelKey domainAwareMk){
        try {
            IExtendedL3DomainAware domainAware = (IExtendedL3DomainAware) session.get(domainAwareMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (domainAware == null) {
                logger.error("IExtendedL3DomainAware is null for mk={}", domainAwareMk);
                return null;
            }
            if (domainAware.getExtendedL3Domain() == null) {
                logger.error("Extended Layer3Domain is null for layer2Network mk={}", domainAwareMk);
                return null;
            }
            return domainAware.getExtendedL3Domain().getModelKey();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns absent when the object is missing or fails to load. An object that is not a
     * FlowContext fails the cast inside the try and also yields absent, but the lookup table type
     * parameter is not checked.
     */
    protected Optional<FlowContext<EipBasedFlowLookupTable>> getFlowContextInfo(ModelKey fcMk) {
        try {
            @SuppressWarnings("unchecked")
            FlowContext<EipBasedFlowLookupTable> flowContext = (FlowContext<EipBasedFlowLookupTable>) session.get(fcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (flowContext != null) {
                return Optional.of(flowContext);
            }
        } catch (Exception ex) {
            logger.error("Error in fetching flow context: {}", fcMk, ex);
        }
        return Optional.absent();
    }

    /**
     * Returns true only when the connection id parses through ModelKey.createIfValid and its
     * object type equals the compared constant. A null entry, a null id or an unparsable id all
     * give false.
     */
    public static boolean isHcxGatewayEntry(LookupEntry le) {
        if(le == null || le.getConnectionId() == null) {
            return false;
        }
        final ModelKey l2eDomainMk = ModelKey.createIfValid(le.getConnectionId());
        if(l2eDomainMk == null) {
            return false;
        }
        return 1318 == l2eDomainMk.getObjectType();
    }

}
