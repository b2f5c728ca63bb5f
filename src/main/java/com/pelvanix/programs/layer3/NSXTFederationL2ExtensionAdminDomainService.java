/*
 * Builds or refreshes the admin domain object that represents an NSX-T federation spanning
 * extended L2 networks. The domain is found or created by a GUID derived from the vendor id and
 * the manager's federation id. It is then renamed, given a single-character unique id, linked to
 * the given networks and router, and given a flow lookup table built from its extended networks.
 * The domain is stored once at the end, and a reference to it is returned to the caller.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.hybridity.L2ExtensionAdminDomain;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTFederationL2ExtensionAdminDomainService {
    protected final static Logger logger = LoggerFactory.getLogger(NSXTFederationL2ExtensionAdminDomainService.class
            .getName());
    private final DebugContext debugContext;
    private final int customerId;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final DomainUniqueIdService uniqueIdService;
    private final Layer3DomainUtils layer3DomainUtils;
    private final L2ExtensionAdminDomainUtils l2ExtensionAdminDomainUtils;

    public NSXTFederationL2ExtensionAdminDomainService(int customerId, ISession session,
            DomainUniqueIdService uniqueIdService) {
        super();
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.debugContext = DebugContext.create(L2ExtensionAdminDomainUtils.class.getCanonicalName());
        this.uniqueIdService = uniqueIdService;
        this.layer3DomainUtils = new Layer3DomainUtils(customerId, session, uniqueIdService);
        this.l2ExtensionAdminDomainUtils = new L2ExtensionAdminDomainUtils(customerId, session, debugContext);
    }

    public Reference createFedExtendedAdminDomain(String logicalRouterName, ModelKey logicalRouterMk,
            ModelKey nsxtManagerMk, String vendorId, Set<ModelKey> extendedL2s) throws Exception {

        // When the manager cannot be read, the method logs it and returns null without writing
        // anything.
        NSXTManager nsxtManager = (NSXTManager) session.get(nsxtManagerMk,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (nsxtManager == null) {
            logger.error("NsxtManager is null for mk {}", nsxtManagerMk);
            return null;
        }

        // The GUID depends only on the vendor id and the federation id, so every router in the
        // same federation resolves to the same admin domain object.
        String stretchedAdminDomainGuid = GuidUtils.getNSXTFederationAdminDomainGuid(vendorId,
                nsxtManager.getFederationId());

        L2ExtensionAdminDomain l2ExtensionAdminDomain = (L2ExtensionAdminDomain) sessionUtils.getOrCreateObject(
                customerId, stretchedAdminDomainGuid, ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN,
                BaseCoreEntity.PropertyName._canonical.name());

        // The name is overwritten with the router name given on each call.
        l2ExtensionAdminDomain.setName(logicalRouterName);
        l2ExtensionAdminDomain.setType(FlowContext.Type.NSXT_FEDERATION);
        // The single-character id is tied to the domain GUID, set on the domain, and recorded in
        // the short-to-long domain mapping.
        char id = uniqueIdService.getOrCreateUniqueIdForDomain(customerId, l2ExtensionAdminDomain.getObjectGuid(),
                ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN);
        l2ExtensionAdminDomain.setUniqueIdentity(id);

        layer3DomainUtils.createShortLongDomainMapping(l2ExtensionAdminDomain.getObjectGuid(), id,
                ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN);

        Reference selectedDomainRef = sessionUtils.createRef(customerId, l2ExtensionAdminDomain.getObjectGuid(),
                ObjectType.NSXT_FEDERATION_ADMIN_DOMAIN);

        // Network additions that throw are logged and skipped, so the domain may hold fewer
        // networks than were passed in.
        setL3DomainInL2s(extendedL2s, l2ExtensionAdminDomain);

        l2ExtensionAdminDomain.addExtension(new Reference(logicalRouterMk));

        // The table is built from whatever extended networks the domain reports after the
        // additions above, and then set on the domain in place of its previous table.
        Set<LookupEntry> lookupEntries = getFlowLookupTableForExtendedDomain(
                l2ExtensionAdminDomain.getExtendedL2Networks(), selectedDomainRef);

        EipBasedFlowLookupTable flowLookupTable = new EipBasedFlowLookupTable();
        flowLookupTable.setLookupEntries(lookupEntries);

        l2ExtensionAdminDomain.setFlowLookupTable(flowLookupTable);

        // The domain is written in canonical form only after all changes are in place.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), l2ExtensionAdminDomain, debugContext);

        return selectedDomainRef;
    }

    private void setL3DomainInL2s(Set<ModelKey> extendedL2s, L2ExtensionAdminDomain l2ExtensionAdminDomain) {
        extendedL2s.forEach(mk -> {
            try {
                l2ExtensionAdminDomain.addExtendedL2Network(new Reference(mk));
            } catch (Exception e) {
                logger.warn("Exception while setting l3 domain in l2 with mk {}", mk, e);
            }
        });
    }

    private Set<LookupEntry> getFlowLookupTableForExtendedDomain(Set<Reference> extendedL2s, Reference l2ExtensionAdminDomain) {
        Set<LookupEntry> lookupEntries = new HashSet<>();

        // A network whose entries fail to compute is logged and left out while the rest still fill
        // the set; the HashSet collapses duplicate entries.
        extendedL2s.forEach(reference -> {
            try {
                lookupEntries.addAll(l2ExtensionAdminDomainUtils.getLookupEntriesForExtendedNetwork(l2ExtensionAdminDomain,
                        reference.getModelKey()));
            } catch (Exception e) {
                logger.warn("Exception while setting lookupEntry", e);
            }
        });

        return lookupEntries;
    }

}
