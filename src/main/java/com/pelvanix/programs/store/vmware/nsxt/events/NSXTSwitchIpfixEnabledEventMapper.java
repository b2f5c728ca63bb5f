/*
 * Parses an NSXTIpfixConfig protobuf payload and gathers, across every switch IPFIX profile, the
 * profile names, collector profile names and collector IP addresses. The three de-duplicated sets
 * are then stored on the event as lists.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.dp.nsxt.NSXTIpfixConfig;
import com.pelvanix.model.core.events.nsxt.NSXTSwitchIpfixEnabledEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NSXTSwitchIpfixEnabledEventMapper extends BaseEventMapper<NSXTSwitchIpfixEnabledEvent>{

    @Override
    public void map(NSXTSwitchIpfixEnabledEvent baseProblem, ByteString payload) {
        NSXTIpfixConfig ipfixConfig = null;

        try {
            ipfixConfig = NSXTIpfixConfig.parseFrom(payload);
        } catch (InvalidProtocolBufferException e) {
            // On a parse failure the event is left unchanged and the error is logged at info
            // level.
            logger.info("Failed to parse payload NSXTSwitchIpfixEnabledEventMapper. Error {}",e);
            return;
        }

        // HashSets drop duplicates, so two profiles sharing one collector add its name and IPs
        // once; the resulting list order is unspecified.
        Set<String> switchIpfixProfileNames = new HashSet<>();
        Set<String> switchIpfixCollectorProfileNames = new HashSet<>();
        Set<String> ipAddresses = new HashSet<>();

        ipfixConfig.getSwitchIpfixProfilesList().forEach( switchIpfixProfile -> {
            switchIpfixProfileNames.add(switchIpfixProfile.getDisplayName());
            switchIpfixCollectorProfileNames.add(switchIpfixProfile.getCollectorProfile().getDisplayName());
            ipAddresses.addAll(switchIpfixProfile.getCollectorProfile().getIpAddressList());
        });

        // Each set is copied into a new ArrayList because the event setters take lists.
        baseProblem.setVrniProxyIps(new ArrayList<>(ipAddresses));
        baseProblem.setSwitchIpfixCollectorProfileNames(new ArrayList<>(switchIpfixCollectorProfileNames));
        baseProblem.setSwitchIpfixProfileNames(new ArrayList<>(switchIpfixProfileNames));
    }
}
