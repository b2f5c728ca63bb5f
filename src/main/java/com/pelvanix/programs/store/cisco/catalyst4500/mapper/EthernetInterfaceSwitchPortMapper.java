package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.storage.session.ISession;

/**
 * Sets a Catalyst switch port's mode from its "show interfaces switchport" output ("Operational
 * Mode: trunk"), the same output form the EOS switch port mapper reads.
 */
public class EthernetInterfaceSwitchPortMapper
        extends com.pelvanix.programs.store.arista.eosswitch.mapper.EthernetInterfaceSwitchPortMapper {

    public EthernetInterfaceSwitchPortMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }
}
