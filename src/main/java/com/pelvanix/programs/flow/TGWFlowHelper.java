/*
 * Classifies transit-gateway flows by their source and destination attachments. One check tests
 * that a builder has both attachments, and the other three test both attachment model keys with
 * ModelUtils.
 */
package com.pelvanix.programs.flow;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.ReferenceDO;

public class TGWFlowHelper {
    /**
     * Requires both attachments on the builder; a flow with only one counts as false.
     */
    public boolean isTgwFlow(FlowInfoDO.Builder builder) {
        return builder.hasSrcTgwAttachment() && builder.hasDstTgwAttachment();
    }

    // Flows, between 2 VMC TGW SDDC attachments (VMC to VMC, VMC to VPC, VPC to VMC traffic)
    public boolean isVMCtoVMCViaTGWFlow(ReferenceDO srcTgwAttachment, ReferenceDO dstTgwAttachment) {
        return ModelUtils.isVMCTGWSDDCAttachment(new ModelKey(srcTgwAttachment.getModelKey())) &&
                ModelUtils.isVMCTGWSDDCAttachment(new ModelKey(dstTgwAttachment.getModelKey()));
    }

    public boolean isVMCtoVPCviaTGWFlow(ReferenceDO srcTgwAttachment, ReferenceDO dstTgwAttachment) {
        // Order matters: the source must be the SDDC attachment and the destination the AWS one;
        // the method below tests the reverse direction.
        return ModelUtils.isVMCTGWSDDCAttachment(new ModelKey(srcTgwAttachment.getModelKey())) &&
                ModelUtils.isAWSTGWAttachment(new ModelKey(dstTgwAttachment.getModelKey()));
    }

    public boolean isVPCtoVMCviaTGWFlow(ReferenceDO srcTgwAttachment, ReferenceDO dstTgwAttachment) {
        return ModelUtils.isAWSTGWAttachment(new ModelKey(srcTgwAttachment.getModelKey())) &&
                ModelUtils.isVMCTGWSDDCAttachment(new ModelKey(dstTgwAttachment.getModelKey()));
    }
}
