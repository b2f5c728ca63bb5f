/*
 * Maps one NSX controller runtime-info entity into the model graph by picking a mapper from the
 * vendor object's entity type. doMap first takes the hostname from the vendor object's manager id,
 * looks up that NSX manager and reads its version, and maps nothing when no version is found.
 * Router instances get a version-specific host mapper, and router interfaces and routes each have
 * their own mapper. VTEP MAC tables go to a mapper that also receives the search client, metric
 * store, schema and data model. The data-object store and manager-reference hooks store nothing
 * themselves, so all of this program's effect comes from the mappers.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller;

import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoData;
import com.pelvanix.model.vmware.nsx.core.NSXControllerRuntimeInfoEntity;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.NSXControllerDataEntity;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.store.vmware.BaseVmwareStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.DistributedRouterUtil;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.LogicalSwitchMacTableMapper;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VDRHostMapper;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VDRHostMapperNSX62;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VDRHostMapperNSXBefore62;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VDRInterfaceMapper;
import com.pelvanix.programs.store.vmware.nsxcontroller.mapper.VDRRoutesMapper;
import com.pelvanix.storage.DebugContext;

import java.util.List;

public class NSXControllerDataStoreProgram
    extends BaseVmwareStoreConfigProgram<NSXControllerRuntimeInfoEntity, NSXControllerRuntimeInfoData> {

    @Override
    protected NSXControllerRuntimeInfoEntity createCoreEntityInstance() {
        return new NSXControllerRuntimeInfoEntity();
    }

    @Override
    protected NSXControllerRuntimeInfoData getOrCreateDataEntityInstance(
        final NSXControllerRuntimeInfoEntity coreObj,
        int customerId) {
        // A fresh, empty data object is returned on every call; coreObj and customerId are not
        // consulted, so no earlier data is loaded here.
        return new NSXControllerRuntimeInfoData();
    }

    @Override
    protected void doMap(final NSXControllerRuntimeInfoEntity coreObj, int customerId,
                         List<SelfDescribingMessageDO> sdms) {

        // The graph, schema and router util are built once per call and shared by whichever mapper
        // the switch picks; the util gets a debug context named after this class.
        final ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
        final Schema schema = StoreProgramLibrary.schema;
        final DistributedRouterUtil util = new DistributedRouterUtil(session, customerId,
            DebugContext.create(this.getClass().getName()));

        // Only the hostname that CommonUtils.extractHostname takes from the vendor object's
        // manager id is used as the key for the NSX_MANAGER lookup.
        final String nsxManagerId =
                CommonUtils.extractHostname(((NSXControllerDataEntity)coreObj.getVendorObject()).getNsxManagerId());
        final String version = getNSXManagerVersion(nsxManagerId, customerId);

        // A null or empty version, including when no manager is stored under that id, ends the
        // call before any mapper runs, so the entity is left unmapped.
        if (NullOrEmpty.isTrue(version)) {
            logger.info("Failed to determine NSX Manager Version for {}, assuming 6.0", nsxManagerId);
            return;
        }

        final String entityType = ((NSXControllerDataEntity) coreObj.getVendorObject()).getEntityType();
        // Entity types are matched on exact, case-sensitive strings, and a null entity type makes
        // the string switch throw NullPointerException.
        switch (entityType) {
            case "NsxRouterInstance":
                VDRHostMapper mapper;
                // The choice between the 6.2 mapper and the pre-6.2 mapper rests on
                // CommonUtils.versionGreaterOrEqual applied to "6.2" and the manager version; both
                // mappers are built with the same arguments.
                if (CommonUtils.versionGreaterOrEqual("6.2",version)){
                    mapper = new VDRHostMapperNSX62(modelGraph, coreObj, session, customerId,util, executor,
                            new EntityAssociationService(session));
                }else {
                     mapper = new VDRHostMapperNSXBefore62(modelGraph, coreObj, session,
                            customerId, util, executor, new EntityAssociationService(session));
                }
                mapper.map();
                break;
            case "NsxRouterInterface":
                VDRInterfaceMapper vdrInterfaceMapper =
                        new VDRInterfaceMapper(coreObj, session, customerId, util, executor,
                                new EntityAssociationService(session));
                vdrInterfaceMapper.map();
                break;
            case "NsxRouterRoutes":
                VDRRoutesMapper vdrRoutesMapper =
                        new VDRRoutesMapper(coreObj, session, customerId, util, executor,
                                new EntityAssociationService(session));
                vdrRoutesMapper.map();
                break;
            case "LogicalSwitchVtepMacTable":
                // Only this case catches exceptions: a failure is logged and the call returns
                // normally, while failures in the router mappers reach the caller.
                try {
                    LogicalSwitchMacTableMapper mapper1 =
                            new LogicalSwitchMacTableMapper(coreObj, session, esClient, metricStore, dataModel,
                                    schema, customerId, executor, new NSXControllerUtils(session));
                    mapper1.map();
                } catch (Exception ex) {
                    CommonUtils.logException(logger, ex, "Failed to map LogicalSwitchVtepMacTable from NSXController");
                }
                break;
            default:
                logger.warn("No mapper found for entity type {}", entityType);
                break;
        }
    }

    /**
     * Reads the NSX manager with the given id through its canonical property and returns its
     * version, or null when no manager is stored; any lookup failure is logged and rethrown
     * unchecked by Throwables.propagate, which aborts doMap.
     */
    private String getNSXManagerVersion(String nsxManagerId, int customerId) {
        String version=null;
        try {
            NSXManager nsxManager = (NSXManager) sessionUtils.get(customerId, nsxManagerId, ObjectType.NSX_MANAGER,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager != null){
                version = nsxManager.getVersion();
            }
        } catch (Exception e) {
            logger.error("Exception occurred while retrieving NSXManager", e);
            throw Throwables.propagate(e);
        }
        return version;
    }

    @Override
    protected boolean doStoreDataObject(NSXControllerRuntimeInfoEntity obj, int customerId,
                                        List<SelfDescribingMessageDO> sdms) {
        // Reports success without storing a data object here; anything persisted for these
        // entities comes from the mappers run in doMap.
        return true;
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    @Override
    protected Reference getManagerRef(NSXControllerRuntimeInfoEntity newObj, int customerId) {
        // No manager reference is supplied for these entities, and storeManagerRef below does
        // nothing.
        return null;
    }

    @Override
    protected void storeManagerRef(NSXControllerRuntimeInfoEntity obj, int customerId) {

    }
}
