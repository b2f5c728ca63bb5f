/*
 * Parses a firewall-hosts update from the message's first payload into one firewall key and a set
 * of host keys, opens a session pinned to the message timestamp, and passes both with the message
 * type to HostFirewallRuntimeComputation.processHostRuntimes. The messages that call returns are
 * handed back, with a null result turned into an absent Optional. Any failure is logged and
 * rethrown unchecked, so the caller sees it.
 */
package com.pelvanix.programs.firewall;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.FirewallHostsUpdateProto;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Computes and stores below Firewall runtime properties.
 * Processes specific firewall runtime updates.
 * 1. HostRuntime - FwRuntimeReference
 */
public class HostFirewallRuntimeComputeStreamProcessor extends BaseSDMProcessor {

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("HostFirewallRuntimeComputeStreamProcessor Message Type {}", inputSDM.getType());
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Stays null unless processHostRuntimes returns, and it may itself return null; the return
        // statement maps both cases to absent.
        Optional<ImmutableList<SelfDescribingMessageDO>> optional = null;
        try {
            // Only payload index 0 is read, so the message must carry at least one payload or this
            // throws before any work is done.
            FirewallHostsUpdateProto firewallHostsUpdateProto = FirewallHostsUpdateProto.parseFrom(inputSDM.getPayloads(0));
            ModelKey fwModelKey = ModelKey.create(firewallHostsUpdateProto.getFirewallModelKey());
            ModelKeys modelKeys = firewallHostsUpdateProto.getHostModelKeys();
            // Copying into a HashSet drops any host key listed more than once in the update.
            Set<ModelKey> hostMKs = new HashSet<>(ModelKey.fromMksProto(modelKeys));

            // The session is opened at the message's own timestamp under SESSION_TIME policy, not
            // at the current clock time.
            ISession session = SessionFactory.getInstance().getSession(configStore, dataModel,
                    inputSDM.getTimestamp(), ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);

            optional = new HostFirewallRuntimeComputation().processHostRuntimes(fwModelKey, hostMKs,
                    inputSDM.getType(), session);
            // Timing is logged only on success, because the stopwatch is stopped inside the try.
            logger.info("Time taken for HostFirewallRuntimeComputeStreamProcessor, msgType {} is {} ms",
                    inputSDM.getType(),
                    stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            // Runtime exceptions and errors pass through unchanged, and checked exceptions such as
            // a payload parse failure are wrapped in a RuntimeException.
            throw Throwables.propagate(ex);
        }
        return null == optional ? Optional.absent() : optional;
    }
}
