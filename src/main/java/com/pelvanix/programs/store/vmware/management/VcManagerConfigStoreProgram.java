package com.pelvanix.programs.store.vmware.management;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VmwareManagementDomain;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VcManagerEntity;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.programs.store.ManagerInventoryMapper;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;

import java.util.HashMap;
import java.util.List;

public class VcManagerConfigStoreProgram extends BaseVmwareStoreConfigProgram<VcManagerEntity, VCManager>
{
    @Override
    protected void doMap(VcManagerEntity entity, int customerId, List<SelfDescribingMessageDO> sdms)
    {
        Reference vm = null;
        ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(configStore, dataModel);
        VCManager manager = entity.getDataObject();
        com.pelvanix.model.vmware.vcenter.VCManager vendor = entity.getVendorObject();

        logger.info("Received VCManager info, IP [{}] fqdn [{}]]", vendor.getIpAddress(), vendor.getFqdn());
        // Both early returns leave the guid unset on a fresh object, which makes doStoreDataObject
        // refuse to store it.
        if (vendor.getManagerId() == null)
        {
            logger.error("No Manager Id");
            return;
        }

        if(vendor.getFqdn() == null && vendor.getIpAddress() == null) {
            logger.error("Both fqdn and IP are not set in VCManager object, not mapping..");
            return;
        }

        //set mandatory objectGuid
        String managerId = CommonUtils.extractHostname(vendor.getManagerId());
        manager.setObjectGuid(managerId);
        manager.setName(managerId);
        manager.setManagerId(managerId);
        manager.setFqdn(vendor.getFqdn());
        manager.setIpAddress(vendor.getIpAddress());
        manager.setInstanceUUID(vendor.getInstanceUUID());
        // The VMC flag falls back to false when NullOrEmpty.isTrue holds for the vendor value;
        // otherwise it is copied as is.
        manager.setVMC(NullOrEmpty.isTrue(vendor.isVmc()) ? false : vendor.isVmc());
        manager.setSddcType(VCenterSddcType.getVCenterSddcType(vendor.getSddcType()));
        manager.setInventorySet(inventoryMapper.map(customerId, ObjectType.VC_MANAGER, managerId));
        //if parent management domain not found, create one.
        ManagementDomainCreator creator = new ManagementDomainCreator(configStore, customerId, changeEventQueue);
        // The domain is fetched or created before the manager is stored, so the manager always has
        // a domain reference to hold.
        VmwareManagementDomain managementDomain = creator.createORGetVmwareManagementDomain(managerId, currentTime);
        manager.setManagementDomain(Reference.createCanonicalRef(managementDomain));
        if (!ProgramUtils.isIpAddressEmpty(vendor.getIpAddress()))
        {
            try
            {
                // The returned key is null when no VM matches this IP, and then no VM reference is
                // set.
                ModelKey modelKey = ProgramUtils.getVMByIp(customerId, configStore, vendor.getIpAddress(), currentTime, new HashMap<>());

                if (modelKey != null)
                {
                    manager.setVm(new Reference(modelKey));
                }

                // The IP string is linked to the same object id as the manager guid, so a lookup
                // by IP finds this manager.
                configStore.associateGUIDWithId(customerId, manager.getIpAddress(),
                        configStore.getOrCreateObjectId(customerId, manager.getObjectGuid()).get());
            } catch (Exception e)
            {
                // Failures here are only logged, so a manager whose VM cannot be found is still
                // mapped and linked to its domain.
                logger.error("Failed to get VC Manager VM from database", e);
            }
        }

        // The back-reference from domain to manager is added last, after the manager's guid and id
        // are settled.
        creator.addManagerRef(managementDomain, ProgramUtils.createRef(configStore, customerId, manager.getObjectGuid(), manager.getEntityType(), BaseCoreEntity.PropertyName._canonical.name()), currentTime);
    }

    @Override
    protected VcManagerEntity createCoreEntityInstance()
    {
        return new VcManagerEntity();
    }

    @Override
    protected VCManager getOrCreateDataEntityInstance(VcManagerEntity coreObj, int customerId)
    {
        // A stored manager is reused so its fields persist between updates; the log line only
        // records that a new one will be made.
        VCManager manager = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if(manager == null) {
            logger.info("No VC Manager found for {} at time {} for entityType {} getDataObjectClass{} CID {}", coreObj.getObjectGuid(), currentTime, coreObj.getEntityType(), coreObj.getDataObjectClass(), customerId);
        }
        return manager != null ? manager : new VCManager();
    }

    @Override
    protected String getVendorType()
    {
        return VendorType.vmware.name();
    }

    @Override
    protected Reference getManagerRef(VcManagerEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected void storeManagerRef(VcManagerEntity obj, int customerId) {
    }

    @Override
    protected boolean doStoreDataObject(VcManagerEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // A missing guid means doMap returned early, so false is returned and nothing is stored.
        if ( obj.getDataObject().getObjectGuid() == null) {
            return false;
        }
        return super.doStoreDataObject(obj, customerId, sdms);
    }

}
