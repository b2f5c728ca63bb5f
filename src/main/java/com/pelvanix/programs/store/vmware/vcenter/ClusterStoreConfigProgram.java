/*
 * Stores vCenter cluster objects. It reuses the previously stored cluster data object or creates a
 * new one, then maps the vendor cluster into it through ClusterMapper. After mapping, the size of
 * the mapped host list is checked against entity limits. Then, for each witness host of the vendor
 * cluster that is already stored, a generic reference SDM is added to the shared list that sets a
 * "witness" field of "true" on that host.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.ClusterComputeResource;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.Cluster;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.vcenter.mapper.ClusterMapper;

import java.util.List;

public class ClusterStoreConfigProgram extends BaseVcStoreConfigProgram<Cluster, com.pelvanix.model.core.Cluster> {
    /**
     * Field name written on witness hosts through the generic reference update.
     */
    private static final String WITNESS = "witness";

    @Override
    protected Cluster createCoreEntityInstance() {
        return new Cluster();
    }

    @Override
    protected com.pelvanix.model.core.Cluster getOrCreateDataEntityInstance(Cluster coreObj, int customerId) {
        // A non-null result is the data object stored earlier for this entity type, so an update
        // keeps its existing fields. Null means none is stored yet.
        com.pelvanix.model.core.Cluster cluster = getOldDataObject(coreObj, customerId,
                coreObj.getEntityType());
        if (cluster != null) {
            return cluster;
        }
        return new com.pelvanix.model.core.Cluster();
    }

    @Override
    protected void doMap(Cluster coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        ClusterMapper mapper = new ClusterMapper(coreObj, session, customerId, false, this.executor);
        mapper.map();

        // The limit check is skipped only when the host list is null. An empty list is still
        // checked, with a count of zero.
        if (null != coreObj.getDataObject().getHosts()) {
            this.generateEntitiesLimitsExceededEvent(coreObj, customerId, coreObj.getDataObject().getHosts().size(),
                    ObjectType.HOST, sdms);
        }
        // Runs after mapping whether or not the limit check ran.
        generateWitnessHostSDM(coreObj, customerId, sdms);
    }

    protected void generateWitnessHostSDM(Cluster coreObj, int customerId,
                                          List<com.pelvanix.model.protobufs.SelfDescribingMessageDO> sdms) {
        // A null or empty witness host list adds no SDMs.
        if (NullOrEmpty.isTrue(((ClusterComputeResource) coreObj.getVendorObject()).getWitnessHost())) {
            logger.debug("Witness hosts are empty for cluster {}",
                    ((ClusterComputeResource) coreObj.getVendorObject()).getName());
            return;
        }

        for (ManagedObjectReference mref : ((ClusterComputeResource) coreObj.getVendorObject()).getWitnessHost()) {
            // A fresh update list per host, so each SDM owns its own list.
            List<FieldUpdateData> fieldUpdateDataList = Lists.newArrayList();
            fieldUpdateDataList.add(GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD,
                    WITNESS, Lists.newArrayList(Boolean.TRUE.toString())));
            // The host guid combines the reference value with the cluster's manager id and is then
            // used to find the host's model key.
            String hostGuid = VMwareModelUtils.getObjectGuid(mref.getValue(),
                    ((ClusterComputeResource) coreObj.getVendorObject()).getManagerId());
            ModelKey hostMK = sessionUtils.getModelKey(customerId, hostGuid,
                    ObjectType.HOST);
            // Witness hosts with no model key yet get no SDM in this run; they are only logged.
            if (null != hostMK) {
                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(hostMK.getKey(), fieldUpdateDataList,
                        customerId, mref.getValue(), this.session.getSessionInitTime()));
                logger.info("Generated SDM to update witness host for host {}", mref.getValue());
            } else {
                logger.info("Host not created yet host {}", mref.getValue());
            }
        }
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }
}
