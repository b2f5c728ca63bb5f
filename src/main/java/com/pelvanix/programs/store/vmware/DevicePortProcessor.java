package com.pelvanix.programs.store.vmware;

import com.pelvanix.common.Clock;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import javax.annotation.Nonnull;

/**
 * Generic reference mapper that works on a version max time session at the current time
 * instead of the SDM's timestamp.
 */
@SuppressWarnings("unused")
public class DevicePortProcessor extends GenericReferenceMapperStoreProgram {

	/**
	 * Reads at the current wall-clock time instead of the SDM timestamp, so a late or delayed SDM
	 * still updates the newest version of the entity.
	 */
	@Override
	public ISession getSession(@Nonnull SelfDescribingMessageDO inputSDM) {
		return SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), 
															changeEventQueue);
	}
}
