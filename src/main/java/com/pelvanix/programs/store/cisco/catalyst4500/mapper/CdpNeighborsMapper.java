/*
 * Maps CDP neighbor output for this switch type by supplying only the parsing step. getNeighbors
 * hands the raw content to CiscoUtils.processCdpNeighbors, and all other behaviour is inherited
 * from AbstractCdpLldpNeighborsMapper.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractCdpLldpNeighborsMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class CdpNeighborsMapper extends AbstractCdpLldpNeighborsMapper {

    public CdpNeighborsMapper(CiscoL3SwitchEntity coreObj,
                                    ISession session, int customerId,
                                    ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /**
     * The returned list comes straight from CiscoUtils.processCdpNeighbors.
     */
    @Override
    protected List<DeviceNeighborInfo> getNeighbors(String content) {
        return CiscoUtils.processCdpNeighbors(content);
    }
}
