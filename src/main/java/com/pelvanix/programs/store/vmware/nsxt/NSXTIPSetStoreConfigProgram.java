/*
 * Converts one stored NSX-T IP set record into a canonical NSXTIPSet and its NSXTIPSetRuntime, and
 * publishes IP-range change SDMs. It parses the JSON, derives a guid from the vendor id and
 * manager hostname, and loads or creates the canonical entity. It snapshots the old numeric ranges
 * before the raw IP list, tags and audit logs are written. Next it loads or creates the runtime
 * under the same guid, with firewall info cleared, and makes sure a GO-FW relationship entity is
 * attached. Finally, for the compute managers of the NSX-T manager, it diffs old against new
 * ranges into sdms. The customerId field is set at the start of transform and read by helpers, so
 * they depend on that call order.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.vmware.nsx.model.IPSet;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSetRuntime;
import com.pelvanix.model.core.NSXTIPSetRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.core.utils.IPSetHelper;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.modelnew.core.NSXTIPSet;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.IPRangeDiffUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class NSXTIPSetStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {


    /**
     * Copy of the current transform's customerId; getIPSetMk and updateIPSetRuntime read it
     * instead of taking a parameter.
     */
    private int customerId;

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        List<IEntity> ret = new ArrayList<IEntity>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();

        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        this.customerId = customerId;

        com.vmware.nsx.model.IPSet vendorObject = null;

        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        try {
            // A parse failure is logged and rethrown unchecked, so nothing is returned or
            // published.
            vendorObject = mapper.readValue(nsxtEntity.getEntityData(), com.vmware.nsx.model.IPSet.class);
        } catch (Exception e) {
            logger.warn("Unable to parse IPSet from JSON data");
            throw Throwables.propagate(e);
        }

        String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
        // This one guid is used for the canonical entity, the runtime, and the config-store
        // object-id lookup.
        String ipsetGuid = new GenericGuid(vendorObject.getId(), managerId).getGuid();


        try {

            List<IPNumericRange> oldIpRangeList = new ArrayList<>();
            NSXTIPSet ipset = (NSXTIPSet) sessionUtils.getOrCreateObject(customerId,
                    ipsetGuid, ObjectType.NSXT_IPSET, BaseCoreEntity.PropertyName._canonical.name());

            //Capture old ip range list
            oldIpRangeList.addAll(ipset.getNumericRanges());

            ipset.setObjectGuid(ipsetGuid);
            ipset.setName(vendorObject.getDisplayName());
            ipset.setManager(getManagerRef(newObj, customerId));
            ipset.setVendorId(vendorObject.getId());
            // Here the asset identifier is the display name, not the vendor id.
            ipset.setAssetIdentifier(vendorObject.getDisplayName());
            ipset.setTags(NSXTTagMapperUtils.genericTagList(vendorObject.getTags()));

            map(ipset, vendorObject);
            setAuditLogs(ipset, vendorObject);

            ret.add(ipset);

            // May be null when the object id cannot be obtained; then no runtime or relationship
            // entity is returned and the compute-manager change check is skipped.
            NSXTIPSetRuntime ipSetRuntime = updateIPSetRuntime(vendorObject.getDisplayName(),
                    vendorObject.getDescription(),
                    vendorObject.getId(),
                    getManagerRef(newObj, customerId),
                    ipsetGuid,
                    NSXTIPSetRuntime.class
            );

            if(ipSetRuntime != null) {
                ret.add(ipSetRuntime);
                // The relationship entity is created only when the runtime has none yet; later
                // runs keep the existing reference.
                if (ipSetRuntime.getGoFwRelationshipEntity() == null) {
                    createAndUpdateGOFWRelationshipEntity(customerId, ipSetRuntime, ret);
                }
            }
            //publish SDM info for all compute managers
            Optional<Set<ModelKey>> computeMgrOpt = new VmwareUtils(session).
                    getComputeManagersFromNSXT(ipset.getManager().getModelKey());

            if(computeMgrOpt.isPresent()) {
                Set<ModelKey> computeMgrMks = computeMgrOpt.get();
                if(!computeMgrMks.isEmpty()) {
                    // If the compute-manager set differs from the one recorded on the runtime, the
                    // old list is cleared so every current range is reported as new; e.g. adding a
                    // compute manager makes it receive the full range list rather than a delta.
                    // The runtime then records the new set.
                    if(ipSetRuntime != null && !ipSetRuntime.getComputeManagerMks().equals(computeMgrMks)) {
                        //Compute managers changed, so treat all current ranges as new
                        oldIpRangeList.clear();
                        ipSetRuntime.setComputeManagerMks(computeMgrMks);
                    }

                    // A freshly created canonical entity may have no model key yet, so one is
                    // built from the config store's object id for the same guid.
                    ModelKey ipSetMk = ipset.getModelKey() != null ? ipset.getModelKey() :
                            ModelKey.create(customerId,
                                    ObjectType.NSXT_IPSET.getNumber(),
                                    configStore.getOrCreateObjectId(customerId, ipsetGuid).get());

                    logger.info("diff and change sdm publish for {}", ipSetMk);

                    // Appends change SDMs for the difference between oldIpRangeList and the new
                    // ranges, addressed to each compute manager.
                    IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), ipSetMk, computeMgrMks,
                            oldIpRangeList, ipset.getNumericRanges(), this.getClass().getSimpleName(), sdms);
                }
            } else
                logger.info("No compute managers for nsxt manager {}", ipset.getManager().getModelKey());

        } catch (Exception e) {
            logger.error("Error in mapping NSXT IPSet", e);
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * The relationship guid is derived from the IP set's model key, and the entity refers to the
     * IP set as its GO reference. The runtime gets a reference to it, and the entity is appended
     * to the return list.
     */
    private void createAndUpdateGOFWRelationshipEntity(int customerId, IPSetRuntime ipSetRuntime, List<IEntity> returnList) {
        GOFWRelationshipEntity gofwRelationshipEntity = new GOFWRelationshipEntity();
        ModelKey ipsetMk = getIPSetMk(ipSetRuntime);
        String guid = GuidUtils.getGOFWGuid(ipsetMk);
        gofwRelationshipEntity.setObjectGuid(guid);
        gofwRelationshipEntity.setManager(ipSetRuntime.getManager());
        gofwRelationshipEntity.setGoRef(Reference.createRef(ipsetMk, ipSetRuntime.getName()));
        ipSetRuntime.setGoFwRelationshipEntity(sessionUtils.createRef(customerId, guid, ObjectType.GO_FW_RELATIONSHIP_ENTITY));
        returnList.add(gofwRelationshipEntity);
    }

    /**
     * Prefers the runtime's own key; otherwise resolves it from the guid with the customerId field
     * and the NSXT_IPSET type.
     */
    private ModelKey getIPSetMk(IPSetRuntime ipSetRuntime) {
        if(ipSetRuntime.getModelKey() != null)
            return ipSetRuntime.getModelKey();
        return sessionUtils.getOrCreateModelKey(customerId, ipSetRuntime.getObjectGuid(), ObjectType.NSXT_IPSET);
    }

    private void map(com.pelvanix.model.core.IPSet dataObj, com.vmware.nsx.model.IPSet vendorObj) {
        String ips = StringUtils.join(vendorObj.getIpAddresses(), "," );
        try {
            IPSetHelper.setIpsRawValue(dataObj, ips);
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a message
            // naming the IP set guid.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing IPSet [%s] Error [%s] ", dataObj.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
    }

    private NSXTIPSetRuntime updateIPSetRuntime(String name, String description, String entityId,
                                                Reference managerRef, String entityGuid, Class<? extends NSXTIPSetRuntime> clazz) throws Exception {
        Pair<Long, Boolean> ids = configStore.getOrCreateObjectIdWithStatus(customerId, entityGuid).get();
        NSXTIPSetRuntime ipSetRuntime = null;
        // A positive object id is required to build the model key; otherwise the error is logged
        // and null is returned.
        if(ids != null && ids.getLeft() != null && ids.getLeft() > 0) {
            int ot = ObjectType.NSXT_IPSET.getNumber();
            ModelKey mk = ModelKey.create(customerId, ot, ids.getLeft());
            // The runtime is read under the _runtime property of the same NSXT_IPSET key; if
            // absent, a new instance of clazz is created reflectively.
            ipSetRuntime = (NSXTIPSetRuntime) session.get(mk, BaseCoreEntity.PropertyName._runtime.name()).get();
            if(ipSetRuntime == null) {
                ipSetRuntime = clazz.newInstance();
            }
            ipSetRuntime.setName(name);
            ipSetRuntime.setDescription(description);
            ipSetRuntime.setVendorId(entityId);
            ipSetRuntime.setManager(managerRef);
            ipSetRuntime.setObjectGuid(entityGuid);
            // clear firewall data on the runtime
            ipSetRuntime.setFirewallInfo(null);
            ipSetRuntime.setIndirectFirewallInfo(null);
        } else {
            logger.error("Failed to get or create the object id for guid: {}", entityGuid);
        }
        return ipSetRuntime;
    }

    /**
     * Audit entries come from the vendor's create and last-modified user and time.
     */
    private void setAuditLogs(NSXTIPSet ipset, com.vmware.nsx.model.IPSet vendorObject) {
        logger.info("attaching audit logs to NSXT IPSet");
        ipset.setAuditLogEntities(AuditLogUtils.getAuditLogEntities(vendorObject.getCreateUser(),
                vendorObject.getCreateTime(),
                vendorObject.getLastModifiedUser(),
                vendorObject.getLastModifiedTime()));
    }

}
