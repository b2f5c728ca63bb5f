/*
 * Decodes the payload bytes as a key-value message. The key goes into the event's health status
 * and the value into its message.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.KeyValue;
import com.pelvanix.model.core.events.nsx.HostNotHealthyStatusEvent;
import com.pelvanix.programs.store.vmware.nsxt.events.BaseEventMapper;

public class HostHealthStatusEventMapper extends BaseEventMapper<HostNotHealthyStatusEvent> {

	@Override
	public void map(HostNotHealthyStatusEvent baseProblem, ByteString payload) {
		KeyValue message = CommonUtils.parseObject(payload.toByteArray(), KeyValue.class);
		baseProblem.setMessage(message.getValue());
		baseProblem.setHealthStatus(message.getKey());
	}
}
