/*
 * Produces no canonical entities for L3 table records: it gives no manager reference and an empty
 * transform result, and relies on the Veriflow base class to store the vendor entity.
 */
package com.pelvanix.programs.store.veriflow;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.core.serialization.GenericVeriflowCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class L3TableStoreConfigProgram extends GenericVeriflowStoreConfigProgram {

	@Override
	protected Reference getManagerRef(GenericVeriflowCoreEntity newObj, int customerId) {
		return null;
	}

	@Override
	protected List<IEntity> transform(GenericVeriflowCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		return new ArrayList<IEntity>();
	}
}
