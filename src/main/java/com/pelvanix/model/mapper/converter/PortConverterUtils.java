package com.pelvanix.model.mapper.converter;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Service;
import com.pelvanix.model.core.ServiceGroup;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;
import com.pelvanix.model.firewall.core.GenericFirewallServiceGroupData;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Turns the services a rule names (services and service groups, of the manager or of a generic
 * firewall) into the port ranges they cover.
 */
public final class PortConverterUtils {

    private PortConverterUtils() {
    }

    /**
     * @param source true for the source ports of the services, false for their destination ports
     * @return the port ranges of the services, a single port as a range of one; the members of
     *         service groups are followed. Services that are not stored give no range.
     */
    public static Set<Range> convertToRange(IReadSession session, boolean source, Set<Reference> services) {
        Set<Range> ranges = new LinkedHashSet<>();
        addRanges(session, source, services, ranges, new HashSet<>());
        return ranges;
    }

    private static void addRanges(IReadSession session, boolean source, Collection<Reference> services,
                                  Set<Range> ranges, Set<Object> visited) {
        for (Reference service : services) {
            if (service == null || service.getModelKey() == null || !visited.add(service.getModelKey())) {
                continue;
            }
            IEntity entity = Futures.getUnchecked(session.<IEntity>get(service.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()));
            if (entity instanceof Service) {
                Service s = (Service) entity;
                add(source ? s.getSrcPortSet() : s.getPortSet(), source ? s.getSrcPortRange() : s.getPortRange(), ranges);
            } else if (entity instanceof GenericFirewallServiceData) {
                GenericFirewallServiceData s = (GenericFirewallServiceData) entity;
                add(source ? s.getSrcPortSet() : s.getPortSet(), source ? s.getSrcPortRange() : s.getPortRange(), ranges);
            } else if (entity instanceof ServiceGroup) {
                addRanges(session, source, ((ServiceGroup) entity).getMembers(), ranges, visited);
            } else if (entity instanceof GenericFirewallServiceGroupData) {
                addRanges(session, source, ((GenericFirewallServiceGroupData) entity).getMembers(), ranges, visited);
            }
        }
    }

    private static void add(Set<Integer> ports, Set<com.pelvanix.model.core.PortRange> portRanges, Set<Range> ranges) {
        if (ports != null) {
            for (Integer port : ports) {
                ranges.add(Range.newBuilder().setStart(port).setEnd(port).build());
            }
        }
        if (portRanges != null) {
            for (com.pelvanix.model.core.PortRange range : portRanges) {
                ranges.add(Range.newBuilder().setStart(range.getStart()).setEnd(range.getEnd()).build());
            }
        }
    }
}
