/*
 * Builds or reuses the admin domain for one HCX L2 extension and wires the related objects to it.
 * process loads the extension and resolves its real source and destination L2 networks. It picks
 * an admin domain already recorded on either network, or else gets or creates one from the
 * extension's guid. It then fills that domain with references, a short unique id and a flow lookup
 * table built from the networks' IPv4 addresses. The same entries are merged into both networks'
 * layer-3 domains, and the source side also gets a gateway entry. Finally both L2s and the
 * extension are pointed back at the admin domain. doL2EDeleteCleanup undoes the membership side
 * for a deleted extension or un-extended networks. Every read and write goes through the injected
 * session and is scoped by customerId.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;
import com.pelvanix.model.hybridity.vmware.hcx.HcxL2Extension;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NsxFlowContext;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxL2ExtensionAdminDomainService {
    protected static final Logger logger = LoggerFactory.getLogger(HcxL2ExtensionAdminDomainService.class.getName());

    private final DebugContext debugContext;
    private final int customerId;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final DomainUniqueIdService uniqueIdService;
    private final Layer3DomainUtils layer3DomainUtils;
    private final L2ExtensionAdminDomainUtils l2ExtensionAdminDomainUtils;

    public HcxL2ExtensionAdminDomainService(int customerId, ISession session, DomainUniqueIdService uniqueIdService) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        // Created once per service and shared with L2ExtensionAdminDomainUtils, so every store
        // made by the service or its helper carries the same debug context.
        this.debugContext = DebugContext.create(HcxL2ExtensionAdminDomainService.class.getCanonicalName());
        this.uniqueIdService = uniqueIdService;
        layer3DomainUtils = new Layer3DomainUtils(customerId, session, uniqueIdService);
        l2ExtensionAdminDomainUtils = new L2ExtensionAdminDomainUtils(customerId, session, debugContext);
    }

    public void process(ModelKey l2e) throws Exception {
        logger.info("Computing Admin Domain for L2 Extension {}", l2e);

        final HcxL2Extension hcxL2Extension = (HcxL2Extension) session.get(l2e, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hcxL2Extension == null) {
            logger.error("HcxL2Extension is null for mk={}", l2e);
            return;
        }

        // Each extension endpoint is resolved to the network that is really extended. Every later
        // read and write in process uses these two keys rather than the raw source and destination
        // references.
        ModelKey srcL2Mk = layer3DomainUtils.getRealExtendedL2(hcxL2Extension.getSourceL2Network().getModelKey());
        ModelKey dstL2Mk = layer3DomainUtils.getRealExtendedL2(hcxL2Extension.getDestL2Network().getModelKey());

        // These are the L2s' own layer-3 domains, which receive the merged lookup entries. Either
        // may be null if the L2 or its domain cannot be read, and setNewLookupEntriesInAD then
        // skips it.
        ModelKey sourceL2L3Domain = l2ExtensionAdminDomainUtils.getLayer3Domain(srcL2Mk);
        ModelKey destL2L3Domain = l2ExtensionAdminDomainUtils.getLayer3Domain(dstL2Mk);

        // A non-null value here is the admin domain that an earlier run recorded on the L2 through
        // setExtendedL3DomainInL2. That value lets a re-run or a second extension on the same
        // network reuse the same domain.
        ModelKey sourceL2ExtL3Domain = l2ExtensionAdminDomainUtils.getExtendedL3Domain(srcL2Mk);
        ModelKey destL2ExtL3Domain = l2ExtensionAdminDomainUtils.getExtendedL3Domain(dstL2Mk);

        L2ExtensionAdminDomain selectedAdminDomain = getOrCreateHcxL2EAdminDomain(sourceL2ExtL3Domain, destL2ExtL3Domain, hcxL2Extension.getObjectGuid());
        selectedAdminDomain.setName(hcxL2Extension.getName());
        // With a reused domain these calls add to the references it already holds. One admin
        // domain can therefore carry several extensions and all of their networks.
        selectedAdminDomain.addExtension(new Reference(l2e));
        selectedAdminDomain.addExtendedL2Network(new Reference(srcL2Mk));
        selectedAdminDomain.addExtendedL2Network(new Reference(dstL2Mk));
        selectedAdminDomain.setType(FlowContext.Type.HCX_L2E);

        // The short id is got-or-created for the domain's guid, so reprocessing the same domain
        // keeps its id. The id is then recorded against the guid through
        // createShortLongDomainMapping.
        final char id = uniqueIdService.getOrCreateUniqueIdForDomain(customerId, selectedAdminDomain.getObjectGuid(), ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN);

        selectedAdminDomain.setUniqueIdentity(id);

        layer3DomainUtils.createShortLongDomainMapping(selectedAdminDomain.getObjectGuid(), id, ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN);

        Reference selectedDomainRef = sessionUtils.createRef(customerId, selectedAdminDomain.getObjectGuid(), ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN);

        // Entries are built from every extended L2 the domain holds, including networks added by
        // other extensions, not just this extension's two. The HashSet collapses duplicates, and
        // the table built below replaces the domain's previous table entirely.
        Set<LookupEntry> lookupEntries = new HashSet<>();
        for (Reference l2Ref : selectedAdminDomain.getExtendedL2Networks()) {
            lookupEntries.addAll(l2ExtensionAdminDomainUtils.getLookupEntriesForExtendedNetwork(selectedDomainRef, l2Ref.getModelKey()));
        }

        EipBasedFlowLookupTable flowLookupTable = new EipBasedFlowLookupTable();
        flowLookupTable.setLookupEntries(lookupEntries);
        selectedAdminDomain.setFlowLookupTable(flowLookupTable);

        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), selectedAdminDomain, debugContext);

        // The set is copied so that the gateway entry goes only to the source side. The
        // destination layer-3 domain receives the plain lookupEntries set.
        final Set<LookupEntry> sourceL3DomainLEs = new HashSet<>(lookupEntries);
        // This returns null when the parent domain or the entry cannot be built, because all
        // exceptions are caught there. In that case the source side simply gets no gateway entry.
        final LookupEntry gatewayLookupEntry = getGatewayLookupEntry(hcxL2Extension.getGateway(), selectedDomainRef.getModelKey(), sourceL2L3Domain);
        if (gatewayLookupEntry != null) {
            sourceL3DomainLEs.add(gatewayLookupEntry);
        }

        l2ExtensionAdminDomainUtils.setNewLookupEntriesInAD(sourceL2L3Domain, sourceL3DomainLEs);
        l2ExtensionAdminDomainUtils.setNewLookupEntriesInAD(destL2L3Domain, lookupEntries);

        // Recording the admin domain on both L2s is what getExtendedL3Domain reads on the next
        // run. This lets getOrCreateHcxL2EAdminDomain find and reuse the domain instead of
        // creating another.
        l2ExtensionAdminDomainUtils.setExtendedL3DomainInL2(srcL2Mk, selectedDomainRef);
        l2ExtensionAdminDomainUtils.setExtendedL3DomainInL2(dstL2Mk, selectedDomainRef);

        hcxL2Extension.setLayer3Domain(selectedDomainRef);

        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hcxL2Extension, debugContext);
        logger.info("Admin Domain {} computation done for for L2 Extension {}", selectedDomainRef.getModelKey(), l2e);
    }

    /**
     * The gateway IP is paired with the parent of the source L2's layer-3 domain, and the admin
     * domain's key is passed as the third argument. Any exception, including those getParentDomain
     * throws for a missing or non-NSX flow context, is logged and turned into null.
     */
    private LookupEntry getGatewayLookupEntry(final IpAddress gatewayIpAddress,
            final ModelKey hcxl2ExtensionDomain, final ModelKey sourceL2L3Domain) {
        try {
            final ModelKey srcL2DomainParent = getParentDomain(sourceL2L3Domain);

            return NsxAdminDomainUtils.getLookupEntry(gatewayIpAddress, new Reference(srcL2DomainParent), hcxl2ExtensionDomain.getKey());
        } catch (final Exception e) {
            logger.error("Exception occurred while getting HCX L2E Gateway Lookup Entry", e);
        }
        return null;
    }

    /**
     * The source layer-3 domain must load and must be an NsxFlowContext, otherwise this throws.
     * When that context has no parent, layer3DomainUtils' default domain is used instead.
     */
    private ModelKey getParentDomain(final ModelKey sourceL2L3Domain) {
        final Optional<FlowContext<EipBasedFlowLookupTable>> flowContextFlowContextInfo = l2ExtensionAdminDomainUtils.getFlowContextInfo(sourceL2L3Domain);
        final FlowContext<EipBasedFlowLookupTable> flowContextInfo = flowContextFlowContextInfo.orNull();
        if (flowContextInfo == null) {
            throw new RuntimeException(String.format("Flow context is null for mk=%s", sourceL2L3Domain));
        }
        if (!(flowContextInfo instanceof NsxFlowContext)) {
            throw new IllegalStateException(String.format("Unsupported flow domain type %s", flowContextInfo.getClass().getName()));
        }

        final NsxFlowContext nsxFlowContext = (NsxFlowContext) flowContextInfo;
        return nsxFlowContext.getParentDomain() == null ? layer3DomainUtils.getDefaultDomain() : nsxFlowContext.getParentDomain().getModelKey();
    }

    /**
     * The source side takes precedence. The destination is consulted only if the source key is
     * null, is not an HCX L2E admin domain key, or fails to load. Otherwise the guid derived from
     * the extension's guid is used, so the same extension maps to the same object on repeated
     * runs.
     */
    private L2ExtensionAdminDomain getOrCreateHcxL2EAdminDomain(@Nullable ModelKey sourceL2FcMk, @Nullable ModelKey destL2FcMk, String hcxL2ExtensionGuid) throws Exception {
        L2ExtensionAdminDomain selectedAdminDomain = null;
        if (sourceL2FcMk != null && ModelUtils.isHcxL2ExtensionAdminDomain(sourceL2FcMk)) {
            selectedAdminDomain = (L2ExtensionAdminDomain) l2ExtensionAdminDomainUtils.getFlowContextInfo(sourceL2FcMk).orNull();
        }
        if (selectedAdminDomain == null && destL2FcMk != null && ModelUtils.isHcxL2ExtensionAdminDomain(destL2FcMk)) {
            selectedAdminDomain = (L2ExtensionAdminDomain) l2ExtensionAdminDomainUtils.getFlowContextInfo(destL2FcMk).orNull();
        }
        if (selectedAdminDomain == null) {
            final String l2eADGuid = GuidUtils.getHcxL2ExtensionAdminDomainGuid(hcxL2ExtensionGuid);
            selectedAdminDomain = (L2ExtensionAdminDomain) sessionUtils.getOrCreateObject(customerId, l2eADGuid, ObjectType.HCX_L2_EXTENSION_ADMIN_DOMAIN, BaseCoreEntity.PropertyName._canonical.name());
        }
        return selectedAdminDomain;
    }

    /**
     * This removes the deleted extension's reference, when one is given, and each un-extended L2
     * from the admin domain. It clears extendedL3Domain on those L2s and stores everything. The
     * domain's lookup table and other domains' entries are not changed here. It returns null when
     * the domain cannot be loaded. Otherwise it returns a message stamped with the session's init
     * time and typed for the L3 domain lifecycle program.
     */
    public SelfDescribingMessageDO doL2EDeleteCleanup(ModelKey l2ExtensionDomainMk, ModelKey deletedL2EMk, Set<ModelKey> unExtendedL2Networks) throws Exception {
        logger.info("Delete cleanup for extendedL3domain={}, l2e={}, unExtendedL2Networks={}", l2ExtensionDomainMk, deletedL2EMk, unExtendedL2Networks);

        L2ExtensionAdminDomain l2ExtensionAdminDomain = (L2ExtensionAdminDomain) session.get(l2ExtensionDomainMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (l2ExtensionAdminDomain == null) {
            logger.error("L2ExtensionAdminDomain is null for mk = {}", l2ExtensionDomainMk);
            return null;
        }

        if (deletedL2EMk != null) {
            l2ExtensionAdminDomain.getExtensions().removeIf(ref -> ref.getModelKey().equals(deletedL2EMk));
        }
        for (ModelKey mk : unExtendedL2Networks) {
            l2ExtensionAdminDomain.getExtendedL2Networks().removeIf(ref -> ref.getModelKey().equals(mk));
            // The network is removed from the domain's list before it is loaded. So an L2 that
            // cannot be read is still dropped from the domain, only its own field is left
            // untouched.
            Layer2Network l2 = (Layer2Network) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (l2 == null) {
                logger.error("Layer2Network is null for mk={}", mk);
                continue;
            }
            l2.setExtendedL3Domain(null);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l2, debugContext);
        }

        // The domain is stored once after the loop. An exception partway through therefore leaves
        // earlier L2s already cleared and stored while the domain's changes are not saved.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l2ExtensionAdminDomain, debugContext);

        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(l2ExtensionDomainMk.getCustomerId())
                .setTimestamp(session.getSessionInitTime())
                .setType("L3DomainLifeCycleManagementProgram.K.L3_NETWORK")
                .setSourceId(HcxL2ExtensionAdminDomainService.class.getName())
                .setHashKey("L3GraphTrigger").build();
    }
}
