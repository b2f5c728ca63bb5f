/*
 * Keeps layer3 domain records and their short-id mappings in the session store, and answers domain
 * questions for VPNs, IP addresses and L2 networks. Construction resolves model keys for the
 * default and invalid domains and makes sure the invalid domain carries its expected name before
 * any other call. getOrCreateL3Domain and createShortLongDomainMapping register a domain's
 * single-character unique id in an id-to-id association entity. cleanLayer3Domain undoes that by
 * freeing the id and removing the domain's reference, deleting the entity once no references
 * remain. VPN lookups walk from the VPN's associated sites through the model graph to admin
 * domains and turn their connected router interface addresses into lookup entries, falling back to
 * the default domain.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.L2EDeleteCleanupPayload;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerSegment;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.nsx.mapper.EdgeIpsecVpnService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Layer3DomainUtils {

    private static final Logger logger = LoggerFactory.getLogger(Layer3DomainUtils.class);
    private final int customerId;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final DomainUtils domainUtils;
    /**
     * Model key of the default domain; getPhysicalNicsForIpAddress uses its object id as the IP
     * entity's domain, and getAdminDomainsFromAssociatedEntity returns it whenever no admin domain
     * is found.
     */
    private final ModelKey defaultL3ModelKey;
    /**
     * Model key of the invalid domain, whose stored name init checks and repairs at construction.
     */
    private final ModelKey invalidDomainMk;
    private final DebugContext debugContext;
    private final IEntityAssociationService associationService;
    private final ModelGraph modelGraph;
    private final DomainUniqueIdService domainUniqueIdService;
    /**
     * Relation path followed from each VPN site through its IPsec VPN service and logical router
     * to reach the admin layer3 domains.
     */
    private static final String VPN_SITE_TO_ADMIN_DOMAIN_PATH = "ipsecVPNService.logicalRouter->layer3Domain";

    public Layer3DomainUtils(final int customerId, final ISession session,
                             final DomainUniqueIdService domainUniqueIdService) {
        super();
        // Any failure during setup, including key creation and init, is rethrown unchecked, so no
        // partly built instance is returned.
        try {
            this.customerId = customerId;
            this.session = session;
            this.sessionUtils = new SessionUtils(session);
            this.domainUtils = new DomainUtils(customerId, session);
            this.debugContext = DebugContext.create(this.getClass().getName());
            this.associationService = new EntityAssociationService(this.session);
            this.modelGraph = new ModelGraph(this.session, StoreProgramLibrary.schema);
            this.domainUniqueIdService = domainUniqueIdService;
            // Both keys are created if absent, so later calls can rely on the default and invalid
            // domains having model keys.
            this.defaultL3ModelKey = sessionUtils.getOrCreateModelKey(customerId, Layer3Domain.DEFAULT_DOMAIN,
                    ObjectType.LAYER3_DOMAIN);
            this.invalidDomainMk = sessionUtils.getOrCreateModelKey(customerId, Layer3Domain.INVALID_DOMAIN,
                    ObjectType.LAYER3_DOMAIN);
            // init runs last because it reads and writes through session and invalidDomainMk,
            // which must already be assigned.
            init();
        } catch (final Exception e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Fetches or creates the domain object by guid and sets its name and guid; the default and
     * invalid guids override the supplied name with their fixed names. It then obtains the
     * domain's one-character unique id from domainUniqueIdService, records it on the domain, and
     * adds a reference to the domain's model key in the association entity keyed by that id. Every
     * lookup and store here uses the customerId argument, not the instance field. No store call
     * for the domain object itself is made here.
     */
    public final Layer3Domain getOrCreateL3Domain(final int customerId, String layer3Name,
                                            final String layer3Guid) throws Exception {
        final Layer3Domain layer3Domain = sessionUtils.getOrCreateObject(customerId, layer3Guid,
                ObjectType.LAYER3_DOMAIN, BaseCoreEntity.PropertyName._canonical.name());
        layer3Domain.setName(layer3Name);
        layer3Domain.setObjectGuid(layer3Guid);
        final ModelKey l3Mk = sessionUtils.getOrCreateModelKey(customerId, layer3Guid, ObjectType.LAYER3_DOMAIN);
        if (Layer3Domain.DEFAULT_DOMAIN.equals(layer3Guid)) {
            layer3Domain.setName(Layer3Domain.DEFAULT_DOMAIN_NAME);
        } else if (Layer3Domain.INVALID_DOMAIN.equals(layer3Guid)) {
            layer3Domain.setName(Layer3Domain.INVALID_DOMAIN_NAME);
        }

        char uniqueIdForDomain  = domainUniqueIdService.getOrCreateUniqueIdForDomain(customerId, layer3Guid,
                ObjectType.LAYER3_DOMAIN);
        layer3Domain.setUniqueIdentity(uniqueIdForDomain);

        // The short guid comes only from the char id, so every domain given that id maps to the
        // same association entity, which can hold several references.
        String shortIpGuid = GuidUtils.getShortIpAssociationGuid(uniqueIdForDomain);

        final IdAssociationEntity idAssociationEntity = sessionUtils.getOrCreateObject(customerId, shortIpGuid,
                ObjectType.ID_TO_ID_ASSOCIATION, BaseCoreEntity.PropertyName._canonical.name());

        // The entity is stored only when the reference was newly added, so repeated calls for the
        // same domain write nothing.
        if (idAssociationEntity.addAssociatedEntity(new Reference(l3Mk))) {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), idAssociationEntity, debugContext);
        }
        return layer3Domain;
    }

    /**
     * Reverses the registration made by getOrCreateL3Domain: frees the domain's unique id and
     * removes its model-key reference from the association entity for that id. Returns without
     * effect on a null context or one without a model key.
     */
    public final void cleanLayer3Domain(FlowContext l3) throws Exception {
        if (l3 == null || l3.getModelKey() == null)
            return;
        String shortIpGuid = GuidUtils.getShortIpAssociationGuid(l3.getUniqueIdentity());
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils.get(customerId, shortIpGuid,
                ObjectType.ID_TO_ID_ASSOCIATION, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (l3.getUniqueIdentity() != null) {
            domainUniqueIdService.removeUniqueId(customerId, l3.getUniqueIdentity());
        }

        // The unique id has already been freed at this point, even when no association entity
        // exists.
        if (idAssociationEntity == null)
            return;

        Set<String> associatedMks = idAssociationEntity.getAssociatedEntities()
                .stream()
                .map(ref -> ref.getModelKey().getKey())
                .collect(Collectors.toSet());
        idAssociationEntity.removeAssociatedEntity(new Reference(l3.getModelKey()));

        // Example: an entity referencing domains A and B loses A and is stored holding B; removing
        // B afterwards deletes the entity.
        if (NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
            session.delete(idAssociationEntity, BaseCoreEntity.PropertyName._canonical.name(), debugContext);
        } else {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), idAssociationEntity, debugContext);
        }
    }


    /**
     * Delegates directly to DomainUtils, which holds the NIC-to-domain logic.
     */
    public final ModelKey getIpDomainForNic(final ModelKey nicMk) {
        return domainUtils.getIpDomainForNic(nicMk);
    }

    /**
     * Returns lookup entries for the subnets of the connected router interfaces in the layer3 domains
     * associated with the VPN entity of the given id.
     *
     * If there are multiple Layer3Domain objects associated with the VPN, then the union of all associated L3 domains
     * has to be considered
     */
    public final Set<LookupEntry> getLookupEntriesForVPN(String id) throws Exception {

        Set<LookupEntry> lookupEntries = (Set<LookupEntry>) new HashSet<LookupEntry>();
        // The association entity is keyed by the VPN site UUID derived from id and typed as an NSX
        // policy-based IPsec VPN session; its associated entities feed the admin-domain lookup.
        final IdAssociationEntity vpnAssociateEntity = associationService.get(customerId,
                EdgeIpsecVpnService.getVpnSiteUUID(id), ObjectType.NSX_POLICY_BASED_IPSEC_VPN_SESSION,
                ObjectType.IPSEC_VPN_SESSION.name());

        Set<ModelKey> adminDomainMks = getAdminDomainsFromAssociatedEntity(vpnAssociateEntity);
        // Entries from each admin domain are merged. Each entry carries its own domain as flow
        // context, so the union still tells which domain an address came from.
        for (ModelKey adminDomainMK : adminDomainMks) {
             lookupEntries.addAll(getLookupEntriesForNsxEdgeAdminDomain(adminDomainMK));
        }

        return lookupEntries;
    }

    /**
     * Builds one lookup entry per IPv4 address of each connected router interface of the given
     * domain, with the domain's key as flow context. A missing domain, or one without router
     * interfaces, yields an empty set. Example: a domain with two connected interfaces holding one
     * and two addresses gives three entries.
     */
    private Set<LookupEntry> getLookupEntriesForNsxEdgeAdminDomain(ModelKey nsxEdgeAdminDomainMK) throws Exception {
        Set<LookupEntry> lookupEntries = (Set<LookupEntry>) new HashSet<LookupEntry>();

        final Layer3Domain l3 = (Layer3Domain) session.get(nsxEdgeAdminDomainMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l3 != null && NullOrEmpty.isFalse(l3.getRouterInterfaces())) {
            for (Reference riRef : CommonUtils.removeNulls(l3.getRouterInterfaces())) {
                final ModelKey riMk = riRef.getModelKey();
                final RouterInterface ri = (RouterInterface) session.get(riMk,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // Skips interfaces that are missing, not connected, or without IPv4 addresses;
                // null references were already dropped by removeNulls.
                if (ri == null || !ri.isConnected() || !NullOrEmpty.isFalse(ri.getIPv4Addresses())) {
                    logger.info("Not processing ri {}", riMk);
                    continue;
                }
                Set<IpV4Address> subnets = ri.getIPv4Addresses();
                for (IpV4Address subnet : subnets) {
                    LookupEntry lookupEntry = new LookupEntry();
                    lookupEntry.setFlowContext(new Reference(nsxEdgeAdminDomainMK));
                    lookupEntry.setIpAddress(subnet);
                    lookupEntries.add(lookupEntry);
                }
            }
        }

        return lookupEntries;
    }

    /**
     * Resolves an IP address to the model keys of its numbered network interfaces through the
     * endpoint IP entity whose guid is built from address, type and domain object id. Returns an
     * empty set when that entity is absent or lists no interfaces.
     */
    public final Set<ModelKey> getNicsForIpAddress(String ipAddress, IPAddressType type, long domainOid)
            throws Exception {
        String eipGuid = GuidUtils.getIPEntityGuid(ipAddress, type, domainOid);
        EndpointIPEntity ipEntity = (EndpointIPEntity) sessionUtils.get(customerId, eipGuid,
                ObjectType.ENDPOINT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ipEntity == null) {
            logger.warn("Could not Endpoint IP entity for IP address {}", ipAddress);
            return Collections.emptySet();
        }
        if (NullOrEmpty.isTrue(ipEntity.getNumberedNetworkInterfaces())) {
            return Collections.emptySet();
        }
        return ipEntity.getNumberedNetworkInterfaces().stream().map(nicRef -> nicRef.getModelKey())
                .collect(Collectors.toSet());
    }

    public final Set<ModelKey> getPhysicalNicsForIpAddress(String ipAddress) throws Exception {
        // Uses the ENDPOINT type and the default domain's object id, so only addresses recorded
        // under the default domain are found.
        return getNicsForIpAddress(ipAddress, IPAddressType.ENDPOINT, defaultL3ModelKey.getObjectId());
    }

    /**
     * Collects the VPN site associations of the given association entity.
     * If there are no associations at all, or if the association entity is null, and so on, we return
     * the default domain.
     *
     * If there are some VPN sites, then we traverse the L3 model path for each and add the found domains
     */
    private Set<ModelKey> getAdminDomainsFromAssociatedEntity(IdAssociationEntity vpnAssociateEntity) {
        if (vpnAssociateEntity == null || NullOrEmpty.isTrue(vpnAssociateEntity.getAssociatedEntities()))
            return Sets.newHashSet(defaultL3ModelKey);

        // Keeps only references whose model key is of VPN site type; null references are filtered
        // out first so getModelKey is never called on null.
        Set<ModelKey> vpnSiteMks = vpnAssociateEntity.getAssociatedEntities()
                .stream()
                .filter(Objects::nonNull)
                .filter(r->r.getModelKey().getObjectType() == ObjectType.VPN_SITE_VALUE)
                .map(Reference::getModelKey)
                .collect(Collectors.toSet());

        if (NullOrEmpty.isTrue(vpnSiteMks)) {
            return Sets.newHashSet(defaultL3ModelKey);
        }

        /* Traverse from each VPN site to the layer3 domain of its logical router
         */
        Set<ModelKey> adminDomainMks = new HashSet<>();
        for (ModelKey vpnSiteMk : vpnSiteMks) {
            // A fresh processor is built per site, starting at the site's key. Each vertex it
            // yields is read as a Reference and its model key collected, so a domain reached from
            // several sites appears once.
            final Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
                    start(vpnSiteMk.getKey()).rel(VPN_SITE_TO_ADMIN_DOMAIN_PATH).build();
            while (processor.hasNext()) {
                final Vertex v = processor.next();
                adminDomainMks.add(((Reference)v.getRawElement()).getModelKey());
            }
        }
        // Sites whose path reaches no domain still fall back to the default domain, so callers get
        // at least one key in every case.
        if (NullOrEmpty.isTrue(adminDomainMks))
            return Sets.newHashSet(defaultL3ModelKey);

        return adminDomainMks;
    }

    /**
     * Ensures that the invalid domain's stored name equals INVALID_DOMAIN_NAME, writing it when
     * absent or different. Failures are logged and rethrown unchecked, which makes the constructor
     * fail.
     */
    private void init() {
        try {
            final String unknownIpDomainName = (String) session.retrieve(invalidDomainMk,
                    BaseCoreEntity.PropertyName._name.name()).get();
            if (NullOrEmpty.isTrue(unknownIpDomainName) || !Layer3Domain.INVALID_DOMAIN_NAME.equals(unknownIpDomainName)) {
                session.store(invalidDomainMk, Layer3Domain.INVALID_DOMAIN_NAME,
                        BaseCoreEntity.PropertyName._name.name());
            }
        } catch (final Exception e) {
            logger.error("Error in building l3ToChar map for customerId=[{}]", customerId, e);
            throw Throwables.propagate(e);
        }
    }

    public final ModelKey getDefaultDomain(){
        return defaultL3ModelKey;
    }


    /**
     * Builds a self-describing L2 extension delete message with hash key L3GraphTrigger and the
     * extended domain's customer id. It carries exactly one payload: the extended domain and the
     * un-extended L2 networks as references, plus the deleted L2 extension key only when one is
     * given. unExtendedL2NetworkMks is streamed, so it must not be null.
     */
    public static SelfDescribingMessageDO getL2EDeleteCleanupSDM(ModelKey extendedDomainMk, ModelKey deletedL2EMk,
                                                                 Set<ModelKey> unExtendedL2NetworkMks, String sourceId, long timestamp) {
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO
                .newBuilder()
                .setCustomerId(extendedDomainMk.getCustomerId())
                .setType("com.pelvanix.model.change.L2ExtensionDelete")
                .setSourceId(sourceId)
                .setHashKey("L3GraphTrigger")
                .setTimestamp(timestamp);

        L2EDeleteCleanupPayload.Builder l2DeleteBuilder = L2EDeleteCleanupPayload.newBuilder()
                .setExtendedL3Domain(extendedDomainMk.toMkProto())
                .setUnExtendedL2Networks(Reference.toModelKeysProto((HashSet<Reference>)
                        unExtendedL2NetworkMks.stream().map(Reference::new).collect(Collectors.toSet())));

        if (deletedL2EMk != null) {
            builder.addPayloads(l2DeleteBuilder.setDeletedL2EMk(deletedL2EMk.toMkProto())
                    .build().toByteString());
        } else {
            builder.addPayloads(l2DeleteBuilder.build().toByteString());
        }
        return builder.build();
    }


    /**
     * For a policy segment, returns the model key of a realized NSX-T L2 network. Otherwise, or
     * when the segment is missing or realizes no such network, returns the input key unchanged.
     */
    public ModelKey getRealExtendedL2(ModelKey l2Mk) throws Exception {
        if (ModelUtils.isPolicySegment(l2Mk)) {
            final PolicyManagerSegment segment = (PolicyManagerSegment) session.get(l2Mk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            if (segment == null || NullOrEmpty.isTrue(segment.getRealizedEntities()))
                return l2Mk;

            final Set<Reference> nsxtL2s = segment.getRealizedEntities()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(ref -> ref.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE)
                    .collect(Collectors.toSet());

            if (NullOrEmpty.isTrue(nsxtL2s))
                return l2Mk;


            // When several realized networks match, whichever the set yields first is returned.
            return nsxtL2s.iterator().next().getModelKey();

        }
        return l2Mk;
    }

    /**
     * Adds a reference to the given flow context, typed by domainOT, into the association entity
     * for the short id. That is the same entity getOrCreateL3Domain fills, and it is stored only
     * when the reference is new.
     */
    public void createShortLongDomainMapping(String flowContextGuid, char id, ObjectType domainOT) throws Exception {

        String shortIpGuid = GuidUtils.getShortIpAssociationGuid(id);
        final IdAssociationEntity idAssociationEntity = sessionUtils.getOrCreateObject(customerId, shortIpGuid,
                ObjectType.ID_TO_ID_ASSOCIATION, BaseCoreEntity.PropertyName._canonical.name());

        if (idAssociationEntity.addAssociatedEntity(sessionUtils.createRef(customerId, flowContextGuid, domainOT))) {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), idAssociationEntity, debugContext);
        }

    }
}
