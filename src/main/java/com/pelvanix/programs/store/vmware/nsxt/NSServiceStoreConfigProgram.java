/*
 * Turns one NSX-T NSService, held as JSON, into the canonical NSService. transform parses the JSON
 * with the shared NSX-T mapper, fetches or creates the object under a guid from vendor id and
 * manager hostname, and copies the name, manager and ids. map hands the service element to
 * ServiceMapper, and audit logs are attached last. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.vmware.nsx.model.NSService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class NSServiceStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity>
{
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms)
    {
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        
        NSService vendorObject = null;
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();

        try
        {
            vendorObject = mapper.readValue(nsxtEntity.getEntityData(), NSService.class);
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            // The same vendor id under different managers gives different guids, because the
            // hostname is part of the guid.
            String serviceGuid = new GenericGuid(vendorObject.getId(), managerId).getGuid();
            com.pelvanix.model.core.NSService nsservice = (com.pelvanix.model.core.NSService)sessionUtils.getOrCreateObject(customerId, serviceGuid, ObjectType.NSSERVICE,
                BaseCoreEntity.PropertyName._canonical.name());
            nsservice.setObjectGuid(serviceGuid);

            nsservice.setName((String) vendorObject.getDisplayName());
            nsservice.setManager(getManagerRef(newObj, customerId));
            nsservice.setVendorId((String)vendorObject.getId());
            nsservice.setAssetIdentifier((String) vendorObject.getDisplayName());
            // Mapping runs after the identity fields are set, and audit logs after mapping.
            map(nsservice, vendorObject);
            setAuditLogs(nsservice, vendorObject);
            
            ret.add(nsservice);      
            
        }
        catch (Exception e)
        {
            logger.error("Error in mapping NSService", e);
            throw Throwables.propagate(e);
        }
        return ret;

    }

    /**
     * Uses a new ServiceMapper on each call to copy the vendor's service element into the
     * canonical object.
     */
    public void map(com.pelvanix.model.core.NSService dataObj, NSService vendorObj)
    {
        logger.info("Mapping data from vendor object {} type {} ", dataObj.getObjectGuid(),
            dataObj.getEntityType());

        ServiceMapper serviceMapper = new ServiceMapper();
        serviceMapper.map(dataObj, vendorObj.getNsserviceElement());
    }
    
    private void setAuditLogs(com.pelvanix.model.core.NSService nsservice, NSService vendorObject) {
		this.logger.info("attaching audit logs to NSXT NSService");
		// Builds the audit entries from the creation and last-modification user and time.
		nsservice.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(), vendorObject.getCreateTime(), vendorObject.getLastModifiedUser(), vendorObject.getLastModifiedTime()));
	}
    
    
}
