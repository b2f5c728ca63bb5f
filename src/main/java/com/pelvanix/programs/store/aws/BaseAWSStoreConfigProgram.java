/*
 * Base for AWS store-config programs: it logs and skips storage of the raw AWS vendor entity, and
 * adds an account-id check in front of the parent's own processing check.
 */
package com.pelvanix.programs.store.aws;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.programs.store.BaseStoreConfigProgram;
import com.pelvanix.storage.common.ConfigKey;

public abstract class BaseAWSStoreConfigProgram<E extends BaseCoreEntity<AWSEntity, T>, T extends BaseDataEntity>
        extends BaseStoreConfigProgram<E, T> {

    @Override
    protected void storeVendorEntity(E entity, String propertyName, long timestamp, ConfigKey key) {
        // AWS vendor entities are not stored.
        logger.info("Skipping storage of AWS vendor entity {}", entity.getObjectGuid());

    }

    @Override
    protected boolean shouldProcess(E newObj, int customerId) {

        // The parent's shouldProcess runs only when the account id is present, because &&
        // short-circuits; entities without an account id are dropped before any parent logic.
        String accountId = newObj.getVendorObject().getAccountId();
        // Only entities that carry an account id are processed.
        return NullOrEmpty.isFalse(accountId) && super.shouldProcess(newObj, customerId);
    }

}
