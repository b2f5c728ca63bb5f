/*
 * Stores AWS manager records and keeps each account's account-manager record pointing at its
 * managers. doMap names the manager after the vendor entity id and sets its guid from the account
 * id and that id. It then loads or creates the account's account manager and adds a reference to
 * this manager to it. Managers carry no manager reference of their own, so getManagerRef returns
 * null and storeManagerRef does nothing.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSManager;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSManagerEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;

import java.util.List;
import java.util.Set;

public class AWSManagerStoreConfigProgram extends BaseAWSStoreConfigProgram<AWSManagerEntity, AWSManager> {


    @Override
    protected AWSManagerEntity createCoreEntityInstance() {
        return new AWSManagerEntity();
    }

    @Override
    protected Reference getManagerRef(AWSManagerEntity newObj, int customerId) {
        return null;
    }

    @Override
    protected AWSManager getOrCreateDataEntityInstance(AWSManagerEntity coreObj, int customerId) {
        // A previously stored manager is reused when found; otherwise a new one is created.
        AWSManager manager = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        return (manager != null) ? manager : new AWSManager();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    protected void storeManagerRef(AWSManagerEntity obj, int customerId) {
    }

    @Override
    protected void doMap(AWSManagerEntity entity, int customerId, List<SelfDescribingMessageDO> sdms) {
        AWSManager manager = (AWSManager) entity.getDataObject();
        AWSEntity vendorObj = (AWSEntity) entity.getVendorObject();
        String awsManagerId = vendorObj.getEntityId();
        String accountId = vendorObj.getAccountId();
        String accountGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null);

        // The guid combines the account id and the manager id. The same vendor entity id serves as
        // both the name and the managerId.
        manager.setObjectGuid(AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_MANAGER, awsManagerId));
        manager.setName(awsManagerId);
        manager.setManagerId(awsManagerId);

        Reference managerRef = sessionUtils.createRef(customerId, manager.getObjectGuid(), ObjectType.AWS_MANAGER);
        Reference accountRef = sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);

        try {
            AWSAccountManager account = (AWSAccountManager) session.get(accountRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (account == null) {
                account = new AWSAccountManager();
                account.setObjectGuid(accountGuid);
                account.setManagerId(accountId);
                // A newly created account starts with an empty set, so the contains check below
                // has a set to test.
                account.setAwsManagers(Sets.newHashSet());
            }

            // The name is reset on every call (for example, account 123 becomes "AWS_123"). It is
            // persisted only when the store below runs, which happens only if the manager
            // reference is new.
            account.setName("AWS_" + accountId);

            // Membership relies on Reference equality. The set is copied before adding, and the
            // account is stored only when the set actually changes.
            if (!account.getAwsManagers().contains(managerRef)) {
                Set<Reference> awsManagers = Sets.newHashSet(account.getAwsManagers());
                awsManagers.add(managerRef);
                account.setAwsManagers(awsManagers);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), account, debugContext);
            }
        } catch (Exception e) {
            logger.error("Error in getting account info for aws manager: " + awsManagerId, e);
            // Any failure while loading or storing the account is rethrown unchecked, which aborts
            // the mapping of this manager.
            throw Throwables.propagate(e);
        }

        // The account reference is set on the manager even when the account itself did not need to
        // be stored.
        manager.setAccountManager(accountRef);

        VendorInfo vendorInfo = new VendorInfo();
        vendorInfo.setVendor(VendorType.aws.getVendorName());
        manager.setManagerInfo(vendorInfo);

        logger.info("Creating a firewall for AWS if it does not exist.");
    }
}
