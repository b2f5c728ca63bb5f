/*
 * Maps one NSX-T node-properties record into the canonical NSXTManager entity for a customer,
 * together with backup events. The JSON entity data supplies version fields. The associated
 * key/value entries fill in the IP address, the cluster VIP, the API limits and the backup state.
 * The manager object is fetched or created once and enriched in place; the only output is a
 * one-element list. When a backup entry is present, an open or close custom event message is
 * appended to the caller's sdms list.
 */
package com.pelvanix.programs.store.vmware.management;

import com.google.common.base.Throwables;
import com.vmware.nsx.model.NodeProperties;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.BackUpData;
import com.pelvanix.dp.nsxt.NSXTApiServiceConfig;
import com.pelvanix.model.core.ApiServiceConfig;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NSXTBackupConfig;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.programs.store.ManagerInventoryMapper;
import com.pelvanix.programs.store.vmware.nsxt.BaseNsxtStoreConfigProgram;
import com.pelvanix.programs.store.vmware.nsxt.NSXTCustomObjectMapper;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public class NSXTManagerConfigStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Only the derived NSXTManager is persisted, so the raw vendor object is not stored, and
     * storeVendorEntity below is a no-op.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }


    /**
     * The mapped entity is itself the manager, so there is no separate manager reference to
     * attach.
     */
    @Override
    protected Reference getManagerRef(BaseNsxtCoreEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected void storeVendorEntity(BaseNsxtCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {
    }

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        List<IEntity> ret = new ArrayList<>();
        // The vendor object must be an NSXTEntity; any other type makes this cast throw before the
        // try block.
        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(),  customerId);
        try {

            NodeProperties nodeProp = null;
            NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
            try {
                // The entity data is expected to be NodeProperties JSON; it is read with the
                // shared NSX-T mapper.
                nodeProp = mapper.readValue(nsxtEntity.getEntityData(), NodeProperties.class);
            } catch (Exception e) {
                logger.warn("Unable to parse NSXT NodeProperties from JSON data");
                // The parse failure is rethrown unchecked, so the outer catch logs it again and
                // rethrows; transform never returns a partial result.
                throw Throwables.propagate(e);
            }


            // The hostname of the manager id serves as guid, name and manager id, so every lookup
            // keyed on the manager uses this one string.
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            // An existing canonical manager for this guid is reused, so fields not set below keep
            // their stored values.
            NSXTManager nsxtManager = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, managerId,
                    customerId, NSXTManager.ENTITY_TYPE, NSXTManager.class, currentTime);
            nsxtManager.setObjectGuid(managerId);
            nsxtManager.setName(managerId);
            nsxtManager.setManagerId(managerId);

            VendorInfo managerInfo = new VendorInfo();
            managerInfo.setVendor(VendorType.getNormalizedVendorName(getVendorType()));
            managerInfo.setVersion(nodeProp.getProductVersion());
            nsxtManager.setManagerInfo(managerInfo);

            ManagerInventoryMapper inventoryMapper = new ManagerInventoryMapper(configStore, dataModel);
            nsxtManager.setInventorySet(inventoryMapper.map(customerId, ObjectType.NSXT_MANAGER, managerId));
            // Product version is preferred; node version is used only when NullOrEmpty.isFalse
            // rejects the product version.
            nsxtManager.setVersion(NullOrEmpty.isFalse(nodeProp.getProductVersion()) ? nodeProp.getProductVersion() : nodeProp.getNodeVersion());
            nsxtManager.setKernelVersion(nodeProp.getKernelVersion());
            // The firewall reference guid comes from the fixed type tag plus the manager id,
            // giving one firewall per manager.
            Reference firewallRef = sessionUtils.createRefWithName(customerId, VMwareModelUtils.getObjectGuid("NSXT_FIREWALL", managerId), ObjectType.NSXT_FIREWALL, "NSXT Firewall");
            nsxtManager.setFirewall(firewallRef);
            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
            // Entries are checked independently, so a repeated key overwrites the earlier value
            // and unknown keys are ignored.
            for (Iterator<KeyValue> iterator = kvs.iterator(); iterator.hasNext(); ) {
                KeyValue kv = iterator.next();
                if (kv.getKey().equals("ip_address")) {
                    nsxtManager.setIpAddress(kv.getValue());
                }
                if ("nsxt_cluster_vip".equals(kv.getKey())) {
                    nsxtManager.setVip(IpAddress.create(kv.getValue(),32));
                }
                if ("nsxt_api_service_config".equals(kv.getKey())) {
                    ApiServiceConfig apiServiceConfig = new ApiServiceConfig();
                    // The value is Base64 text holding a serialized NSXTApiServiceConfig protobuf;
                    // bad Base64 or bytes throw and abort the whole transform.
                    NSXTApiServiceConfig nsxtApiServiceConfig = NSXTApiServiceConfig.parseFrom(Base64.getDecoder().decode(kv.getValue()));
                    apiServiceConfig.setClientApiConcurrencyLimit(nsxtApiServiceConfig.getClientApiConcurrencyLimit());
                    apiServiceConfig.setClientApiRateLimit(nsxtApiServiceConfig.getClientApiRateLimit());
                    apiServiceConfig.setGlobalApiConcurrencyLimit(nsxtApiServiceConfig.getGlobalApiConcurrencyLimit());
                    apiServiceConfig.setConnectionTimeout(nsxtApiServiceConfig.getConnectionTimeout());
                    nsxtManager.setApiServiceConfig(apiServiceConfig);
                }
                if ("nsxt_cluster_backup".equals(kv.getKey())) {
                    NSXTBackupConfig nsxtBackupConfig = new NSXTBackupConfig();
                    // Same encoding as the API config: Base64 of a BackUpData protobuf.
                    BackUpData backUpData = BackUpData.parseFrom(Base64.getDecoder().decode(kv.getValue()));

                    String backupEnabled = backUpData.getBackupEnabled();

                    // The IP logged here is set only if an ip_address entry came earlier in the
                    // list.
                    logger.info("Backup status {} for nsxt manager {}", backupEnabled, nsxtManager.getIpAddress());

                    // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" takes
                    // the enabled branch, while "yes", an empty string or null all count as
                    // disabled and open the event.
                    if (!Boolean.valueOf(backupEnabled)) {
                        // create open event SDM
                        nsxtBackupConfig.setBackUpEnabled("Disabled");
                        nsxtManager.setNsxtBackupConfig(nsxtBackupConfig);
                        // The model key is set before building the event because the event takes
                        // nsxtManager.getModelKey() as an argument.
                        nsxtManager.setModelKey(sessionUtils.getOrCreateModelKey(customerId, nsxtManager.getObjectGuid(), ObjectType.NSXT_MANAGER));
                        SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTClusterBackUpDisabledEvent, sessionUtils.getOrCreateModelKey(customerId, nsxtManager.getObjectGuid(), ObjectType.NSXT_MANAGER), Arrays.asList(), nsxtManager.getModelKey(),CustomEventInfo.OperationType.OPEN, currentTime);
                        sdms.add(openEventSDM);
                        logger.info("Backup event open for nsxt manager {}", nsxtManager.getModelKey());
                    } else {
                        // create close event SDM
                        nsxtBackupConfig.setBackUpEnabled("Enabled");
                        nsxtManager.setNsxtBackupConfig(nsxtBackupConfig);
                        nsxtManager.setModelKey(sessionUtils.getOrCreateModelKey(customerId, nsxtManager.getObjectGuid(), ObjectType.NSXT_MANAGER));
                        // The closing message uses the same disabled-backup event type as the open
                        // branch, with operation CLOSE, so it resolves the open event.
                        SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTClusterBackUpDisabledEvent, sessionUtils.getOrCreateModelKey(customerId, nsxtManager.getObjectGuid(), ObjectType.NSXT_MANAGER), Arrays.asList(), nsxtManager.getModelKey(),CustomEventInfo.OperationType.CLOSE, currentTime);
                        sdms.add(closeEventSDM);
                        logger.info("Backup event close for nsxt manager {}", nsxtManager.getModelKey());
                    }
                }
            }
            ret.add(nsxtManager);
        } catch (Exception e) {
            logger.error("Error in mapping aci application profile",e);
            throw Throwables.propagate(e);
        }
        return ret;
    }
}
