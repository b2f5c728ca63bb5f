/*
 * Applies a load-balancing protocol report to a router interface and saves it. The GUID overloads
 * load the interface through SessionUtils and pass it to the interface overloads. The overloads
 * without a secondary IP pass null, which clears any secondary address. The full process sets the
 * protocol and state, sets or clears the primary and secondary addresses depending on whether the
 * state is an initial-type one, and finally stores the interface.
 */
package com.pelvanix.programs.routing;

import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;
import com.pelvanix.model.core.routing.lbprotocols.gslb.GLBPState;
import com.pelvanix.model.core.routing.lbprotocols.hsrp.HSRPState;
import com.pelvanix.model.core.routing.lbprotocols.magp.MAGPState;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.routing.lbprotocols.varp.VARPState;
import com.pelvanix.model.core.routing.lbprotocols.vrrp.VRRPState;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class LoadbalanceStateAndIpHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private final ISession session;
    /**
     * Wraps the same session that store writes to; here it is used only to load interfaces by
     * GUID.
     */
    private final SessionUtils sessionUtils;

    public LoadbalanceStateAndIpHandler(final ISession session) {
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    public void process(int customerId, String rNicGuid, String state, String ip, LoadBalancedProtocol protocol) throws Exception {
        process(customerId, rNicGuid, state, ip, null, protocol);
    }

    public void process(int customerId, String rNicGuid, String state, String ip, String secondaryIP, LoadBalancedProtocol protocol) throws Exception {
        RouterInterface rnic = (RouterInterface) sessionUtils.get(customerId, rNicGuid, ObjectType.ROUTER_INTERFACE,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // An unknown GUID is logged and ignored, so nothing is stored and no exception is raised.
        if(rnic == null) {
            logger.warn("Router Interface {} not available", rNicGuid);
            return;
        }

        process(customerId, rnic, state, ip, secondaryIP, protocol);
    }

    public void process(int customerId, RouterInterface rnic, String state, String ip, LoadBalancedProtocol protocol) throws Exception {
        process(customerId, rnic, state, ip, null, protocol);
    }

    public void process(int customerId, RouterInterface rnic, String state, String ip, String secondaryIP, LoadBalancedProtocol protocol) throws Exception {
        // A null interface throws NullPointerException here, before any field is changed.
        checkNotNull(rnic);
        // Protocol and state must be set before checkLBState runs, because it reads both back from
        // the interface.
        rnic.setLoadBalancedProtocol(protocol);
        rnic.setLbState(getLbState(state, protocol));

        //We should not modify the temp IP if we are currently in an init, learn or disabled state.
        if(ip != null && !checkLBState(rnic)) {
            logger.info("Updating VRRP IP {} in Router NIC {}", ip, rnic.getModelKey());
            final String[] ipPrefixSplit = ip.split("/");
            if(ipPrefixSplit.length == 2) {
                final IpAddress newIp = IpAddress.create(ipPrefixSplit[0], Integer.parseInt(ipPrefixSplit[1]), IPAddressType.ENDPOINT);
                RouterInterfaceHelper.setLoadBalancedIPAddress(newIp, rnic);
            } else {
                RouterInterfaceHelper.setLoadBalancedIPAddress(ip, rnic);
            }
        } else {
            // Reached when ip is null or the state is an initial-type one, so the primary address
            // is removed in both cases.
            RouterInterfaceHelper.removeLoadBalancedIPAddress(rnic);
        }

        // Uses the same parsing rules as the primary IP, applied to the secondary address.
        if(secondaryIP != null && !checkLBState(rnic)) {
            logger.info("Updating Secondary VRRP IP {} in Router NIC {}", secondaryIP, rnic.getModelKey());
            final String[] ipPrefixSplit = secondaryIP.split("/");
            if(ipPrefixSplit.length == 2) {
                final IpAddress newIp = IpAddress.create(ipPrefixSplit[0], Integer.parseInt(ipPrefixSplit[1]), IPAddressType.ENDPOINT);
                RouterInterfaceHelper.setLoadBalancedSecondaryIPAddress(newIp, rnic);
            } else {
                RouterInterfaceHelper.setLoadBalancedSecondaryIPAddress(secondaryIP, rnic);
            }
        } else {
            RouterInterfaceHelper.removeLoadBalancedSecondaryIPAddress(rnic);
        }

        store(customerId, rnic);
    }

    /**
     * Each protocol has its own state enum, and that enum's getState converts the text; a null
     * protocol throws NullPointerException from the switch.
     */
    private InterfaceLoadBalanceState getLbState(String state, LoadBalancedProtocol protocol) {
        switch(protocol) {
            case VRRP:
                return VRRPState.getState(state);
            case HSRP:
                return HSRPState.getState(state);
            case GLBP:
                return GLBPState.getState(state);
            case VARP:
                return VARPState.getState(state);
            case MAGP:
                return MAGPState.getState(state);
            case Other:
                return OtherState.getState(state);
            default:
                throw new IllegalArgumentException("Unsupported protocol" + protocol);
        }
    }

    /**
     * Returns true for states treated as not yet settled: VRRP INITIALISE, HSRP INITIAL or LEARN,
     * GLBP DISABLED or INITIAL, and MAGP INIT. VARP and Other fall to the default branch, so they
     * never block address updates, and a null state returns false.
     */
    private boolean checkLBState(RouterInterface rnic) {
        if(rnic.getLbState() == null) {
            return false;
        }
        switch(rnic.getLoadBalancedProtocol()) {
            case VRRP:
                return rnic.getLbState() == VRRPState.INITIALISE;

            case HSRP:
                return (rnic.getLbState() == HSRPState.INITIAL || rnic.getLbState() == HSRPState.LEARN);

            case GLBP:
                return (rnic.getLbState() == GLBPState.DISABLED || rnic.getLbState() == GLBPState.INITIAL);

            case MAGP:
                return rnic.getLbState() == MAGPState.INIT;

            default:
                return false;
        }
    }

    private void store(int customerId, RouterInterface rnic) throws Exception {
        // The debug context carries this class's name to label the write.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), rnic, DebugContext.create(this.getClass().getName()));
    }
}
