/*
 * Decodes the raw payload bytes into a String with CommonUtils.parseObject and stores that value
 * as the event's BGP neighbour IP.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.events.nsxt.NSXTBGPNeighbourStateEvent;

public class NSXTBGPNeighbourStateEventMapper extends BaseEventMapper<NSXTBGPNeighbourStateEvent> {

    @Override
    public void map(NSXTBGPNeighbourStateEvent baseProblem, ByteString payload) {
        String ip = (String) CommonUtils.parseObject(payload.toByteArray(),String.class);
        baseProblem.setNeighbourIP(ip);
    }
}
