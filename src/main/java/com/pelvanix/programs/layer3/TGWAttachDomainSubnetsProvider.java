/*
 * Resolves the domain and subnets for an AWS transit gateway attachment whose resource is a VPC.
 * It reads the attachment and then the VPC it points to. It returns the VPC's flow context as the
 * domain, together with the attachment key and the attachment's advertised and learnt subnets.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.storage.session.ISession;

public class TGWAttachDomainSubnetsProvider extends
        BaseTGWAttachDomainSubnetsProvider {

    public TGWAttachDomainSubnetsProvider(final ISession session) {
        super(session);
    }


    @Override
    public Result getDomainSubnets(final ModelKey current) throws Exception {
        // get the AWS TGW attachment.
        AWSTGWAttachment awsTgwAttachment = (AWSTGWAttachment) session.get(
                current, BaseCoreEntity.PropertyName._canonical.name()).get();
        // A missing attachment, VPC or flow context is logged and gives null, so callers must
        // handle a null Result.
        if (awsTgwAttachment == null) {
            logger.error("AWS TGW Attachment is null for mk={}", current);
            return null;
        }
        // A resource that is not a VPC throws instead, and the exception reaches the caller.
        if (!ModelUtils.isAWSVPC(awsTgwAttachment.getResource().getModelKey())) {
            throw new RuntimeException(String.format("AWS TGW Attachment mk = " +
                    "%s is not a VPC Attachment.", current));
        }
        AWSVPC awsVpc = (AWSVPC) session.get(awsTgwAttachment.getResource()
                .getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
        if (awsVpc == null) {
            logger.error("AWS VPC is null for mk = {}", awsTgwAttachment
                    .getResource().getModelKey());
            return null;
        }
        if (awsVpc.getFlowContext() == null) {
            logger.error("Flow Context is not set in vpc mk = {}",
                    awsTgwAttachment.getResource().getModelKey());
            return null;
        }
        // The domain is the VPC's flow context key, while the identifier and both subnet sets come
        // from the attachment itself.
        return new Result(
                awsVpc.getFlowContext().getModelKey(),
                awsTgwAttachment.getModelKey().getKey(),
                awsTgwAttachment.getSuccessfulAdvertisedSubnets(),
                awsTgwAttachment.getLearntSubnets()
        );
    }
}
