package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.storage.session.ISession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a Catalyst switch's "show interfaces" output of one interface to its switch port or router
 * interface. The output has the same form as the one the EOS mapper reads (status line, hardware
 * address, duplex, addresses, VRF, port channel members), and ports are named by the same
 * Catalyst port-id rules, so the parsing is that mapper's; only the MTU and bandwidth line differs
 * ("MTU 1500 bytes, BW 1000000 Kbit/sec, ..." where EOS writes "Ethernet MTU 9214 bytes , BW ...").
 */
public class EthernetInterfaceMapper extends com.pelvanix.programs.store.arista.eosswitch.mapper.EthernetInterfaceMapper {

    private static final Pattern MTU_LINE = Pattern.compile("^\\s*MTU (\\d+) bytes, BW (\\d+) Kbit.*$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    /**
     * Reads the MTU and the bandwidth (Kbit/s, kept in bit/s) from the IOS line, and the rest as
     * the EOS mapper does.
     */
    @Override
    protected EthernetInterfaceInfoHolder processContent(String content) {
        Matcher line = MTU_LINE.matcher(content);
        EthernetInterfaceInfoHolder holder = super.processContent(line.replaceAll(""));
        if (line.reset().find()) {
            holder.mtu = Integer.parseInt(line.group(1));
            holder.ifSpeed = 1000 * Long.parseLong(line.group(2));
            holder.ifSpeedStatus = IfSpeedStatus.SET;
        }
        return holder;
    }
}
