package com.pelvanix.programs.layer3;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.core.vpn.IPSecVPNSession;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.core.vpn.PolicyBasedIPSecVPNSession;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the service methods to fetch IPSec VPN info for the L3 graph.
 */
public class L3VPNService {

    /**
     * Raw object type numbers for policy-based session keys. isPolicyBasedVPNSession rejects any
     * key whose type is not in this array.
     */
    static final Integer[] POLICYBASED_IPSEC_VPN_SESSION_OTS =
            new Integer[] {941, 858, 854};
    private static final String CANON_PROPERTY_NAME = PropertyName._canonical.name();
    private static final Logger logger = LoggerFactory.getLogger(L3VPNService.class.getName());
    private static final String PROPERTY_NAME = PropertyName._canonical.name();

    private final IReadSession session;
    private final DataModel dataModel;

    /**
     * Both arguments are required; a null fails here rather than on first use.
     */
    public L3VPNService(IReadSession session, DataModel dataModel) {
        Preconditions.checkNotNull(session, "Session is null");
        Preconditions.checkNotNull(dataModel, "Datamodel is null");

        this.session = session;
        this.dataModel = dataModel;
    }

    /**
     * Returns all the IPSec VPN tunnels of the customer
     *
     * @param customerId Customer Id
     * @return All IPSec VPN tunnels
     */
    public ListenableFuture<Iterable<IPSecVPNTunnel>> getIpsecVPNTunnels(int customerId) throws Exception {
        // Blocks until all tunnel keys are listed, then returns the entity fetch as a future
        // without waiting on it.
        Iterable<ModelKey> tunnelMks = session.getAllModelKeys(customerId, ObjectType.IPSEC_VPN_TUNNEL,
                CANON_PROPERTY_NAME).get();
        SessionUtils sessionUtils = new SessionUtils(session);
        return sessionUtils.getEntities(tunnelMks, CANON_PROPERTY_NAME);
    }

    /**
     * Returns all the IPSec VPN sessions of the customer
     *
     * @param customerId Customer Id
     * @return All IPSec VPN sessions
     */
    public ListenableFuture<Iterable<IPSecVPNSession>> getIpsecVPNSessions(int customerId) throws Exception {
        // The base session type is expanded through the data model, so every session subtype is
        // fetched as well.
        List<ObjectType> vpnSessionOts = dataModel.expandTypes(ObjectType.IPSEC_VPN_SESSION);
        ObjectType[] ots = vpnSessionOts.toArray(new ObjectType[0]);
        return convert(getAll(customerId, ots));
    }

    /**
     * Returns all the IPSec VPN services of the customer
     *
     * @param customerId Customer Id
     * @return All IPSec VPN services
     */
    public ListenableFuture<Iterable<IPSecVPNService>> getIpsecVPNServices(int customerId) throws Exception {
        final ObjectType[] ots = new ObjectType[] {ObjectType.IPSEC_VPN_SERVICE, ObjectType.NSX_IPSEC_VPN_SERVICE,
                ObjectType.AWS_IPSEC_VPN_SERVICE, ObjectType.NSXT_IPSEC_VPN_SERVICE};
        return convert(getAll(customerId, ots));
    }

    /**
     * Returns all the IPSec VPN policy rules of the customer
     *
     * @param customerId Customer Id
     * @return All IPSec VPN policy rules
     */
    public ListenableFuture<Iterable<IPSecVPNPolicyRule>> getIpsecVPNPolicyRules(int customerId)
            throws Exception {
        final ObjectType[] ots = new ObjectType[] {ObjectType.IPSEC_VPN_POLICY_RULE};
        return convert(getAll(customerId, ots));
    }

    /**
     * Returns all IPSec VPN policy rules applicable to the given VPN service
     *
     * @param vpnSvcMk VPN service model key
     */
    public Iterable<IPSecVPNPolicyRule> getIpsecVPNSessionRulesForService(ModelKey vpnSvcMk) throws Exception {
        // Get all vpn sessions for the service
        int customerId = vpnSvcMk.getCustomerId();
        // The sessions are fully fetched before filtering. The filter below is lazy, but the key
        // set built from it is eager.
        Iterable<IPSecVPNSession> vpnSessions = getIpsecVPNSessions(customerId).get();
        Iterable<IPSecVPNSession> vpnSessionsForSvc =
                Iterables.filter(vpnSessions, s -> {
                    return s.getIpsecVPNService().getModelKey().equals(vpnSvcMk);
                });
        Set<ModelKey> vpnSessionMks = Sets.newHashSet(Iterables.transform(vpnSessionsForSvc, s -> s.getModelKey()));
        Iterable<IPSecVPNPolicyRule> vpnPolicyRules = getIpsecVPNPolicyRules(customerId).get();
        // Filter rules applicable to vpn sessions
        return Iterables.filter(vpnPolicyRules, r -> {
            // Rules with no IPSec VPN config are dropped. The rest are kept only if their config
            // key belongs to one of this service's sessions.
            return (r.getIpsecVPNConfig() != null && vpnSessionMks.contains(r.getIpsecVPNConfig().getModelKey()));
        });
    }

