/*
 * Fills an LB service-node IP-not-found event by parsing the payload bytes as a String and setting
 * it as the event's IP.
 */
package com.pelvanix.programs.store.genericdevice.genericlb.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.events.LBServiceNodeIpNotFoundEvent;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

public class LBServiceNodeIpNotFoundEventMapper extends BaseEventMapper<LBServiceNodeIpNotFoundEvent> {

    @Override
    public void map(final LBServiceNodeIpNotFoundEvent baseProblem, ByteString payload) {
        // The IP goes through the JSON parser as a String type, so it is not simply the raw
        // payload text.
        String ip = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<String>() {
        });
        baseProblem.setIp(ip);
    }

}
