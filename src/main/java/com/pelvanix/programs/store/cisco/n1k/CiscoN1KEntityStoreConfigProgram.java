/*
 * Stores N1K configuration records that arrive as N5KEntity objects. Each record's vendor object
 * is routed by its entity type to a mapper, and that mapper updates and stores other canonical
 * objects itself. The owning N1KSwitchManager is keyed by the hostname part of the vendor object's
 * manager id: storeManagerRef creates it when absent, and getManagerRef points at it, so both must
 * extract that id the same way.
 */
package com.pelvanix.programs.store.cisco.n1k;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.cisco.BaseCiscoStoreConfigProgram;
import com.pelvanix.programs.store.cisco.n1k.mapper.PortProfileMapper;
import com.pelvanix.programs.store.cisco.n1k.mapper.VcN1kLinkMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

public class CiscoN1KEntityStoreConfigProgram extends BaseCiscoStoreConfigProgram<N5KEntity, N5KEntityData> {

    @Override
    protected N5KEntity createCoreEntityInstance() {
        return new N5KEntity();
    }

    @Override
    protected N5KEntityData getOrCreateDataEntityInstance(N5KEntity coreObj, int customerId) {
        return new N5KEntityData();
    }

    @Override
    protected void doMap(N5KEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Dispatch is an exact, case-sensitive match on the vendor entity type; any other value,
        // including null, is only logged.
        if ("VcN1kLink".equals(coreObj.getVendorObject().getEntityType())) {
            VcN1kLinkMapper mapper = new VcN1kLinkMapper(coreObj, session, customerId, executor);
            mapper.map();
        } else if ("PortProfile".equals(coreObj.getVendorObject().getEntityType())) {
            PortProfileMapper mapper = new PortProfileMapper(coreObj, session, customerId, executor);
            mapper.map();

        } else {
            logger.warn("Unsupported N1K Entity Type " + coreObj.getVendorObject().getEntityType());
        }
    }

    @Override
    protected boolean doStoreDataObject(N5KEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.cisco.name();
    }

    @Override
    protected Reference getManagerRef(N5KEntity newObj, int customerId) {
        // This vendor object is the cisco.n5k N5KEntity class, not the core N5KEntity that is the
        // type parameter.
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        // The hostname serves as both guid and name key, the same guid that storeManager gives a
        // newly created manager.
        return  ProgramUtils.createCanonicalRef(configStore, customerId, managerId, N1KSwitchManager.ENTITY_TYPE, managerId);
    }

    @Override
    protected void storeManagerRef(N5KEntity obj, int customerId) {
        storeManager(obj, customerId);
    }

    private void storeManager(N5KEntity obj, int customerId) {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

        logger.info("Creating N1K manager {}", managerId);
        try {
            long now = currentTime;
            Optional<N1KSwitchManager> op =
                ConfigStoreUtils
                    .retrieveCanonicalObjectByGuid(customerId, configStore, managerId, N1KSwitchManager.ENTITY_TYPE, N1KSwitchManager.class,
                            now);
            // An existing manager is left untouched; a missing one is created with guid, name, IP
            // address and manager id all set to the hostname.
            if (!op.isPresent()) {
                N1KSwitchManager manager = new N1KSwitchManager();
                manager.setObjectGuid((managerId));
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                ConfigStoreUtils.store(customerId, configStore, manager, BaseCoreEntity.PropertyName._canonical.name(), now, true, changeEventQueue);
            }
        } catch (Exception e) {
            // Any failure, checked or unchecked, surfaces as a RuntimeException that wraps the
            // cause.
            throw new RuntimeException(e);
        }
    }


}