    /**
     * Get bypass rules, i.e. rules associated with the given service
     *
     * @param vpnSvcMk VPN service model key
     */
    public Iterable<IPSecVPNPolicyRule> getBypassRulesForService(ModelKey vpnSvcMk)
            throws Exception {
        int customerId = vpnSvcMk.getCustomerId();
        Iterable<IPSecVPNPolicyRule> vpnPolicyRules = getIpsecVPNPolicyRules(customerId).get();
        // Unlike the session-based lookup, this matches rules that point straight at the service.
        // Rules with no service reference are excluded.
        return Iterables.filter(vpnPolicyRules, r -> {
            return (r.getIpsecVPNService() != null && r.getIpsecVPNService().getModelKey().equals(vpnSvcMk));
        });
    }

    /**
     * Retrieves all IPSec VPN rules for the given set of VPN sessions
     *
     * @param vpnSessionMks set of policy based IPSec VPN session
     */
    public Iterable<IPSecVPNPolicyRule> getIpsecVPNRulesForPolicyBasedSessions(Set<ModelKey> vpnSessionMks)
            throws Exception {
        // The key set must be non-empty and hold only policy-based session types; otherwise
        // IllegalArgumentException is thrown before any read.
        Preconditions.checkArgument(NullOrEmpty.isFalse(vpnSessionMks), "No vpn session mks specified");
        Preconditions.checkArgument(isPolicyBasedVPNSession(vpnSessionMks), "Invalid model keys");
        SessionUtils sessionUtils = new SessionUtils(session);
        // Get all policy based ipsec vpn sessions
        Iterable<PolicyBasedIPSecVPNSession> vpnSessions = sessionUtils.<PolicyBasedIPSecVPNSession>getEntities(vpnSessionMks, PROPERTY_NAME).get();
        // Get policy rules mks
        Set<Reference> ruleRefs = new HashSet<>();
        // The set collapses a rule that is shared by several sessions, so it is fetched once.
        vpnSessions.forEach(s -> ruleRefs.addAll(s.getPolicyRules()));

        // Get the rules
        return sessionUtils.<IPSecVPNPolicyRule>getEntities(Reference.toModelKeys(ruleRefs), PROPERTY_NAME).get();
    }

    /**
     * Retrieves router for the given model key
     *
     * @param routerMk router model key
     */
    public ILogicalRouter getLogicalRouter(ModelKey routerMk) throws Exception {
        Preconditions.checkNotNull(routerMk, "RouterMk cannot be null");
        // Only keys whose object type is 96 are accepted.
        Preconditions.checkArgument((routerMk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE),
                "Specified model key %s is not router modelkey", routerMk);
        SessionUtils sessionUtils = new SessionUtils(session);
        return session.<ILogicalRouter>get(routerMk, PROPERTY_NAME).get();
    }

    /**
     * Retrieves all the entities of the given object types on a customer
     */
    private ListenableFuture<List<Iterable<IEntity>>> getAll(int customerId,
            final ObjectType[] objectTypes) {
        SessionUtils sessionUtils = new SessionUtils(session);
        try {
            List<ListenableFuture<Iterable<IEntity>>> futures = new ArrayList<>();
            String prop = PropertyName._canonical.name();
            // Keys are listed one type at a time, blocking on each. Only the entity fetches run
            // concurrently.
            for (ObjectType objectType : objectTypes) {
                futures.add(sessionUtils.getEntities(session.getAllModelKeys(customerId, objectType,
                        prop).get(), prop));
            }
            // allAsList fails with the cause when any per-type fetch fails,
            // and the list keeps the order of objectTypes.
            return Futures.allAsList(futures);
        } catch (Exception e) {
            // Runtime exceptions are rethrown unchanged. Checked ones are wrapped, so callers see
            // only unchecked failures from this method.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the input of type {@literal ListenableFuture<List<Iterable<IEntity>>>} to
     * {@literal ListenableFuture<Iterable<T>>}.
     *
     * @param future future to be converted.
     * @param <T> type of entity.
     * @return converted future.
     */
    private <T extends IEntity> ListenableFuture<Iterable<T>> convert(ListenableFuture<List<Iterable<IEntity>>> future) {
        // The cast is unchecked and the transform is lazy. A wrong entity type shows up as
        // ClassCastException only when the caller iterates.
        return Futures.transform(future, input ->
                Iterables.transform(Iterables.concat(input), entity -> (T) entity));
    }

    // Checks that all the given model keys are of policy based vpn session types
    private boolean isPolicyBasedVPNSession(Set<ModelKey> vpnSessionMks) {
        // Example: keys of types {941, 96} minus the allowed {941, 858, 854} leave {96}, so this
        // returns false. An empty key set yields true, which is why the caller checks emptiness
        // first.
        Set<Integer> vpnSessionOts = Sets.newHashSet(Iterables.transform(vpnSessionMks, s -> s.getObjectType()));
        Set<Integer> violatingOts = Sets.difference(vpnSessionOts, Sets.newHashSet(POLICYBASED_IPSEC_VPN_SESSION_OTS));
        return violatingOts.isEmpty();
    }

}
