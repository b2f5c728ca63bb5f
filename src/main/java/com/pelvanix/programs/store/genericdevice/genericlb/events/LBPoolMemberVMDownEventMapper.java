/*
 * Fills an LB pool-member-VM-down event from its raw payload: the payload bytes are parsed as a
 * JSON Reference, which is stored as the event's VM reference.
 */
package com.pelvanix.programs.store.genericdevice.genericlb.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.LBPoolMemberVMDownEvent;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

public class LBPoolMemberVMDownEventMapper extends BaseEventMapper<LBPoolMemberVMDownEvent> {

    @Override
    public void map(final LBPoolMemberVMDownEvent baseProblem, ByteString payload) {
        // Unlike the pool mappers, the parsed Reference goes to setVmRef, not to a virtual-server
        // field.
        Reference vmRef = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<Reference>() {
        });
        baseProblem.setVmRef(vmRef);
    }

}
