/*
 * Turns one PAN servicebase record into canonical PANServiceData objects, one per service,
 * followed by PANServiceGroupData objects, one per service group. Each object is fetched or
 * created by a GUID built from the manager id and the vendor entity id, reset, then filled with
 * name, description, vendor id, manager reference and a location reference. Services also take
 * protocol and port data, and groups take references to their member services and groups. The
 * location is a freshly stored generic entity when the device group is named "predefined" and a
 * device group reference otherwise. Any exception, including one raised for a single member, is
 * logged and rethrown, so the whole transform fails rather than returning partial output.
 */
package com.pelvanix.programs.store.pan;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.PanService;
import com.pelvanix.model.pan.PanServiceGroup;
import com.pelvanix.model.pan.PanServicebase;
import com.pelvanix.model.pan.PanServicebaseEntity;
import com.pelvanix.model.pan.core.BasePANCoreEntity;
import com.pelvanix.model.pan.core.PANServiceData;
import com.pelvanix.model.pan.core.PANServiceGroupData;
import com.pelvanix.model.pan.core.PANServiceGroupDataHelper;
import com.pelvanix.model.pan.core.PANServicebaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PANServiceStoreConfigProgram extends BasePANStoreConfigProgram<PANServicebaseCoreEntity> {
    @Override
    protected PANServicebaseCoreEntity createCoreEntityInstance() {
        return new PANServicebaseCoreEntity();
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(PANServicebaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);

        List<IEntity> ret = new ArrayList<>();
        PanServicebaseEntity panServicebaseEntity = newObj.getVendorObject();
        PanServicebase panServicebase = panServicebaseEntity.getEntity();
        final String managerId = panServicebaseEntity.getManagerId();

        try {
            List<PanService> services = panServicebase.getService();
            List<PanServiceGroup> serviceGroups = panServicebase.getServiceGroups();

            // A null service list is skipped; the group list below is still processed.
            if(services != null) {
                logger.info("Processing PanService size {}", services.size());

                for (PanService s : services) {
                    // Same GUID scheme as the member references built later, so a group member
                    // with this entity id points at the object created here.
                    String serviceGuid = generateGuid(managerId, s.getEntityId());
                    logger.info("Processing PanService guid {}", serviceGuid);
                    PANServiceData effectiveServiceEntity = ConfigStoreUtils.getOrCreateCanonicalObject(this.configStore, serviceGuid, customerId,
                            "com.pelvanix.model.core.PANServiceData.config", PANServiceData.class, currentTime);
                    // Reset before refilling so fields from an earlier run do not survive.
                    effectiveServiceEntity.resetPrimaryData();
                    effectiveServiceEntity.setName(s.getName());
                    effectiveServiceEntity.setDescription(s.getDescription());
                    effectiveServiceEntity.setVendorId(s.getEntityId());
                    effectiveServiceEntity.setManager(getManagerRef(newObj, customerId));
                    effectiveServiceEntity.setProtocol(s.getProtocol());
                    // Destination and source port values are handed over as received; the entity's
                    // own methods do the splitting.
                    effectiveServiceEntity.splitAndSetTargetPortData(s.getDestinationPort());
                    effectiveServiceEntity.splitAndSetSrcPortData(s.getSourcePort());
                    effectiveServiceEntity.setObjectGuid(serviceGuid);
                    PanReference dgPanRef = s.getDeviceGroup();
                    effectiveServiceEntity.setLocation(getLocationRef(customerId, managerId, dgPanRef));

                    ret.add(effectiveServiceEntity);
                }
            }

            // A null group list is skipped, leaving only the services in the result.
            if(serviceGroups != null) {
                logger.info("Processing PanServiceGroup size {}", serviceGroups.size());

                for(PanServiceGroup s : serviceGroups) {
                    String serviceGroupGuid = generateGuid(managerId, s.getEntityId());
                    logger.info("Processing PanServiceGroup guid {}", serviceGroupGuid);
                    PANServiceGroupData effectiveServiceGroup = ConfigStoreUtils.getOrCreateCanonicalObject(this.configStore, serviceGroupGuid, customerId,
                                                                                                            "com.pelvanix.model.core.PANServiceGroupData.config", PANServiceGroupData.class, currentTime);
                    PANServiceGroupDataHelper.resetPrimaryData(effectiveServiceGroup);
                    effectiveServiceGroup.setName(s.getName());
                    effectiveServiceGroup.setDescription(s.getDescription());
                    effectiveServiceGroup.setVendorId(s.getEntityId());
                    effectiveServiceGroup.setAssetIdentifier("");
                    effectiveServiceGroup.setManager(getManagerRef(newObj, customerId));
                    PanReference dgPanRef = s.getDeviceGroup();
                    effectiveServiceGroup.setLocation(getLocationRef(customerId, managerId, dgPanRef));

                    List<PanReference> members = s.getMember();
                    if(members != null) {
                        for(PanReference member : members) {
                            // Built the same way as the service and group GUIDs above, so the
                            // reference resolves to the object with this entity id under the same
                            // manager.
                            String guid = generateGuid(managerId, member.getEntityId());
                            try {
                                Reference reference = null;
                                // Type matching is exact and case-sensitive; any other type is
                                // logged and the member left out.
                                if("service".equals(member.getType())) {
                                    reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, ObjectType.PAN_SERVICE, member.getName());
                                } else if("service-group".equals(member.getType())) {
                                    reference = ConfigStoreUtils.getOrCreateReference(configStore, customerId, guid, ObjectType.PAN_SERVICE_GROUP, member.getName());
                                } else {
                                    logger.warn("Skipping: " + member.getEntityId());
                                }
                                if(reference != null) {
                                    effectiveServiceGroup.addMember(reference);
                                }
                            } catch (Exception e) {
                                logger.error("Error in creating reference for: " + guid, e);
                                // Throwables.propagate throws, so one bad member ends the loop and
                                // reaches the outer catch, failing the whole transform.
                                Throwables.propagate(e);
                            }
                        }
                    }
                    // The GUID is set after the members are added, just before the group joins the
                    // result.
                    effectiveServiceGroup.setObjectGuid(serviceGroupGuid);
                    ret.add(effectiveServiceGroup);
                }
            }

        } catch (Exception e) {
            logger.error("Error in mapping pan service", e);
            throw Throwables.propagate(e);
        }

        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(), customerId,
                ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();

        return ret;
    }

    private Reference getLocationRef(int customerId, String managerId, PanReference dgPanRef) throws Exception {
        // Case-insensitive match on the device group's name decides between a generic entity and a
        // device group reference.
        if("predefined".equalsIgnoreCase(dgPanRef.getName())) {
            return createGenericEntityRef(dgPanRef, customerId, managerId);
        } else {
            return createDeviceGroupRef(dgPanRef, customerId, managerId);
        }
    }

    /**
     * Builds a GenericEntity whose GUID comes from the device group's entity id and the manager
     * id, with the device group name as both its name and type name. It is stored through the
     * session on every call, so each service or group in the "predefined" location writes it again
     * under the same GUID.
     */
    private Reference createGenericEntityRef(PanReference dgPanRef, int customerId, String managerId) throws Exception {
        GenericEntity entity = new GenericEntity();
        entity.setObjectGuid(new GenericGuid(dgPanRef.getEntityId(), managerId).getGuid());
        entity.setName(dgPanRef.getName());
        entity.setTypeName(dgPanRef.getName());
        // Stored before the reference is made so the returned canonical reference points at a
        // persisted entity.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, debugContext);
        return Reference.createCanonicalRefWithName(entity);
    }

    @Override
    protected String getVendorType() {
        return VendorType.pan.getVendorName();
    }
}
