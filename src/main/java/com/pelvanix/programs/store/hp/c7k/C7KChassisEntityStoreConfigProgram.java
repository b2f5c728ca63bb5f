/*
 * Stores HP chassis inventory that arrives as UCS-shaped entity models. doMap dispatches on the
 * vendor entity type string to one of four mappers (enclosure, interconnect, blade, server port
 * map), and each mapper builds and stores its own objects. doStoreDataObject writes nothing, and
 * the base class skips vendor-entity storage, so the mappers do all persistence. The chassis
 * manager is keyed by the hostname taken from the vendor manager id. getManagerRef builds a
 * reference to that manager, and storeManagerRef creates the HPChassisManager object when a lookup
 * finds none.
 */
package com.pelvanix.programs.store.hp.c7k;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassisManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.hp.BaseHPStoreConfigProgram;
import com.pelvanix.programs.store.hp.c7k.mapper.C7KChassisInterconnectMapper;
import com.pelvanix.programs.store.hp.c7k.mapper.C7KChassisMapper;
import com.pelvanix.programs.store.hp.c7k.mapper.C7KChassisServerMapper;
import com.pelvanix.programs.store.hp.c7k.mapper.C7KChassisServerPortMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class C7KChassisEntityStoreConfigProgram extends BaseHPStoreConfigProgram<UCSEntityModel, UCSEntityData> {

    @Override
    protected UCSEntityModel createCoreEntityInstance() {
        return new UCSEntityModel();
    }

    @Override
    protected UCSEntityData getOrCreateDataEntityInstance(UCSEntityModel coreObj, int customerId) {
        return new UCSEntityData();
    }

    @Override
    protected void doMap(UCSEntityModel coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Any Throwable from a mapper, Errors included, is logged with the entity id and rethrown
        // wrapped in a RuntimeException, so the caller sees the failure.
        try {
            if ("Enclosure".equals(coreObj.getVendorObject().getEntityType())) {
                C7KChassisMapper mapper = new C7KChassisMapper(coreObj, session, customerId, executor);
                mapper.map();
            } else if ("Interconnect".equals(coreObj.getVendorObject().getEntityType())) {
                C7KChassisInterconnectMapper mapper = new C7KChassisInterconnectMapper(coreObj, session, customerId,
                        executor);
                mapper.map();
            } else if ("Blade".equals(coreObj.getVendorObject().getEntityType())) {
                C7KChassisServerMapper mapper = new C7KChassisServerMapper(coreObj, session, customerId, executor);
                mapper.map();
            } else if ("ServerPortMap".equals(coreObj.getVendorObject().getEntityType())) {
                // Only the server-port-map path needs switch-port lookups, so its SwitchPortUtils
                // and SearchUtils are built per call, here and nowhere else.
                SwitchPortUtils switchPortUtils = new SwitchPortUtils(session, new SearchUtils(dataModel,
                        StoreProgramLibrary.schema, configStore, metricStore, esClient, true));
                C7KChassisServerPortMapper mapper = new C7KChassisServerPortMapper(coreObj, session, customerId,
                        executor, switchPortUtils);
                mapper.map();
            } else {
                // Entity types other than the four handled strings only produce a warning; nothing
                // is mapped or stored for them.
                logger.warn("C7KChassis: Uninteresting Entity Type " + coreObj.getVendorObject().getEntityType());
            }
        } catch (Throwable e) {
            logger.error("C7KChassis:: tried mapping but it threw exception:" + coreObj.getVendorObject().getEntityId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String getVendorType() {
        return VendorType.hp.name();
    }

    @Override
    protected boolean doStoreDataObject(UCSEntityModel obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // This reports true without storing anything, because the mappers called from doMap have
        // already stored their objects.
        return true;
    }

    @Override
    protected Reference getManagerRef(UCSEntityModel newObj, int customerId) {
        UCSEntity vendorObject = newObj.getVendorObject();
        // The hostname serves as the guid and as the name of the reference, matching how
        // storeManager creates the manager, so both point at the same object.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.HP_CHASSIS_MANAGER, managerId);
    }

    @Override
    protected void storeManagerRef(UCSEntityModel obj, int customerId) {
        storeManager(obj, customerId);
    }

    private void storeManager(UCSEntityModel obj, int customerId) {
        UCSEntity vendorObject = obj.getVendorObject();

        // Creating the HPChassisManager If not found
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Creating HP Chassis manager {}", managerId);
        try {
            // The lookup uses the hostname as guid on the canonical property, and .get() blocks
            // until the stored object, or null, is available.
            HPChassisManager manager = (HPChassisManager) sessionUtils.get(customerId, managerId,
                    ObjectType.HP_CHASSIS_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (manager == null) {
                // For a new manager the hostname is used as guid, name, IP address and manager id.
                // An existing manager is left unchanged and is not stored again.
                manager = new HPChassisManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), manager,
                        DebugContext.create(this.getClass().getName()));
            }
        } catch (Exception e) {
            // Checked exceptions from the lookup future or from the store are wrapped so that the
            // override's signature stays unchecked.
            throw new RuntimeException(e);
        }
    }
}
