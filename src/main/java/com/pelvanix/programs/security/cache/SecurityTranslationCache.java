/*
 * Maps long IP values to grouping-object model keys and keeps a two-way index between IPs and vNIC
 * keys. Single addresses go in a point map. Ranges are stored as boundary entries in a sorted map,
 * where each boundary records which groups cover it (open) and which end there (closed), so a
 * lookup reads the nearest boundary at or below the IP. Group keys are replaced by small int ids
 * from getGoKey to keep the sets compact, and getMappedGOs converts them back. The ids are not
 * persisted: serialization writes model keys, and parsing assigns fresh ids.
 */
package com.pelvanix.programs.security.cache;

import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.model.protobufs.LongKeyMKVal;
import com.pelvanix.model.protobufs.LongKeyMKVals;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.SecurityTranslationCacheDO;
import com.pelvanix.programs.StatefulProcessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityTranslationCache implements StatefulProcessor.IState {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Point IP caches, maintained as IP to grouping object keys
     */
    private Long2ObjectLinkedOpenHashMap<IntOpenHashSet> ipToGOKey;

    /**
     * IP range maps
     */
    private TreeMap<Long, GOEntry> ipRangeToGOEntry;

    /**
     * For fast searching of vNIC IP range
     */
    private TreeMap<Long, ModelKeyDO> ipToVnic;

    /**
     * Reverse of ipToVnic; one vNIC may hold several IPs.
     */
    private SetMultimap<ModelKeyDO, Long> vnicToIp;

    /**
     * Id-to-key table filled by getGoKey alongside goKeyMap. clear replaces both together, so ids
     * restart at 1.
     */
    private Int2ObjectLinkedOpenHashMap<ModelKeyDO> keyGOMap;

    /**
     * Oid-to-id table, the lookup side of getGoKey.
     */
    private Long2IntLinkedOpenHashMap goKeyMap;

    public SecurityTranslationCache(String base64State) {
        ipToGOKey = new Long2ObjectLinkedOpenHashMap<>();
        ipRangeToGOEntry = new TreeMap<>();
        ipToVnic = new TreeMap<>();
        vnicToIp = HashMultimap.create();
        keyGOMap = new Int2ObjectLinkedOpenHashMap<>();
        goKeyMap = new Long2IntLinkedOpenHashMap();

        try {
            SecurityTranslationCacheDO sgTranslation = SecurityTranslationCacheDO.newBuilder()
                    .mergeFrom(Base64.getDecoder().decode(base64State)).build();
            sgTranslation.getIpToGOList()
                    .forEach(keyVals -> ipToGOKey.put(keyVals.getKey(), getMappedKeys(keyVals.getValList())));
            sgTranslation.getIpRangeToGOOpenList()
                    .forEach(keyVals -> ipRangeToGOEntry.put(keyVals.getKey(),
                            new GOEntry(getMappedKeys(keyVals.getValList()), null)));
            // Open lists must be loaded before closed ones. The open step uses put with a new
            // GOEntry, which would discard closed keys added earlier, while this step merges into
            // whatever entry already exists.
            sgTranslation.getIpRangeToGOClosedList().forEach(keyVals -> {
                GOEntry goEntry = ipRangeToGOEntry.computeIfAbsent(keyVals.getKey(), T -> new GOEntry());
                goEntry.closedGoKeys.addAll(getMappedKeys(keyVals.getValList()));
            });
            sgTranslation.getIpToVnicList().forEach(keyVal -> {
                ipToVnic.put(keyVal.getKey(), keyVal.getVal());
                vnicToIp.put(keyVal.getVal(), keyVal.getKey());

            });

        } catch (Exception e) {
            logger.error("Error in parsing SecurityTranslationCacheDO", e);
            Throwables.propagate(e);
        }
    }

    private IntOpenHashSet getMappedKeys(List<ModelKeyDO> valList) {
        IntOpenHashSet keys = new IntOpenHashSet();
        valList.forEach(val -> keys.add(getGoKey(val)));
        return keys;
    }

    public SecurityTranslationCache() {
        ipToGOKey = new Long2ObjectLinkedOpenHashMap<>();
        ipRangeToGOEntry = new TreeMap<>();
        ipToVnic = new TreeMap<>();
        vnicToIp = HashMultimap.create();
        keyGOMap = new Int2ObjectLinkedOpenHashMap<>();
        goKeyMap = new Long2IntLinkedOpenHashMap();
    }

    @Override
    public String serializeToBase64() {
        SecurityTranslationCacheDO.Builder sgTransBuilder = SecurityTranslationCacheDO.newBuilder();
        ipToGOKey.forEach((ip, gos) -> {
            sgTransBuilder.addIpToGO(LongKeyMKVals.newBuilder().setKey(ip).addAllVal(getMappedGOs(gos)));
        });
        // Every boundary is written to both lists, with an empty value list when a side has no
        // keys, so the constructor recreates each boundary even if it only closes groups.
        ipRangeToGOEntry.forEach((ip, goEntry) -> {
            sgTransBuilder
                    .addIpRangeToGOOpen(LongKeyMKVals.newBuilder().setKey(ip).addAllVal(getMappedGOs(goEntry.openGoKeys)));
            sgTransBuilder.addIpRangeToGOClosed(
                    LongKeyMKVals.newBuilder().setKey(ip).addAllVal(getMappedGOs(goEntry.closedGoKeys)));
        });
        ipToVnic.forEach((ip, vnicmk) -> {
            sgTransBuilder.addIpToVnic(LongKeyMKVal.newBuilder().setKey(ip).setVal(vnicmk));
        });
        return Base64.getEncoder().encodeToString(sgTransBuilder.build().toByteArray());
    }

    @Override
    public void clear() {
        logger.info("Clearing the SecurityTranslationCache");
        ipToGOKey.clear();
        ipRangeToGOEntry.clear();
        ipToVnic.clear();
        vnicToIp.clear();
        keyGOMap = new Int2ObjectLinkedOpenHashMap<>();
        goKeyMap = new Long2IntLinkedOpenHashMap();
    }

    /**
     * Returns the multimap's view for the key, which is empty rather than null for an unknown
     * vNIC.
     */
    public Set<Long> getVnicIP(ModelKeyDO mk) {
        return vnicToIp.get(mk);
    }

    public void addVnicIP(long ip, ModelKeyDO mk) {
        ipToVnic.put(ip, mk);
        vnicToIp.put(mk, ip);
    }

    /**
     * Removes the IP's vNIC first, then only that single IP pairing from the reverse map.
     */
    public void deleteVnicIP(long ip) {
        ModelKeyDO vnicMk = ipToVnic.remove(ip);
        vnicToIp.remove(vnicMk, ip);
    }

    public void addGOIPRange(long startIp, long endIp, ModelKeyDO goMk) {
        // Equal start and end is treated as a single address and kept out of the range map.
        if (startIp == endIp) {

            Set<Integer> goSet = ipToGOKey.computeIfAbsent(startIp, k -> new IntOpenHashSet());
            goSet.add(getGoKey(goMk));
            return;
        }

        // If a boundary already sits at startIp, the group is added there. Otherwise a new
        // boundary copies the groups still active after the boundary below (open minus closed), so
        // IPs after startIp keep them.
        Map.Entry<Long, GOEntry> previousRangeStart = ipRangeToGOEntry.floorEntry(startIp);
        if (previousRangeStart != null) {
            GOEntry prevRangeGoEntry = previousRangeStart.getValue();
            if (startIp == previousRangeStart.getKey()) {
                prevRangeGoEntry.openGoKeys.add(getGoKey(goMk));
            } else {
                GOEntry goEntry = new GOEntry();
                ipRangeToGOEntry.put(startIp, goEntry);
                goEntry.openGoKeys.add(getGoKey(goMk));
                goEntry.openGoKeys.addAll(Sets.difference(prevRangeGoEntry.openGoKeys, prevRangeGoEntry.closedGoKeys));
            }

        } else {
            GOEntry goEntry = new GOEntry();
            ipRangeToGOEntry.put(startIp, goEntry);
            goEntry.openGoKeys.add(getGoKey(goMk));
        }

        // Read before the end boundary is created, so when endIp is new this yields the boundary
        // below it, whose still-active groups carry over to the new end.
        Map.Entry<Long, GOEntry> entryPreviousToEndIP = ipRangeToGOEntry.floorEntry(endIp);
        GOEntry goEnd = ipRangeToGOEntry.computeIfAbsent(endIp, k -> new GOEntry());
        // The end boundary lists the group as both open and closed, so an exact hit on endIp
        // matches it but IPs above it do not.
        goEnd.openGoKeys.add(getGoKey(goMk));
        goEnd.closedGoKeys.add(getGoKey(goMk));

        if (entryPreviousToEndIP != null) {
            GOEntry goEntryPreviousToEnd = entryPreviousToEndIP.getValue();
            goEnd.openGoKeys.addAll(Sets.difference(goEntryPreviousToEnd.openGoKeys, goEntryPreviousToEnd.closedGoKeys));
        }
        // Boundaries strictly between start and end gain the group, because subMap excludes endIp
        // and the start entry already has it. Example: adding G as [10,20] to an empty map gives
        // 10 open {G} and 20 open and closed {G}. IP 15 floors to 10 and matches G, IP 20 matches
        // exactly, and IP 25 floors to 20, where open minus closed is empty.
        SortedMap<Long, GOEntry> subMap = ipRangeToGOEntry.subMap(startIp, endIp);
        subMap.forEach((ip, goEntry) -> {
            if (!ip.equals(startIp) && !ip.equals(endIp)) {
                goEntry.openGoKeys.add(getGoKey(goMk));
            }
        });
    }

    /**
     * Ids are assigned from 1 in order of first sight of each oid. Keys with the same oid share
     * one id, and keyGOMap keeps the first key seen.
     */
    private int getGoKey(ModelKeyDO goMk) {
        if (!goKeyMap.containsKey(goMk.getOid())) {
            int id = goKeyMap.size() + 1;
            goKeyMap.put(goMk.getOid(), id);
            keyGOMap.put(id, goMk);
            return goKeyMap.get(goMk.getOid());
        }
        return goKeyMap.get(goMk.getOid());
    }

    /**
     * Range removal runs only when boundaries exist exactly at startIp and endIp. It strips the
     * group from every boundary in the inclusive range and drops boundaries left with no keys;
     * otherwise it only logs a warning.
     */
    public void deleteGOIPRange(long startIp, long endIp, ModelKeyDO goMk) {
        if (startIp == endIp) {
            Set<Integer> goSet = ipToGOKey.get(startIp);
            if (goSet != null) {
                goSet.remove(goKeyMap.get(goMk.getOid()));
            }
            return;
        }

        GOEntry goStart = ipRangeToGOEntry.get(startIp);
        GOEntry goEnd = ipRangeToGOEntry.get(endIp);

        if (goStart != null && goEnd != null) {
            SortedMap<Long, GOEntry> subMap = ipRangeToGOEntry.subMap(startIp, true, endIp, true);
            Iterator<Map.Entry<Long, GOEntry>> iter = subMap.entrySet().iterator();
            while (iter.hasNext()) {
                GOEntry goentry = iter.next().getValue();
                goentry.openGoKeys.remove(goKeyMap.get(goMk.getOid()));
                goentry.closedGoKeys.remove(goKeyMap.get(goMk.getOid()));

                if (goentry.openGoKeys.size() == 0 && goentry.closedGoKeys.size() == 0) {
                    iter.remove();
                }
            }
        } else {
            logger.warn("Ip range not found for mk: {}, startIp: {}, endIp: {}, goStart: {}, goEnd: {}", goMk, startIp,
                    endIp, goStart, goEnd);
        }
    }

    /**
     * An exact boundary hit returns every group there, including ones ending at that IP. Between
     * boundaries, only groups still open after the lower boundary count. Point matches are added
     * on top.
     */
    public Set<ModelKeyDO> getGroupingObjects(long ip) {
        Set<Integer> ret = Sets.newHashSet();
        Map.Entry<Long, GOEntry> goFlrThruRange = ipRangeToGOEntry.floorEntry(ip);
        if (goFlrThruRange != null) {
            if (ip == goFlrThruRange.getKey()) {
                ret.addAll(goFlrThruRange.getValue().openGoKeys);
                ret.addAll(goFlrThruRange.getValue().closedGoKeys);
            } else {
                ret.addAll(Sets.difference(goFlrThruRange.getValue().openGoKeys, goFlrThruRange.getValue().closedGoKeys));
            }
        }

        Set<Integer> goThruIP = ipToGOKey.get(ip);
        if (goThruIP != null) {
            ret.addAll(goThruIP);
        }
        return getMappedGOs(ret);
    }

    private Set<ModelKeyDO> getMappedGOs(Set<Integer> ret) {
        Set<ModelKeyDO> result = new HashSet<>();
        ret.forEach(id -> {
            result.add(keyGOMap.get(id));
        });
        return result;
    }

    /**
     * Inclusive view backed by ipToVnic, so later changes to the cache show through it.
     */
    public SortedMap<Long, ModelKeyDO> getIPSortedVnicSet(long startIp, long endIp) {
        return ipToVnic.subMap(startIp, true, endIp, true);
    }

    /**
     * Collects ids from both the point and range maps before converting them, so a group found in
     * several places appears once.
     */
    public Set<ModelKeyDO> getAllGOs() {
        Set<Integer> ret = new HashSet<>();
        ipToGOKey.values().forEach(ret::addAll);
        ipRangeToGOEntry.values().forEach(goEntry -> {
            ret.addAll(goEntry.openGoKeys);
            ret.addAll(goEntry.closedGoKeys);
        });
        return getMappedGOs(ret);
    }

    /**
     * Counts map entries, so each vNIC IP is counted once in each direction.
     */
    public long getTotalNumberOfKeys() {
        long size = 0;
        size += ipToGOKey.size();
        size += ipRangeToGOEntry.size();
        size += vnicToIp.size();
        size += ipToVnic.size();
        return size;
    }

    public Set<ModelKeyDO> getAllVnics() {
        return Sets.newHashSet(ipToVnic.values());
    }

    /**
     * Group ids for one range boundary: open holds groups covering the boundary, and closed holds
     * those whose range ends exactly there.
     */
    private static class GOEntry {
        final IntOpenHashSet openGoKeys = new IntOpenHashSet();
        final IntOpenHashSet closedGoKeys = new IntOpenHashSet();

        public GOEntry() {

        }

        /**
         * Either argument may be null, which leaves that set empty.
         */
        public GOEntry(Collection<Integer> openGos, Collection<Integer> closedGos) {
            if (openGos != null) {
                openGoKeys.addAll(openGos);
            }
            if (closedGos != null) {
                closedGoKeys.addAll(closedGos);
            }
        }

        @Override
        public String toString() {
            return "GOEntry{" + "openGoKeys=" + openGoKeys + ", closedGoKeys=" + closedGoKeys + '}';
        }
    }

}
