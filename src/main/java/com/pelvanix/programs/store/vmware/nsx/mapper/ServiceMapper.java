/*
 * Copies an NSX application vendor object into the core Service data object: scope type, name,
 * layer and, from the element, protocol, target ports and app id guid. A service whose universal
 * flag is true is also registered with its NSX manager's group. It finds the manager by the
 * hostname of the vendor's manager id, loads that manager's group if it has one, adds a reference
 * to this service and stores the group back. Scope type is set before that step, while the copied
 * fields follow it.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.Service;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.core.NSXManagerGroupInfo;
import com.pelvanix.model.vmware.nsx.core.ServiceEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Application;
import com.pelvanix.model.vmware.nsx.v4_0.ApplicationEntity;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper for Service
 */
public class ServiceMapper extends AbstractModelObjectMapper<ServiceEntity>
{
    /**
     * The logger name is built under a core mapper namespace with the simple class name, not from
     * this class's own package.
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.core.mapper." + this.getClass().getSimpleName());

    public ServiceMapper(ServiceEntity coreObj, ISession session, int customerId, ListeningExecutorService executor)
    {
        super(coreObj, session, customerId, executor);
        Service service = (Service) coreObj.getDataObject();
        // Set at construction so the vendor id exists before map runs; the cast fails if the
        // vendor object is not an ApplicationEntity.
        service.setVendorId(((ApplicationEntity) coreObj.getVendorObject()).getEntityId());
    }

    @Override
    public void map()
    {
        logger.info("Mapping data from vendor object {} type {} ", this.coreObj.getObjectGuid(), this.coreObj.getEntityType());
        Application vendorService = ((ApplicationEntity) coreObj.getVendorObject()).getEntity();
        Service service = (Service) coreObj.getDataObject();

        // A missing universal flag counts as false, giving SINGLE_MANAGER scope.
        boolean isUniversal = vendorService.isIsUniversal() != null ? vendorService.isIsUniversal() : false;

        // Set before registration, so the scope type is already on the data object even if that
        // step throws.
        service.setScopeType(isUniversal ? ScopeType.MULTI_MANAGER : ScopeType.SINGLE_MANAGER);

        // Add to the Manager group if it is a Universal Service.
        if (isUniversal)
        {
            try
            {
                // Only the host part of the manager id is used as the NSX manager's guid.
                String managerId = CommonUtils.extractHostname(((ApplicationEntity) coreObj.getVendorObject()).getManagerId());
                SessionUtils sessionUtils = new SessionUtils(session);
                Reference nsxManagerRef = sessionUtils.createRef(this.customerId, managerId, ObjectType.NSX_MANAGER);
                NSXManager nsxManager = (NSXManager) session.get(nsxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                Reference mgrGroupRef = nsxManager.getNsxManagerGroup();
                // A manager without a group stores nothing, and mapping continues.
                if (mgrGroupRef != null)
                {
                    Reference serviceRef = sessionUtils.createRef(this.customerId, coreObj.getObjectGuid(), ObjectType.SERVICE);
                    NSXManagerGroupInfo mgrGroup = (NSXManagerGroupInfo) session.get(mgrGroupRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    mgrGroup.addUniversalService(serviceRef);
                    // The manager group is rewritten whole under the canonical property; without
                    // this store the added reference is lost.
                    session.store(this.customerId, BaseCoreEntity.PropertyName._canonical.name(), mgrGroup, debugContext);
                }
            }
            catch (Exception e)
            {
                final String msg = String.format("Failed to get entity: %s", e.getMessage());
                logger.error(msg, e);
                // When this rethrows, name, layer and port data are never set.
                throw Throwables.propagate(e);
            }
        }

        service.setName(vendorService.getName());
        service.setLayer(vendorService.getLayer());
        // Without an element, protocol, ports and app id keep whatever values they had, and map
        // still finishes after logging.
        if(vendorService.getElement() != null)
        {
            service.setProtocol(vendorService.getElement().getApplicationProtocol());
            // The element's value string is passed whole to the data object, which derives the
            // target port data from it.
            service.splitAndSetTargetPortData(vendorService.getElement().getValue());
            service.setAppIdGuid(vendorService.getElement().getAppGuidName());
        }else {
            logger.error("Invalid service {} data received without port/protocol element.", service.getObjectGuid());
        }
    }
}
