/*
 * Store program for HPOV entities: it supplies an empty UCS model and data entity, and doMap
 * dispatches on the vendor entity type to the enclosure, interconnect or blade mapper, which load,
 * fill and store their own objects. Any other type is logged and skipped. getManagerRef builds a
 * reference keyed by the host part of the entity's manager id. storeManagerRef creates an
 * HPOVManager under that same key when none is stored yet, so references written by the mappers
 * point at a stored manager. doStoreDataObject returns true and stores nothing itself.
 */
package com.pelvanix.programs.store.hp.oneview;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPOVManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.hp.BaseHPStoreConfigProgram;
import com.pelvanix.programs.store.hp.oneview.mapper.HPOVEnclosureMapper;
import com.pelvanix.programs.store.hp.oneview.mapper.HPOVInterconnectMapper;
import com.pelvanix.programs.store.hp.oneview.mapper.HPOVServerMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class HPOVEntityStoreConfigProgram extends BaseHPStoreConfigProgram<UCSEntityModel, UCSEntityData> {
    @Override protected UCSEntityModel createCoreEntityInstance() {
        return new UCSEntityModel();
    }

    @Override
    protected UCSEntityData getOrCreateDataEntityInstance(UCSEntityModel coreObj, final int customerId) {
        // A fresh data entity on every call; coreObj and customerId are not used.
        return new UCSEntityData();
    }

    @Override
    protected void doMap(final UCSEntityModel coreObj, final int customerId,
                         final List<SelfDescribingMessageDO> sdms) {
        try {
            // Built once per call and passed to the interconnect and blade mappers; the enclosure
            // mapper does not take it.
            SwitchPortUtils switchPortUtils = new SwitchPortUtils(session,
                    new SearchUtils(dataModel, StoreProgramLibrary.schema, configStore, metricStore, esClient, true));
            // The type strings are compared exactly and case-sensitively, and calling equals on
            // the constant means a null entity type falls through to the warning branch instead of
            // throwing.
            if ("Enclosure".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
                final HPOVEnclosureMapper mapper = new HPOVEnclosureMapper(coreObj,
                        session, customerId, executor);
                mapper.map();
            } else if ("Interconnect".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
                final HPOVInterconnectMapper mapper = new HPOVInterconnectMapper(coreObj,
                        session, customerId, executor, switchPortUtils);
                mapper.map();
            } else if ("Blade".equals(((UCSEntity) coreObj.getVendorObject()).getEntityType())) {
                final HPOVServerMapper mapper = new HPOVServerMapper(coreObj,
                        session, customerId, executor, switchPortUtils);
                mapper.map();
            } else {
                // Unknown types only log a warning and return normally, so the entity maps to
                // nothing.
                logger.warn("HPOV: Uninteresting Entity Type " + ((UCSEntity) coreObj.getVendorObject()).getEntityType());
            }
        } catch (Throwable e) {
            // Throwables.propagate rethrows unchecked errors as they are and wraps checked ones in
            // RuntimeException.
            logger.error("HPOV:: tried mapping but it threw exception:" + ((UCSEntity) coreObj.getVendorObject()).getEntityId(),e);
            Throwables.propagate(e);
        }
    }

    @Override protected String getVendorType() {
        return VendorType.hp.name();
    }

    @Override protected boolean doStoreDataObject(UCSEntityModel obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        return true;
    }

    @Override
    protected Reference getManagerRef(final UCSEntityModel newObj, final int customerId) {
        final UCSEntity vendorObject = (UCSEntity) newObj.getVendorObject();
        // Uses the same host extraction as storeManager and updateManagerRef, so this reference
        // and the stored manager share one key.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return sessionUtils.createRefWithName(customerId, managerId, ObjectType.HP_ONEVIEW_MANAGER, managerId);
    }

    @Override protected void storeManagerRef(UCSEntityModel obj, int customerId) {
        storeManager(obj, customerId);
    }

    private void storeManager(final UCSEntityModel obj, final int customerId) {
        final UCSEntity vendorObject = (UCSEntity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

        logger.info("Creating HPOV manager {}", managerId);
        try {
            // If a manager is already stored under this key it is left unchanged; only a missing
            // one is created.
            HPOVManager manager = (HPOVManager) sessionUtils.get(customerId, managerId, ObjectType.HP_ONEVIEW_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (manager == null) {
                // The host string is used for the guid, name, IP address and manager id alike.
                manager = new HPOVManager();
                manager.setObjectGuid(managerId);
                manager.setName(managerId);
                manager.setIpAddress(managerId);
                manager.setManagerId(managerId);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                        manager, DebugContext.create(getClass().getName()));
            }
        } catch (Exception e) {
            // Checked lookup and store failures are rethrown unchecked with the cause kept.
            throw new RuntimeException(e);
        }
    }
}
