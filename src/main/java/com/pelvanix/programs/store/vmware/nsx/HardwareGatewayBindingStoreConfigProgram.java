/*
 * Stores NSX hardware gateway bindings as HardwareVTEPL2Bridge objects. It reuses a stored bridge
 * when one exists, hands mapping to HardwareGatewayBindingMapper and attaches audit logs from the
 * vendor object.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.HardwareGatewayBindingEntity;
import com.pelvanix.programs.layer2.hwvtep.HardwareVTEPUtilsFactory;
import com.pelvanix.programs.layer2.hwvtep.IHardwareVTEPUtils;
import com.pelvanix.programs.store.vmware.nsx.mapper.HardwareGatewayBindingMapper;

import java.util.List;

public class HardwareGatewayBindingStoreConfigProgram extends BaseNsxStoreConfigProgram<HardwareGatewayBindingEntity,  HardwareVTEPL2Bridge> {
	
	@Override
	protected HardwareGatewayBindingEntity createCoreEntityInstance() {
		return new HardwareGatewayBindingEntity();
	}

	@Override
	protected HardwareVTEPL2Bridge getOrCreateDataEntityInstance(HardwareGatewayBindingEntity coreObj, int customerId) {
		HardwareVTEPL2Bridge obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
		if( obj != null ) {
			return obj;
		}
		// When no bridge is stored, a new one comes from the VTEP utility that the factory returns
		// for this fixed key.
		IHardwareVTEPUtils hardwareVTEPUtils = HardwareVTEPUtilsFactory.getHardwareVTEPUtils(1151);
		return hardwareVTEPUtils.getNewBridgeObject();
	}

	@Override
	protected boolean doStoreDataObjects(List<IEntity> entities, int customerId, List<SelfDescribingMessageDO> sdms, HardwareGatewayBindingEntity newObj) {
		return true;
	}

	@Override
	protected void doMap(HardwareGatewayBindingEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
		HardwareGatewayBindingMapper mapper = new HardwareGatewayBindingMapper(coreObj, session, customerId, 
				executor, sdms);
		mapper.map();
	}
	
	@Override
	protected String getVendorType() {
		return VendorType.vmware.name();
	}
	
    @Override
    protected void attachAuditLogs(List<IEntity> input, HardwareGatewayBindingEntity newObj) {
        // Only the first entity's name is logged, so input must be non-empty or get(0) throws. The
        // vendor object's audit logs are then attached to the entities in input, with false as the
        // final flag.
        logger.info("Attaching audit logs to Security tag: {}", input.get(0).getName());
        AuditLogUtils.attachAudits(input, newObj.getVendorObject().getAuditLogs(),
                logger, false);
    }
	
}
