/*
 * Builds one canonical PANDeviceGroup config object for a customer from a vendor device-group
 * record. transform gets or creates the stored object under a GUID generated from the manager id
 * and the vendor entity id, resets it, then fills names and flags, an optional firewall reference,
 * cluster references found through the service definition, and parent, child, ancestor and
 * descendant group references. getDeviceGroupReference builds each group reference, and
 * setLogicalDevicesAndVirtualSystems sorts the group's devices by type. All steps share the
 * inherited configStore, session, currentTime and logger.
 */
package com.pelvanix.programs.store.pan;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.PANHelper;
import com.pelvanix.model.pan.PanDeviceGroup;
import com.pelvanix.model.pan.PanDeviceGroupEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.pan.core.PANDeviceGroup;
import com.pelvanix.model.pan.core.PANDeviceGroupCoreEntity;
import com.pelvanix.model.pan.core.PANFirewallConfigData;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PANDeviceGroupStoreConfigProgram extends  BasePANStoreConfigProgram<PANDeviceGroupCoreEntity> {


    @Override
    protected boolean shouldStoreVendorEntity() {
        // Returning false tells the base class that the vendor entity is not stored by this
        // program, so only the canonical object returned by transform is produced.
        return false;
    }

    /**
     * The returned list holds at most one entity. Any exception not caught further down is logged
     * and rethrown unchecked through Throwables.propagate, so the caller gets either the full
     * object or a failure, never a partly built list.
     */
    @Override
    protected List<IEntity> transform(PANDeviceGroupCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", getClass(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            final PanDeviceGroupEntity panDeviceGroupEntity = newObj.getVendorObject();
            final PanDeviceGroup panDeviceGroup = panDeviceGroupEntity.getEntity();
            String managerId = panDeviceGroupEntity.getManagerId();
            String deviceGroupGuid = generateGuid(managerId, panDeviceGroup.getEntityId());
            PANDeviceGroup deviceGroupData = ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, deviceGroupGuid, customerId,
                            "com.pelvanix.model.core.PANDeviceGroup.config", PANDeviceGroup.class, currentTime);
            // The object may already exist in the store, so its primary data is reset before the
            // fields below are set from the current vendor record.
            PANHelper.resetPrimaryData(deviceGroupData);
            deviceGroupData.setManager(getManagerRef(newObj, customerId));
            deviceGroupData.setName(panDeviceGroup.getName());
            deviceGroupData.setObjectGuid(deviceGroupGuid);
            deviceGroupData.setVendorId(panDeviceGroup.getEntityId());
            deviceGroupData.setContainsVMSeries(panDeviceGroup.isContainsVMSeries());
            // The firewall is optional, and a firewall reference is set only when the vendor
            // record has one.
            if (panDeviceGroup.getFirewall() != null) {
                String firewallGuid =
                        generateGuid(managerId, panDeviceGroup.getFirewall().getEntityId());
                deviceGroupData.setPanFirewall(ProgramUtils.createCanonicalRef(
                        configStore,
                        customerId,
                        firewallGuid,
                        PANFirewallConfigData.ENTITY_TYPE));
            }
            logger.info("pan device group {} has service definition {}", panDeviceGroup.getName(),
                        panDeviceGroup.getServiceDefName());
            // When the service definition name is null, neither the service definition nor the
            // clusters are set by this method.
            if (panDeviceGroup.getServiceDefName() != null) {
                String serviceDefName = panDeviceGroup.getServiceDefName();
                deviceGroupData.setServiceDefinition(serviceDefName);
                // A new association service is built on the inherited session for each call. It
                // returns the CLUSTER references associated with this service definition under the
                // same manager.
                IEntityAssociationService idEntityAssociateService =
                        new EntityAssociationService(this.session);
                Set<Reference> clusterRefs = idEntityAssociateService.getAssociatedReferences(customerId, serviceDefName,
                                                                        ObjectType.CLUSTER, managerId);

                logger.info("setting cluster refs {} in device group", clusterRefs);
                deviceGroupData.setClusters(clusterRefs);
            }

            // Unlike the child, ancestor and descendant references, a failure while building the
            // parent reference is not caught here, so it aborts the whole transform.
            if (panDeviceGroup.getParentDeviceGroup() != null) {
                    deviceGroupData.setParentDeviceGroup(
                                getDeviceGroupReference(customerId,
                                managerId,
                                panDeviceGroup.getParentDeviceGroup()));
            }

            // Each relation set is assigned even when the vendor list is null, so an empty set
            // replaces whatever the object held before.
            Set<Reference> childDevicegroups = new HashSet<>();
            // Each reference goes through addDeviceGroupReference, which logs and skips a failing
            // entry. With three children where the second fails, the set ends up with two
            // references.
            if (panDeviceGroup.getChildDeviceGroups() != null) {
                panDeviceGroup.getChildDeviceGroups()
                        .forEach(panReference -> addDeviceGroupReference(customerId, managerId,
                                                            childDevicegroups, panReference));
            }
            deviceGroupData.setChildDeviceGroups(childDevicegroups);
            // Ancestor Device Group
            Set<Reference> ancestorDeviceGroups = new HashSet<>();
            if (panDeviceGroup.getAncestorDeviceGroups() != null) {
                panDeviceGroup.getAncestorDeviceGroups()
                        .forEach(panReference -> addDeviceGroupReference(customerId, managerId,
                                                ancestorDeviceGroups, panReference));
            }
            deviceGroupData.setAncestorDeviceGroups(ancestorDeviceGroups);

            // Descendant device group
            Set<Reference> descendantDeviceGroups = new HashSet<>();
            if (panDeviceGroup.getDescendantDeviceGroups() != null) {
                panDeviceGroup.getDescendantDeviceGroups()
                        .forEach(panReference -> addDeviceGroupReference(customerId, managerId,
                                                descendantDeviceGroups, panReference));
            }
            deviceGroupData.setDescendantDeviceGroups(descendantDeviceGroups);
            // Ancestor model keys are gathered only for the log line below, and references without
            // a model key are skipped.
            Set<ModelKey> ancestorMks = new HashSet<>();
            ancestorDeviceGroups.forEach(dg -> {
                if (dg.getModelKey() != null ) {
                    ancestorMks.add(dg.getModelKey());
                }
            });
            logger.info("pan device group ancestor mks {}", ancestorMks);
            // The four address fields are cleared to null on every run.
            deviceGroupData.setSharedAddresses(null);
            deviceGroupData.setSharedAddressGroups(null);
            deviceGroupData.setAddresses(null);
            deviceGroupData.setAddressGroups(null);
            setLogicalDevicesAndVirtualSystems(customerId, panDeviceGroup, managerId, deviceGroupData);
            ret.add(deviceGroupData);

        } catch (Exception e) {
            logger.error("Error in mapping pan device group", e);
            throw Throwables.propagate(e);
        }
        // The elapsed time is read before the stopwatch is stopped. This log is reached only on
        // success, because the catch block rethrows.
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                getClass(), customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    /**
     * Adds one group reference to the given set. Any exception is logged with the offending
     * reference and swallowed, so one bad entry does not stop the forEach over the rest.
     */
    private void addDeviceGroupReference(int customerId, String managerId,
                                         Set<Reference> deviceGroupReferences, PanReference panReference) {
        try {
            Reference dgRef = getDeviceGroupReference(customerId, managerId, panReference);
            deviceGroupReferences.add(dgRef);
        } catch (Exception e) {
            logger.error("Error while adding pan device grp reference for {}", panReference,  e);
        }
    }

    /**
     * The GUID comes from GenericGuid with the entity id and manager id. The reference is fetched
     * or created in the store as a PAN_DEVICE_GROUP, using the vendor reference's name.
     */
    private Reference getDeviceGroupReference(int customerId, String managerId, PanReference panReference)
                                                                                throws Exception {
        String deviceGroupEntityId = panReference.getEntityId();
        String devGrpGuid = new GenericGuid(deviceGroupEntityId, managerId).getGuid();

        return ConfigStoreUtils.getOrCreateReference(configStore, customerId, devGrpGuid,
                ObjectType.PAN_DEVICE_GROUP, panReference.getName());
    }

    /**
     * Splits the group's device list into virtual-system and logical-device reference sets and
     * stores both on the object, replacing the earlier values.
     */
    private void setLogicalDevicesAndVirtualSystems(int customerId, PanDeviceGroup panDeviceGroup,
                                                    String managerId, PANDeviceGroup deviceGroupData) {
        deviceGroupData.setVirtualSystems(null);
        deviceGroupData.setLogicalDevices(null);
        Set<Reference> vsysRefSet = new HashSet<>();
        Set<Reference> logicalDevicesRefSet = new HashSet<>();

        // Types are matched without regard to case, so "virtualsystem" counts as a virtual system.
        // An entry of any other type is ignored.
        for (PanReference deviceOrVsysRef : panDeviceGroup.getDevices()) {
            String type = deviceOrVsysRef.getType();

            if ("VirtualSystem".equalsIgnoreCase(type)) {
                // The GUID for a virtual system is generated the same way as the one for a logical
                // device, from the manager id and the entity id. Only the canonical entity type
                // passed to createCanonicalRef differs.
                String vsysGuid = generateGuid(managerId, deviceOrVsysRef.getEntityId());
                Reference vsysRef = ProgramUtils.createCanonicalRef(configStore, customerId, vsysGuid,
                        "com.pelvanix.model.core.PANVirtualSystem.config");
                vsysRefSet.add(vsysRef);


            } else if ("LogicalDevice".equalsIgnoreCase(type)) {
                String deviceGuid = generateGuid(managerId, deviceOrVsysRef.getEntityId());
                Reference logicalDeviceRef = ProgramUtils.createCanonicalRef(configStore, customerId, deviceGuid,
                                                                                    PANLogicalDevice.ENTITY_TYPE);
                logicalDevicesRefSet.add(logicalDeviceRef);
            }
        }

        // Both sets are assigned even when they are empty. With no matching devices, the object
        // ends up with empty sets rather than the nulls set at the start of this method.
        deviceGroupData.setLogicalDevices(logicalDevicesRefSet);
        deviceGroupData.setVirtualSystems(vsysRefSet);

    }

    @Override
    protected PANDeviceGroupCoreEntity createCoreEntityInstance() {
        return new PANDeviceGroupCoreEntity();
    }

    @Override
    protected String getVendorType() {
        // Reports the PAN vendor name from VendorType.
        return VendorType.pan.getVendorName();
    }


}
