/*
 * Resolves the AWS manager that belongs to an AWS account manager by reading both objects through
 * the read session given to the constructor. The key-based overload first loads the account
 * manager's canonical property and then hands it to the entity overload. That overload follows the
 * first reference in the account manager's manager collection and loads the canonical property of
 * the object it points to.
 */
package com.pelvanix.programs.store.aws;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.aws.core.AWSManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.session.IReadSession;

public class AWSProgramUtils {
    
    private final IReadSession session;
    
    public AWSProgramUtils(IReadSession session){
        this.session = session;
    }
    
    public AWSManager getAWSManagerFromAccountManager(ModelKey  awsAccountManagerMk){
        // Futures.getUnchecked blocks until the session read completes and rethrows any read
        // failure as an unchecked exception.
        AWSAccountManager awsAccountManager = Futures.getUnchecked(session.get(awsAccountManagerMk,
                BaseCoreEntity.PropertyName._canonical.name()));
        return getAWSManagerFromAccountManager(awsAccountManager);
        
    }
    
    public AWSManager getAWSManagerFromAccountManager(AWSAccountManager  awsAccountManager){
        // A null account manager, or one whose manager collection NullOrEmpty.isTrue reports,
        // gives null instead of a lookup.
        if(awsAccountManager==null || NullOrEmpty.isTrue(awsAccountManager.getAwsManagers()))
            return null;
        
        // Only the first element in the collection's iteration order is used, and it is cast to
        // Reference.
        ModelKey  awsManagerMk = ((Reference) awsAccountManager.getAwsManagers().iterator().next()).getModelKey();
        return Futures.getUnchecked(session.get(awsManagerMk, BaseCoreEntity.PropertyName._canonical.name()));
        
    }
}
