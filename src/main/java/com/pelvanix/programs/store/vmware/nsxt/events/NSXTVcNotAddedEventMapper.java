/*
 * Fills an NSXTVcNotAddedEvent from its payload: the bytes become a string, that string is parsed
 * as one JSON string value, and the result is stored as the event's cmHost.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.events.NSXTVcNotAddedEvent;

public class NSXTVcNotAddedEventMapper extends BaseEventMapper<NSXTVcNotAddedEvent>{

	@Override
	public void map(NSXTVcNotAddedEvent baseProblem, ByteString payload) {
		final String cmHost = CommonUtils.parseObject(new String(payload.toByteArray()), new TypeReference<String>() {
		});
		baseProblem.setCmHost(cmHost);
	}
	
}
