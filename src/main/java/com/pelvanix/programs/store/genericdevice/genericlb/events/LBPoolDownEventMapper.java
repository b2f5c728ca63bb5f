/*
 * Fills an LB pool-down event from its raw payload: the payload bytes are parsed as a JSON
 * Reference, which becomes the event's virtual server.
 */
package com.pelvanix.programs.store.genericdevice.genericlb.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.LBPoolDownEvent;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

public class LBPoolDownEventMapper extends BaseEventMapper<LBPoolDownEvent> {

    @Override
    public void map(final LBPoolDownEvent baseProblem, ByteString payload) {
        // The bytes are turned into a String with the platform default charset before parsing.
        Reference vsRef = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<Reference>() {
        });
        baseProblem.setVirtualServer(vsRef);
    }
}
