/*
 * Runs the generic field update on a host entity, then adds host connection-state event SDMs to
 * the output. When the host has no management devices, ProgramUtils is called with the CONNECTED
 * state; otherwise its one-argument variant is used. The source entity must be HostData, since
 * postProcess casts it.
 */
package com.pelvanix.programs.store.vmware;

import com.pelvanix.model.core.HostConnectionState;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class ManagementHostReferenceStoreProgram extends GenericReferenceMapperStoreProgram {

	@Override
	protected void postProcess(IEntity entity, List<SelfDescribingMessageDO> sdms, ISession session) {
		super.postProcess(entity, sdms, session);
		HostData host = (HostData)entity;
		if (host.getManagementDevices().isEmpty()) {
			closeEvents(host, sdms);
		} else {
			openEvents(host, sdms);
		}
	}

	private void openEvents(HostData host, List<SelfDescribingMessageDO> sdms) {
		sdms.addAll(ProgramUtils.getHostConnectionStateOpenCloseEventSdms(host));
	}

	private void closeEvents(HostData host, List<SelfDescribingMessageDO> sdms) {
		sdms.addAll(ProgramUtils.getHostConnectionStateOpenCloseEventSdms(host, HostConnectionState.CONNECTED));
	}
}
