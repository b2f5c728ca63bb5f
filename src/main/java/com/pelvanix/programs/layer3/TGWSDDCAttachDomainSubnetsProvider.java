/*
 * Resolves the domain and subnets for a VMC transit gateway SDDC attachment. It follows a chain
 * from the attachment to its SDDC, then to the SDDC's default T0 gateway, then to that gateway's
 * logical router. The router's layer 3 domain becomes the Result domain, alongside the attachment
 * key and the attachment's advertised and learnt subnets. Each missing link in that chain is
 * logged and returns null.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.vmware.vmc.core.Sddc;
import com.pelvanix.model.vmware.vmc.core.VMCTGWSDDCAttachment;
import com.pelvanix.storage.session.ISession;

public class TGWSDDCAttachDomainSubnetsProvider extends
        BaseTGWAttachDomainSubnetsProvider {

    public TGWSDDCAttachDomainSubnetsProvider(final ISession session) {
        super(session);
    }
    @Override
    public Result getDomainSubnets(final ModelKey tgwAttachmentMk)
            throws Exception {
        VMCTGWSDDCAttachment vmcsddctgwAttachment = (VMCTGWSDDCAttachment)session.get(
                tgwAttachmentMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vmcsddctgwAttachment == null){
            logger.error("VMC SDDC TGW attachment is null for mk = {}",
                    tgwAttachmentMk);
            return null;

        }
        // The SDDC reference is checked before its model key is used; the T0 gateway reference and
        // the router's layer 3 domain get the same check below.
        if (vmcsddctgwAttachment.getSddc() == null){
            logger.error("VMC SDDC is not set in tgw attachment mk={}", tgwAttachmentMk);
            return null;
        }
        Sddc sddc =  (Sddc)session.get(vmcsddctgwAttachment.getSddc().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (sddc == null){
            logger.error("VMC SDDC is null for mk = {}",
                    vmcsddctgwAttachment.getSddc().getModelKey());
            return null;
        }
        Reference defaultT0GatewayRef = sddc.getDefaultT0Gateway();
        if (defaultT0GatewayRef == null){
            logger.error("Default T0 Gateway is not set in  sddc mk = {}",
                    vmcsddctgwAttachment.getSddc().getModelKey());
            return null;
        }
        // The default T0 gateway reference is read as a LogicalRouter, and that router's layer 3
        // domain, not the SDDC, defines the domain.
        LogicalRouter defaultT0GatewayVrf = (LogicalRouter)session.get(defaultT0GatewayRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if(defaultT0GatewayVrf == null){
            logger.error("VRF is null for mk = {}", defaultT0GatewayRef.getModelKey());
            return null;
        }
        if (defaultT0GatewayVrf.getLayer3Domain() == null){
            logger.error("L3 Domain is not set in VRF with mk = {}", defaultT0GatewayRef.getModelKey());
            return null;
        }
        // Built in the same argument order as the AWS VPC provider: domain key, attachment key
        // string, advertised subnets, learnt subnets.
        return new Result(
                defaultT0GatewayVrf.getLayer3Domain().getModelKey(),
                vmcsddctgwAttachment.getModelKey().getKey(),
                vmcsddctgwAttachment.getSuccessfulAdvertisedSubnets(),
                vmcsddctgwAttachment.getLearntSubnets()
        );
    }
}
