package com.pelvanix.programs.store.vmware.nsx;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.SecurityTag;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.SecurityTagEntity;
import com.pelvanix.programs.store.vmware.nsx.mapper.SecurityTagMapper;

import java.util.List;

/**
 * This program is triggered for vendor specific SecurityTag Object.
 * This creates canonical SecurityTag.
 */

public class SecurityTagStoreConfigProgram extends BaseNsxStoreConfigProgram<SecurityTagEntity, SecurityTag> {

    @Override
    protected SecurityTagEntity createCoreEntityInstance() {
        return new SecurityTagEntity();
    }

    @Override
    protected SecurityTag getOrCreateDataEntityInstance(SecurityTagEntity coreObj, int customerId) {
        // A non-null result from getOldDataObject is reused so this run updates that tag; a new
        // SecurityTag is created only when none is returned.
        SecurityTag obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new SecurityTag();
    }

    @Override
    protected void doMap(SecurityTagEntity coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        SecurityTagMapper mapper = new SecurityTagMapper(coreObj, session, customerId, executor);
        mapper.map();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    @Override
    /**
     * Attaches the audit logs of the vendor specific entity to the input entities.
     * @param  input list of all vendor specific entity set for which we are processing .
     * @param newObj   newly created or updated canonical object
     */
    protected void attachAuditLogs(List<IEntity> input, SecurityTagEntity newObj) {

        // Requires a non-empty input list, since input.get(0) throws on an empty one; only the
        // first entity's name is logged.
        logger.info("Attaching audit logs to Security tag: {}", input.get(0).getName());
        // The vendor object must be a v4_0 SecurityTagEntity, otherwise this cast throws
        // ClassCastException.
        AuditLogUtils.attachAudits(input, ((com.pelvanix.model.vmware.nsx.v4_0.SecurityTagEntity) newObj.getVendorObject()).getAuditLogs(), logger, false);
    }

}
