/*
 * Stores AWS EC2 instances as instance data objects, mapped by AWSVMMapper, each with an
 * account-manager reference and a companion runtime record. shouldProcess admits an instance only
 * when the base check passes and its VPC is already stored for the customer, so instances are
 * skipped until their VPC exists. A previously stored data object is reused when there is one.
 * doStoreDataObject then makes sure a runtime object exists for the same model key.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.Instance;
import com.google.common.base.Optional;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AWSInstanceRuntime;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVMEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSVMMapper;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;

public class AWSVMStoreConfigProgram extends BaseAWSStoreConfigProgram<AWSVMEntity, AWSInstanceData> {
    @Override
    protected AWSInstanceData getOrCreateDataEntityInstance(AWSVMEntity coreObj, int customerId) {
        // Reuses the previously stored data object for this entity if there is one, so mapping
        // updates it instead of starting from an empty AWSInstanceData.
        AWSInstanceData obj = this.getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new AWSInstanceData();
    }

    @Override
    protected Reference getManagerRef(AWSVMEntity newObj, int customerId) {
        String accountGuid = AWSUtils.getAWSEntityGuid(((AWSEntity) newObj.getVendorObject()).getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return this.sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected boolean shouldProcess(AWSVMEntity newObj, int customerId) {
        // The base check runs first; if it rejects the instance, the VPC lookup is never made.
        boolean shouldProcess = super.shouldProcess(newObj, customerId);
        if (!shouldProcess) {
            return false;
        }
        AWSEntity vendorObj = (AWSEntity) newObj.getVendorObject();
        Instance awsInstance = AWSUtils.getAWSInstance(vendorObj.getEntityData());
        String vpc = awsInstance.getVpcId();
        try {
            // The VPC GUID is built from the instance's own account id, so the VPC is found only
            // if it was stored under that account.
            String awsvpcGuid = AWSUtils.getAWSEntityGuid(vendorObj.getAccountId(), ObjectType.AWS_VPC, vpc);
            AWSVPC awsvpc = (AWSVPC)this.sessionUtils.get(customerId,
                    awsvpcGuid, ObjectType.AWS_VPC,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (awsvpc != null) {
                return true;
            }
            this.logger.info("Skip storing VM as vpc {} not yet stored for cid {}", awsvpcGuid, customerId);
            return false;
        } catch (Exception e) {
            this.logger.info("Could not fetch AWS Vpc for AWS vm {}, customerId {}, Skipping vm Processing",
                    newObj.getObjectGuid(), customerId, e);
            return false;
        }
    }

    @Override
    protected AWSVMEntity createCoreEntityInstance() {
        return new AWSVMEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    protected boolean doStoreDataObject(AWSVMEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The base store runs first and its result is returned unchanged; the runtime step below
        // only adds a record.
        boolean add = super.doStoreDataObject(obj, customerId, sdms);
        try {
            AWSInstanceData virtualMachineData = obj.getDataObject();
            Optional<AWSInstanceRuntime> rt = ConfigStoreUtils.retrieveRuntimeObject(
                    this.configStore, obj.getDataObject().getModelKey(),
                    AWSInstanceRuntime.class, this.currentTime);
            // A runtime object is created only when none is found at the current time, so existing
            // runtime state is not replaced here. The new one copies the data object's GUID and
            // model key and is stored under the _runtime property, with change events queued.
            if (!rt.isPresent()) {
                AWSInstanceRuntime rt1 = new AWSInstanceRuntime();
                rt1.setObjectGuid(virtualMachineData.getObjectGuid());
                rt1.setModelKey(virtualMachineData.getModelKey());
                ConfigStoreUtils.store(customerId, this.configStore, rt1, BaseCoreEntity.PropertyName._runtime.name(), this.currentTime, true, this.changeEventQueue);
            }
            return add;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void storeManagerRef(AWSVMEntity obj, int customerId) {
        // The manager reference is set on the data object, not on the vendor entity.
        Reference reference = getManagerRef(obj, customerId);
        this.logger.info("Storing AWS VPC manager ref {} for {}", reference.getObjectGuid(), obj.getDataObject().getObjectGuid());
        obj.getDataObject().setManager(reference);
    }

    @Override
    protected void doMap(AWSVMEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Mapping is handed entirely to AWSVMMapper, which receives the session, the executor and
        // the outgoing messages.
        AWSVMMapper mapper = new AWSVMMapper(obj, this.session, customerId, this.executor, sdms);
        mapper.map();
    }
}
