/*
 * Resolves NSX and vCenter identifiers (controller IPs, host ids, VXLAN ids, MAC addresses, VTEP
 * IPs) into model keys and references. Static helpers derive entity GUIDs from parent identifiers.
 * Instance methods use those GUIDs with the session, SessionUtils and EntityAssociationService,
 * all three built from the one session given to the constructor. Two methods build query Runners
 * that filter VNICs by MAC or VMKNICs by IP from the session's start time onward, and
 * searchVnicMKFromMac runs the MAC one. The lookup methods return null when nothing matches
 * instead of throwing.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXControllerCluster;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.query.parser.Expression;
import com.pelvanix.query.parser.ParserUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.QuerySemantics;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.Runner;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.mutable.MutableObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NSXControllerUtils {
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final IEntityAssociationService entityAssociationService;

    /**
     * The SessionUtils and association service wrap the same session as the field, so every read
     * in this class goes through one session and the same configuration store.
     */
    public NSXControllerUtils(@Nonnull ISession session) {
        Preconditions.checkNotNull(session, "ISession");
        this.session = session;
        sessionUtils = new SessionUtils(this.session);
        entityAssociationService = new EntityAssociationService(session);
    }

    /**
     * The GUID is built in two steps: the controller cluster GUID is derived from the parent
     * (manager) GUID, then the controller's alternate GUID from that cluster GUID and the IP. Both
     * controller lookups below depend on this same derivation to find the stored entity.
     */
    public static String getNSXControllerGuid(String parentGuid, String ipAddress) {
        return NSXController.getNSXControllerAlternateGuid(
                NSXControllerCluster.getControllerClusterGuid(parentGuid), ipAddress);
    }

    /**
     * The host id is scoped by the manager id of vcManager; getHostFromId uses this GUID to find
     * the host's model key.
     */
    public static String getHostGuid(String hostId, VCManager vcManager) {
        return VMwareModelUtils.getObjectGuid(hostId, vcManager.getManagerId());
    }

    /**
     * Builds, but does not execute, a query for VNIC objects whose parent chain's physicalAddress
     * equals mac; searchVnicMKFromMac executes it.
     */
    public final Runner createVnicMacQueryRunner(String mac, int customerId,
                                            ESClient esClient,
                                            MetricStore metricStore,
                                            DataModel model,
                                            Schema schema) {
        QuerySemantics macQuerySemantics =
                new QuerySemantics();
        macQuerySemantics.objectType =
                new QuerySemantics.TypeAndName(ObjectType.VNIC, null);
        // The time range starts at the session's init time and has a null end, so the query covers
        // the state from that point onward.
        macQuerySemantics.timeRange = new TimeRange(new DateTime(session.getSessionInitTime()), null);
        Expression.VariableExpression macVariable =
                ParserUtils.parseVariable(model,
                        ObjectType.VNIC,
                        "virtualNicParent.numberednetworkinterfaceParent.networkinterfaceParent.physicalAddress",
                        true);
        // The filter is string equality, so mac must match the stored address text exactly,
        // including case and separators.
        macQuerySemantics.filter =
                new Expression.BaseBinaryExpression(macVariable,
                        Expression.BinaryOp.EQ,
                        new Expression.StringConstantExpression(mac));
        QueryContext context =
                QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        // Only model keys are requested, because callers read results through mkIter; facets and
        // implicit sorting are turned off.
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        return new Runner(customerId,
                esClient,
                metricStore,
                session.getConfigStore(),
                model,
                schema,
                null,
                macQuerySemantics,
                null,
                context);
    }

    /**
     * Same query shape as createVnicMacQueryRunner, but over VMKNIC objects, matching ip against
     * the parent interface's ipAddresses list.
     */
    public final Runner createVtepQueryRunner(String ip, int customerId,
                                         ESClient esClient,
                                         MetricStore metricStore,
                                         DataModel model,
                                         Schema schema) {
        QuerySemantics vtepQuerySemantics =
                new QuerySemantics();
        vtepQuerySemantics.objectType =
                new QuerySemantics.TypeAndName(ObjectType.VMKNIC, null);

        vtepQuerySemantics.timeRange = new TimeRange(new DateTime(session.getSessionInitTime()), null);

        Expression.VariableExpression vtepVariable =
                ParserUtils.parseVariable(model,
                        ObjectType.VMKNIC,
                        "virtualNicParent.numberednetworkinterfaceParent.ipAddresses.ipAddress",
                        true);
        // Exact string match on the address, so ip must be in the stored textual form.
        vtepQuerySemantics.filter =
                new Expression.BaseBinaryExpression(vtepVariable,
                        Expression.BinaryOp.EQ,
                        new Expression.StringConstantExpression(ip));
        QueryContext context =
                QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        return new Runner(customerId,
                esClient,
                metricStore,
                session.getConfigStore(),
                model,
                schema,
                null,
                vtepQuerySemantics,
                null,
                context);
    }

    public final ModelKey searchVnicMKFromMac(String mac,
                                         int customerId,
                                         ESClient esClient,
                                         MetricStore metricStore,
                                         DataModel model,
                                         Schema schema) throws Exception {
        // Holder lets the walk below hand its result back to this method, since a lambda cannot
        // assign a local variable.
        final MutableObject<ModelKey> mk = new MutableObject<>();
        Runner macQueryRunner = createVnicMacQueryRunner(mac, customerId, esClient, metricStore, model, schema);
        // Executes the MAC query and converts its result into a future of document ids.
        ListenableFuture<DocIds> future = Runner.toDocIdsFuture(macQueryRunner.execute());
        DocIds result;
        try {
            // Blocks until the query finishes; an ExecutionException is logged and rethrown
            // unchanged to the caller.
            result = future.get();
        } catch (ExecutionException e) {
            System.out.println("Query failed to find vnic for mac" + mac);
            throw e;
        }
        // A null or empty result means no VNIC carries this MAC, so null is returned without
        // walking the ids.
        if (DocIds.isNullOrEmpty(result)) {
            return null;
        }
        // Each hit is checked by object type; only a VNIC hit stores a key built from its customer
        // id, type and object id, and answers false, while other types answer true.
        result.mkIter((idx, cid, ot, oid) -> {
            if (ot == ObjectType.VNIC.getNumber()) {
                mk.setValue(new ModelKey(cid, ot, oid, false));
                return false;
            }
            return true;
        });

        // Reaching here with no stored key means hits existed but none was a VNIC; this is logged
        // and null is returned.
        if (null == mk.getValue()) {
            System.out.println("Failed to find vnic for mac" + mac);
        }
        return mk.getValue();
    }

    /**
     * Derives the controller GUID from the manager GUID and IP, then asks the association service
     * for NSX_CONTROLLER references under that manager. With several matches, the set's iteration
     * order decides which key is returned; none gives null.
     */
    public final ModelKey getNSXControllerModelKey(int customerId, String nsxMgrGuid, String ipAddress) throws Exception {
        Preconditions.checkNotNull(nsxMgrGuid, "nsxMgrGuid");
        Preconditions.checkNotNull(ipAddress, "ipAddress");
        String nsxControllerGuid = getNSXControllerGuid(nsxMgrGuid, ipAddress);
        Set<Reference> controllerRefs = entityAssociationService.getAssociatedReferences(customerId,
                nsxControllerGuid,
                ObjectType.NSX_CONTROLLER, /* target object type */
                nsxMgrGuid);
        if (controllerRefs.size() < 1) {
            return null;
        } else {
            return controllerRefs.iterator().next().getModelKey();
        }
    }

    public final Set<Reference> getNicRefFromIp(int customerId, String domain, String vtepIp) throws Exception {
        Preconditions.checkNotNull(vtepIp, "vtepIp");
        // The VTEP IP is treated as a single host address, a /32 endpoint.
        IpAddress ipAddress = IpAddress.create(vtepIp, 32, IPAddressType.ENDPOINT);
        Layer3Domain layer3Domain = (Layer3Domain) sessionUtils.get(customerId,
                domain,
                ObjectType.LAYER3_DOMAIN,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        long l3DomainOid;
        // When the named layer-3 domain is not found, the default domain's key is used.
        // getOrCreateModelKey means this lookup can create that key as a side effect.
        if (layer3Domain != null) {
            l3DomainOid = layer3Domain.getModelKey().getObjectId();
        } else {
            l3DomainOid = sessionUtils.getOrCreateModelKey(customerId, Layer3Domain.DEFAULT_DOMAIN,
                    ObjectType.LAYER3_DOMAIN).getObjectId();
        }
        // The IP entity GUID combines the address with the domain's object id, so the lookup
        // depends on the domain resolved above.
        String ipEntityGuid = GuidUtils.getIPEntityGuid(ipAddress, l3DomainOid);
        EndpointIPEntity endpointIPEntity = (EndpointIPEntity) sessionUtils.get(customerId,
                ipEntityGuid,
                ObjectType.ENDPOINT_IP_ENTITY,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        // No endpoint entity for this IP in that domain yields null; otherwise the entity's
        // numbered network interfaces are returned as they are stored.
        if (endpointIPEntity == null) {
            return null;
        }
        return endpointIPEntity.getNumberedNetworkInterfaces();
    }

    /**
     * Walks from the VXLAN management domain to its layer-2 network, then over that network's
     * numbered interfaces. Among them it finds the VMKNIC whose server is the given host. Missing
     * entities on the way give null, and checked exceptions from session reads are rethrown
     * unchecked.
     */
    public final Reference getVtepFromVxlanId(@Nonnull ModelKey hostMK,
                                         @Nonnull String hostGuid,
                                         @Nonnull ModelKey vxlanMgmtDomainMK) {
        Preconditions.checkNotNull(hostMK, "hostMk");
        Preconditions.checkNotNull(hostGuid, "hostGuid");
        Preconditions.checkNotNull(vxlanMgmtDomainMK, "vxlanMgmtDomainMK");
        // hostRef is built the same way as the reference this method returns, so it can be
        // compared with each Vmknic's server reference.
        Reference hostRef = Reference.createRef(hostMK,
                hostGuid,
                BaseCoreEntity.PropertyName._canonical.name());
        try {
            VxlanLayer2ManagementDomain vxlanL2MgmtDomain =
                    (VxlanLayer2ManagementDomain) session.get(vxlanMgmtDomainMK,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vxlanL2MgmtDomain == null) {
                return null;
            }
            VxlanLayer2Network vxlanL2Network =
                    (VxlanLayer2Network) session.get(vxlanL2MgmtDomain.getLayer2Network().getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vxlanL2Network == null) {
                return null;
            }
            // Only VMKNIC-typed interfaces are loaded; other interface types on the network are
            // skipped without a session read.
            for (Reference reference : vxlanL2Network.getNumberedNetworkInterfaces()) {
                if (reference.getModelKey().getObjectType() == ObjectType.VMKNIC.getNumber()) {
                    Vmknic vmknic = (Vmknic) session.get(reference.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    // A referenced VMKNIC that cannot be loaded is skipped rather than ending the
                    // search.
                    if (vmknic == null) {
                        continue;
                    }
                    // The first VMKNIC in the set's iteration order whose server equals hostRef is
                    // returned as a canonical reference.
                    if (vmknic.getServer().equals(hostRef)) {
                        return Reference.createRef(vmknic.getModelKey(),
                                vmknic.getObjectGuid(),
                                BaseCoreEntity.PropertyName._canonical.name());
                    }
                }
            }
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
        return null;
    }

    /**
     * Looks up the VXLAN layer-2 management domain whose GUID is derived from vxlanId and
     * managerId, scoped to managerId. The null checks sit inside the try, but Throwables.propagate
     * rethrows runtime exceptions unchanged, so a NullPointerException still reaches the caller as
     * is.
     */
    public final Reference getVxlanLayer2ManagementDomainRefFromId(@Nonnull String vxlanId,
                                                              int customerId,
                                                              @Nonnull String managerId) {
        try {
            Preconditions.checkNotNull(vxlanId, "vxlanId");
            Preconditions.checkNotNull(managerId, "managerId");

            Set<Reference> vxlanDomainRefs = entityAssociationService.getAssociatedReferences(customerId,
                    VxlanLayer2ManagementDomain.getLayer2ManagementDomainGuid(vxlanId, managerId),
                    ObjectType.VXLAN_L2_MANAGEMENT_DOMAIN, managerId);
            if (vxlanDomainRefs.size() < 1) {
                return null;
            } else {
                // With several matches, the set's iteration order picks the reference; none gives
                // null.
                return vxlanDomainRefs.iterator().next();
            }
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    public final Reference getHostFromId(String hostId,
                                    int customerId,
                                    VCManager vcManager) {
        Preconditions.checkNotNull(hostId, "hostId");
        Preconditions.checkNotNull(vcManager, "vcManager");
        // Only the model key is resolved; the host entity itself is not loaded, and the reference
        // is built from the key alone.
        ModelKey key = sessionUtils.getModelKey(customerId, getHostGuid(hostId, vcManager),
                ObjectType.HOST);
        if (key == null) {
            return null;
        }
        return new Reference(key);
    }

    /**
     * Same lookup as getNSXControllerModelKey, but it returns the whole reference instead of only
     * its model key.
     */
    public final Reference getNSXControllerRefFromIp(int customerId,
                                                @Nonnull String nsxMgrGuid,
                                                @Nonnull String ipAddress) throws Exception {
        Preconditions.checkNotNull(nsxMgrGuid, "nsxMgrGuid");
        Preconditions.checkNotNull(ipAddress, "ipAddress");
        String nsxControllerGuid = getNSXControllerGuid(nsxMgrGuid, ipAddress);
        Set<Reference> controllerRefs = entityAssociationService.getAssociatedReferences(customerId, nsxControllerGuid,
                ObjectType.NSX_CONTROLLER, /*target object type*/
                nsxMgrGuid);
        if (controllerRefs.size() < 1) {
            return null;
        } else {
            return controllerRefs.iterator().next();
        }
    }
}
