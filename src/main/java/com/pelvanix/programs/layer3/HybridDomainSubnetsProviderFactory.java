/*
 * Maps a hybrid attachment's object type to the subnets provider that handles it, giving each new
 * provider the factory's session.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class HybridDomainSubnetsProviderFactory {

    private final ISession session;

    public HybridDomainSubnetsProviderFactory(final ISession session) {
        this.session = session;
    }

    public IHybridDomainSubnetsProvider getDomainSubnetsProvider(final ObjectType objectType) {
        switch (objectType) {
            case VMC_TGW_SDDC_ATTACHMENT:
                return new TGWSDDCAttachDomainSubnetsProvider(session);
            case AWS_TGW_ATTACHMENT:
                return new TGWAttachDomainSubnetsProvider(session);
            // Only the two attachment types above are supported. Any other type, such as a domain
            // object type, throws a RuntimeException instead of returning null.
            default:
                throw new RuntimeException(String.format("Domain Subnets Provider not implemented for ot=%s", objectType));
        }
    }

}
