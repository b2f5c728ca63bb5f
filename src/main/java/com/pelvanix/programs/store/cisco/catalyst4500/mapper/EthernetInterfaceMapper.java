package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.storage.session.ISession;

/**
 * Maps a Catalyst switch's "show interfaces" output of one interface to its switch port or router
 * interface. The output has the same form as the one the EOS mapper reads (status line, hardware
 * address, MTU and speed, duplex, addresses, VRF, port channel members), and ports are named by
 * the same Catalyst port-id rules, so the parsing is that mapper's.
 */
public class EthernetInterfaceMapper extends com.pelvanix.programs.store.arista.eosswitch.mapper.EthernetInterfaceMapper {

    public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }
}
