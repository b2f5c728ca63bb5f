/*
 * Store program for ACL security zone records: transform yields no entities and getManagerRef
 * yields a null manager reference.
 */
package com.pelvanix.programs.store.veriflow;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class AclsSecurityZoneStoreConfigProgram extends
		GenericVeriflowStoreConfigProgram {

	@Override
	protected List<IEntity> transform(GenericVeriflowCoreEntity newObj,
			int customerId, List<SelfDescribingMessageDO> sdms) {
		// Returns a new empty list on every call, so nothing is produced for this record type.
		return new ArrayList<>();
	}

	@Override
	protected Reference getManagerRef(GenericVeriflowCoreEntity newObj,
			int customerId) {
		return null;
	}

}
