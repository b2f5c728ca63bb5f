/*
 * Compares two snapshots of a distributed virtual switch and reports which host and portgroup
 * reference values appeared or disappeared, plus per-portgroup sets of added and removed ports.
 * diff builds string sets from each snapshot's host and portgroup references. It then groups each
 * snapshot's ports by portgroup key and port key and compares them one portgroup at a time.
 * Results go into an inner DVSDiff, whose PortsDiff entries are keyed by portgroup key, and
 * hasDiff reports whether anything was recorded.
 */
package com.pelvanix.programs.layer2.vmware.dvs;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DVSDiffComputer{

    // LOG
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    public DVSDiff diff(DVSwitch oldDVS, DVSwitch newDVS) {
        DVSDiff dvsDiff = new DVSDiff();

        // get host set new and old
        Set<String> newHosts = newDVS.getHostList().stream().map(ManagedObjectReferenceDO::getVal).collect(Collectors.toSet());
        Set<String> oldHosts = oldDVS.getHostList().stream().map(ManagedObjectReferenceDO::getVal).collect(Collectors.toSet());
        // Hosts are compared by reference value, so a host in both snapshots lands in neither set;
        // e.g. old {h1,h2} and new {h2,h3} give added {h3} and removed {h1}, both as unmodifiable
        // Guava views.
        dvsDiff.hostsAdded = Sets.difference(newHosts, oldHosts);
        dvsDiff.hostsRemoved = Sets.difference(oldHosts, newHosts);

        Set<String> newDVPGs = newDVS.getPortgroupList().stream().map(ManagedObjectReferenceDO::getVal).collect(Collectors.toSet());
        Set<String> oldDVPGs = oldDVS.getPortgroupList().stream().map(ManagedObjectReferenceDO::getVal).collect(Collectors.toSet());
        dvsDiff.dvpgAdded = Sets.difference(newDVPGs, oldDVPGs);
        dvsDiff.dvpgRemoved = Sets.difference(oldDVPGs, newDVPGs);

        // group new ports with portgroups
        Map<String, Map<String, DVPort>> newPorts = newDVS.getPortList().stream().filter(DVSProcessor.VALID_PORT_PREDICATE).
                filter(p -> !dvsDiff.hostsAdded.contains(p.getProxyHost().getVal())).
                collect(Collectors.groupingBy(DVPort::getPgKey, Collectors.toMap(DVPort::getKey, Function.identity())));
        // group old ports with portgroups
        Map<String, Map<String, DVPort>> oldPorts = oldDVS.getPortList().stream().filter(DVSProcessor.VALID_PORT_PREDICATE).
                filter(p -> !dvsDiff.hostsRemoved.contains(p.getProxyHost().getVal())).
                collect(Collectors.groupingBy(DVPort::getPgKey, Collectors.toMap(DVPort::getKey, Function.identity())));

        // Ports on newly added hosts are left out of newPorts, and ports on removed hosts are left
        // out of oldPorts, so they never show up as added or removed ports. Collectors.toMap
        // throws on a duplicate port key within one portgroup. The union covers portgroups that
        // have ports on only one side.
        Set<String> allPGs = Sets.union(newPorts.keySet(), oldPorts.keySet());
        for(String pgKey : allPGs) {
            // A portgroup with ports on only one side gets an empty map for the other, so all of
            // its ports land in added or all in removed.
            Map<String, DVPort> newPgPorts = newPorts.get(pgKey) == null ? new HashMap<>() : newPorts.get(pgKey);
            Map<String, DVPort> oldPgPorts = oldPorts.get(pgKey) == null ? new HashMap<>() : oldPorts.get(pgKey);

            Set<String> addedPortKeys = Sets.difference(newPgPorts.keySet(), oldPgPorts.keySet());
            Set<String> removedPortKeys = Sets.difference(oldPgPorts.keySet(), newPgPorts.keySet());
            // For old keys {p1,p2} and new {p2,p3}, added is {p3}, removed is {p1} and common is
            // {p2}.
            Set<String> commonPortKeys = Sets.intersection(oldPgPorts.keySet(), newPgPorts.keySet());

            Set<DVPort> addedPorts = newPgPorts.values().stream().
                    filter(p -> addedPortKeys.contains(p.getKey())).collect(Collectors.toSet());
            Set<DVPort> removedPorts = oldPgPorts.values().stream().
                    filter(p -> removedPortKeys.contains(p.getKey())).collect(Collectors.toSet());

            for (String port : commonPortKeys) {
                DVPort dvPortNew = newPgPorts.get(port);
                DVPort dvPortOld = oldPgPorts.get(port);

                // A common port that differs is reported only when its proxy host, connectee or
                // portgroup key changed. It is then reported as a remove of the old copy plus an
                // add of the new one. A change confined to other fields records nothing.
                if (!dvPortNew.equals(dvPortOld)) {
                    // Connectee and Proxy may change while PG and Port remain the same (redeployment)
                    if (!dvPortNew.getProxyHost().equals(dvPortOld.getProxyHost()) || !dvPortNew.getConnectee().equals(dvPortOld.getConnectee()) ||
                            !dvPortNew.getPgKey().equals(dvPortOld.getPgKey())) {
                        addedPorts.add(dvPortNew);
                        removedPorts.add(dvPortOld);
                    }
                }
            }

            // PortsDiff is an inner class of DVSDiff, so it must be created through the dvsDiff
            // instance.
            DVSDiff.PortsDiff portsDiff = dvsDiff.new PortsDiff();
            portsDiff.pgKey = pgKey;
            portsDiff.added = addedPorts;
            portsDiff.removed = removedPorts;
            // Portgroups with no added or removed ports are left out, so an empty pgKeyPortsDiff
            // means no port changes.
            if (!portsDiff.added.isEmpty() || !portsDiff.removed.isEmpty()) {
                dvsDiff.pgKeyPortsDiff.put(pgKey, portsDiff);
            }
        }

        return dvsDiff;
    }

    // DTO class.
    public class DVSDiff {
        Set<String> hostsAdded = new HashSet<>();
        Set<String> hostsRemoved = new HashSet<>();
        Set<String> dvpgAdded = new HashSet<>();
        Set<String> dvpgRemoved = new HashSet<>();
        Map<String, PortsDiff> pgKeyPortsDiff = new HashMap<>();

        class PortsDiff {
            String pgKey;
            Set<DVPort> added = new HashSet<>();
            Set<DVPort> removed = new HashSet<>();
            Set<Pair<DVPort, DVPort>> modified = new HashSet<>();

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("PortsDiff{");
                sb.append("portKey='").append(pgKey).append('\'');
                sb.append(", added=").append(added);
                sb.append(", removed=").append(removed);
                sb.append(", modified=").append(modified);
                sb.append('}');
                return sb.toString();
            }
        }

        /**
         * ORs NullOrEmpty.isFalse over all five collections, so any single one that passes makes
         * the whole diff count as a change.
         */
        public boolean hasDiff() {
            return (NullOrEmpty.isFalse(hostsAdded) || (NullOrEmpty.isFalse(hostsRemoved)) ||
                    NullOrEmpty.isFalse(dvpgAdded) || NullOrEmpty.isFalse(dvpgRemoved) || NullOrEmpty.isFalse(pgKeyPortsDiff));
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DVSDiff{");
            sb.append("hostsAdded=").append(hostsAdded);
            sb.append(", hostsRemoved=").append(hostsRemoved);
            sb.append(", dvpgAdded=").append(dvpgAdded);
            sb.append(", dvpgRemoved=").append(dvpgRemoved);
            sb.append(", pgKeyPortsDiff=").append(pgKeyPortsDiff);
            sb.append('}');
            return sb.toString();
        }
    }
}
