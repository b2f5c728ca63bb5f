/*
 * Maps an NSX-T compute manager record into stored objects and links it to a known vCenter. When
 * the NSX Cloud flag is on and the entity data is empty, the associated key/values describe a
 * cloud manager, and only AWS ones become linked account-manager, AWS-manager and NSX-T manager
 * objects. Otherwise the JSON data is read as a ComputeManager, and only vCenter types continue.
 * Status and a resolved IP come from the associated entities, and the server is matched against
 * stored vCenters. Unless the vCenter dependency is broken, a not-added event is opened when no
 * vCenter matches and closed when one does.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.vmware.nsx.model.ComputeManager;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.ComputeManagerStatus;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTComputeManager;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.EntityManagerAssociation;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NSXTComputeManagerStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Used only to build bookmark keys for the events made in getEventSDM.
     */
    private final NSXTHelper nsxtHelper = new NSXTHelper();

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Both flags are read further down in this call, so they are loaded first on every call.
        loadNsxCloudFeatureFlag();
        loadBreakVcDependencyFlag(customerId);
        final List<IEntity> ret = new ArrayList<>();
        final NSXTEntity nsxtEntity = newObj.getVendorObject();
        final NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();

        try {
            final String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            // Handling Only NSXCloud Type Compute Manager
            if(enableNsxCloud && NullOrEmpty.isTrue(nsxtEntity.getEntityData())) {
                // A cloud record has no JSON body; everything it carries is in its associated
                // entities.
                NSXCloudCMStoreHandling(nsxtEntity, ret, customerId, managerId);
               return  ret;
            }
            // The shared NSX-T mapper parses the JSON body into the NSX SDK's ComputeManager
            // model.
            final ComputeManager cm = mapper.readValue(nsxtEntity.getEntityData(), ComputeManager.class);
            //Ignoring the compute manager if it is not of type "vCenter"
            if(!cm.getOriginType().equals("vCenter")) {
                logger.info("Compute Manager type {} not supported", cm.getOriginType());
                return ret;
            }

            // vendorHostname keeps the configured server for event payloads. computeManagerServer
            // may be replaced by a resolved IP below, and it is the value used to look up the
            // vCenter.
            final String vendorHostname = CommonUtils.extractHostname(cm.getServer());
            String computeManagerServer = vendorHostname;
            // The GUID pairs the vendor id with the manager hostname, so the same vendor id under
            // two managers gives two objects.
            String cmGuid = new GenericGuid(cm.getId(), managerId).getGuid();
            // Unlike the status program, this creates the canonical compute manager when none is
            // stored yet.
            NSXTComputeManager computeManager = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, cmGuid, customerId,
                                                                    "com.pelvanix.model.core.NSXTComputeManager.config", NSXTComputeManager.class, currentTime);
            // The model key reuses the object id registered for the GUID, creating one if needed.
            // The left side of the returned pair supplies the id.
            ModelKey cmMk = ModelKey.create(customerId, ObjectType.NSXT_COMPUTE_MANAGER_VALUE, configStore.getOrCreateObjectIdWithStatus(customerId, cmGuid).get().getLeft());
            NSXTManager nsxtManager = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, managerId, customerId,
                                                                                  NSXTManager.ENTITY_TYPE, NSXTManager.class, currentTime);

            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
            // Empty values are skipped before the key is checked. If several resolved_ip_address
            // entries arrive, the last one decides the lookup server.
            for(KeyValue kv : kvs) {
                String value = kv.getValue();
                if (NullOrEmpty.isTrue(value)) {
                    continue;
                }
                String key = kv.getKey();
                switch(key) {
                    case "resolved_ip_address": {
                        logger.info("Received NSXT compute manager info, init server [{}] curr server [{}]]",
                                    computeManagerServer, value);
                        computeManagerServer = value;
                        break;
                    }
                    case "nsxt_compute_manager_status": {
                        logger.info("Received Compute Manager Status {}", kv.getValue());
                        // The status value is a Base64-encoded protobuf, the same form the status
                        // program decodes from entity data.
                        ComputeManagerStatus computeManagerStatus = ComputeManagerStatus
                            .parseFrom(Base64.getDecoder().decode(kv.getValue()));
                        computeManager.setConnectionStatus(computeManagerStatus.getConnectionStatus().trim());
                        computeManager.setRegistrationStatus(computeManagerStatus.getRegistrationStatus().trim());
                        // The version is written only when non-empty, so a version stored earlier
                        // is kept when a status lacks one.
                        if(NullOrEmpty.isFalse(computeManagerStatus.getVersion())) {
                            computeManager.setVersion(computeManagerStatus.getVersion().trim());
                        } else {
                            logger.info("version not set under computeManagerStatus for {}", computeManagerServer);
                        }
                        NSXTStatusStoreUtil util = new NSXTStatusStoreUtil();
                        break;
                    }
                    default: {
                        logger.error("Unhandled key encountered of type {} of compute manager {} in associated entities",
                                     key, cm.getId());
                        break;
                    }
                }
            }

            // These fields are set on every record, which overwrites any values already stored on
            // the object.
            Reference nsxtManagerRef = getManagerRef(newObj, customerId);
            computeManager.setType(cm.getOriginType());
            computeManager.setName(cm.getDisplayName());
            computeManager.setManager(nsxtManagerRef);
            computeManager.setModelKey(cmMk);
            // The vCenter is matched by IP or FQDN. After a resolved_ip_address entry, the match
            // uses that IP instead of the configured server name.
            VCManager vc = new VmwareUtils(session).getVCByIPorFQDN(customerId, computeManagerServer).orNull();
            // With no matching vCenter, the compute manager is still returned with its vCenter
            // reference cleared. The NSX-T manager is left out of the result in this case.
            if(vc == null) {
                logger.warn("No VC found for compute manager with id {} and mgr id {}", cm.getId(), managerId);
                computeManager.setVcRef(null);
                ret.add(computeManager);

                if (!breakVcDependency) {
                    sdms.add(getEventSDM(ObjectType.NSXTVcNotAddedEvent, nsxtManagerRef.getModelKey(), nsxtManagerRef.getModelKey(),
                                         CustomEventInfo.OperationType.OPEN, vendorHostname, cmMk.getKey()));
                }
                return ret;
            }

            String vcGuid = vc.getObjectGuid();
            // The CLOSE event uses the same anchor, type and enrichment as the OPEN raised when no
            // vCenter matched. getEventSDM leaves the operation type out of the bookmark key, so
            // both get the same key for a given compute manager.
            if (! breakVcDependency) {
                sdms.add(getEventSDM(ObjectType.NSXTVcNotAddedEvent, nsxtManagerRef.getModelKey(), nsxtManagerRef.getModelKey(),
                                     CustomEventInfo.OperationType.CLOSE, vendorHostname, cmMk.getKey()));
            }

            // The vCenter is recorded on the NSX-T manager, and an ADD association SDM links the
            // vCenter's key to the NSX-T manager's key.
            Reference vcRef = sessionUtils.createRef(customerId, vcGuid, ObjectType.VC_MANAGER);
            nsxtManager.addComputeManager(vcRef);

            SelfDescribingMessageDO associateSDM = NSXTSdmUtils.generateVCAssociationSDM(customerId, vcRef.getModelKey(),
                                                                                         nsxtManagerRef.getModelKey(), currentTime,
                                                                                         EntityManagerAssociation.EntityManagerAssociationOperation.ADD);
            sdms.add(associateSDM);
            computeManager.setVcRef(vcRef);

            // Both changed objects are returned so the new compute manager link on the NSX-T
            // manager is stored as well.
            ret.add(computeManager);
            ret.add(nsxtManager);
            return ret;
        } catch(Exception e) {
            logger.error("Error in mapping NSXT Compute Manager", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Builds AWS account-manager and AWS-manager objects for a cloud compute manager and links
     * them with the NSX-T manager. Any other manager type adds nothing to ret.
     */
    private void NSXCloudCMStoreHandling (NSXTEntity nsxtEntity, List<IEntity> ret, int customerId, String nsxtManagerId) throws Exception {

        HashMap<String, String> extractedAssociations = extractAssociatedEntitiesForNSXCloud(nsxtEntity);
        // Either value is null when its key was missing or empty. A null manager_type fails the
        // aws check below.
        String managerId = extractedAssociations.get("managed_by_server");
        String managerType = extractedAssociations.get("manager_type");
        // Only AWS managers are stored
        if(ModelConstants.NSXTConstants.NSXTSupportedManagerTypes.aws.name().equals(managerType)) {
            // The account GUID is built from the server name with an empty entity id, so every
            // record for that server maps to one account manager.
            String awsAccountGuid = AWSUtils.getAWSEntityGuid(managerId, ObjectType.AWS_ACCOUNT_MANAGER, "");
            AWSAccountManager accountManager = (AWSAccountManager)sessionUtils.get(customerId, awsAccountGuid,ObjectType.AWS_ACCOUNT_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(accountManager == null ) {
                // A new account manager gets the GUID, the server name as its name, and a model
                // key from the registered object id.
                accountManager = new AWSAccountManager();
                accountManager.setObjectGuid(awsAccountGuid);
                accountManager.setName(managerId);
                ModelKey accountManagerMK = ModelKey.create(customerId, ObjectType.AWS_ACCOUNT_MANAGER_VALUE, configStore.getOrCreateObjectIdWithStatus(customerId, accountManager.getObjectGuid()).get().getLeft());
                accountManager.setModelKey(accountManagerMK);
            }
            AWSManager awsManager = new AWSManager();
            // The AWS manager's entity id combines the server name with the raw NSX-T manager id,
            // not the hostname form passed in as nsxtManagerId.
            String entityId = NSXTGuidCreator.getNSXCloudAwsManager(managerId, nsxtEntity.getManagerId());
            awsManager.setObjectGuid(AWSUtils.getAWSEntityGuid(managerId, ObjectType.AWS_MANAGER, entityId));
            awsManager.setName(entityId);
            ModelKey awsManagerMK = ModelKey.create(customerId, ObjectType.AWS_MANAGER_VALUE, configStore.getOrCreateObjectIdWithStatus(customerId, awsManager.getObjectGuid()).get().getLeft());
            awsManager.setModelKey(awsManagerMK);

            Reference refAccountManager = Reference.createRef(accountManager.getModelKey(), accountManager.getObjectGuid(), BaseCoreEntity.PropertyName._canonical.name());
            Reference refAwsManager = Reference.createRef(awsManager.getModelKey(), awsManager.getObjectGuid(), BaseCoreEntity.PropertyName._canonical.name());

            // The account manager and the AWS manager reference each other.
            accountManager.addAwsManager(refAwsManager);
            awsManager.setAccountManager(refAccountManager);


            // The NSX-T manager is looked up or created by hostname. The account manager is
            // recorded as its compute manager and the AWS manager as an associated manager.
            NSXTManager nsxtManager = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, nsxtManagerId, customerId, NSXTManager.ENTITY_TYPE, NSXTManager.class, currentTime);
            nsxtManager.addComputeManager(refAccountManager);
            nsxtManager.addAssociatedManager(refAwsManager);
            // Back references to the NSX-T manager are added only when it already has a model key,
            // so a newly created manager without one gets no back link.
            if(nsxtManager.getModelKey() != null) {
                Reference nsxtManagerRef = Reference.createRef(nsxtManager.getModelKey(), nsxtManager.getObjectGuid(), BaseCoreEntity.PropertyName._canonical.name());
                accountManager.addAssociatedManager(nsxtManagerRef);
                awsManager.addAssociatedManager(nsxtManagerRef);
            }
             // All three objects are returned so that the links on each side are stored together.
             ret.add(nsxtManager);
             ret.add(awsManager);
             ret.add(accountManager);
        }

    }

    /**
     * Collects managed_by_server and manager_type from the associated entities. putIfAbsent keeps
     * the first non-empty value of each key, and any other key is logged and ignored.
     */
    public HashMap<String,String> extractAssociatedEntitiesForNSXCloud(NSXTEntity nsxtEntity) {
        HashMap<String,String> extractedEntities = new HashMap<String,String>();

        List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();

        for(KeyValue kv : kvs) {
            String value = kv.getValue();
            if (NullOrEmpty.isTrue(value)) {
                continue;
            }

            String key = kv.getKey();
            switch(key) {
                case "managed_by_server": {
                    extractedEntities.putIfAbsent("managed_by_server", value);
                    break;
                }
                case "manager_type": {
                    extractedEntities.putIfAbsent("manager_type",value);
                    break;
                }
                default: {
                    logger.error("Unhandled key encountered of type {} of NSXT {} in associated entities while Extracting",
                                 key, nsxtEntity.getEntityId());
                    break;
                }
            }
        }

        return extractedEntities;
    }

    /**
     * Builds a custom event SDM whose bookmark key is made from the anchor key, the event type
     * number and the ip enrichment. Callers pass the compute manager's model key as ip, so the key
     * is distinct for each compute manager.
     */
    private SelfDescribingMessageDO getEventSDM(ObjectType eventOT, ModelKey anchorMK, ModelKey nsxtManagerMK,
                                                CustomEventInfo.OperationType operationType, String cmHost, String ip) {
        String [] enrichment = {ip};
        String bookmarkKey = nsxtHelper.createBookmarkKeyForStreamEvents(anchorMK.getKey(), eventOT.getNumber(), enrichment);
        return NSXTSdmUtils.createCustomEventSDMWithPayload(eventOT, anchorMK, Collections.emptyList(), nsxtManagerMK,
                                        operationType, currentTime, cmHost, bookmarkKey);
    }
}
