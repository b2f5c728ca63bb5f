/*
 * Builds, once per rule set, the lookup tables that RuleEngine reads to match flows. Rule i in the
 * given collection owns bit i of every BitVector, and numLongs words hold one bit per rule. The
 * constructor copies the rules, then doIndexing fills the any and inverse vectors, turns IP and
 * port ranges into boundary maps, and turns exact values into point maps. Equal vectors are shared
 * through bitVectorPool, and every vector created takes a fresh id from vid, which RuleEngine uses
 * to skip duplicates.
 */
package com.pelvanix.programs.flow.ruleengine;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeSet;

class RuleIndex {

    /**
     * One past the largest unsigned 32-bit address (4294967296); a boundary at this value closes
     * ranges but is not stored as a segment. MAX_PORT plays the same role for ports (65536).
     */
    private static final long MAX_IP = 1L + ((long)Integer.MAX_VALUE - Integer.MIN_VALUE);
    private static final int MAX_PORT = 1 + ((int)Short.MAX_VALUE - Short.MIN_VALUE);
    /**
     * All-zero array of numLongs words, used to detect vectors with no rule bit set.
     */
    private final long[] noRule;
    /**
     * rules[i] is the rule behind bit i; match maps a winning bit back to its rule through this
     * array.
     */
    final RuleBuilder.Rule[] rules;
    private final int numRules;
    /**
     * Number of 64-bit words per vector, ceil(numRules / 64): 130 rules need 3 words, while 0
     * rules need 0, so match never finds a rule.
     */
    final int numLongs;
    /**
     * Source of vector ids; each new BitVector takes the next value, so ids are unique within one
     * index.
     */
    private int vid = 0;
    /**
     * Maps a vector to the shared instance equal to it, so tables whose rule sets coincide hold
     * the same object and id.
     */
    private final HashMap<BitVector, BitVector> bitVectorPool = Maps.newHashMap();
    /**
     * Each is null when no rule has that flag, which lets match skip it.
     */
    BitVector anySrcRules, anyDstRules, anyTcpPortRules, anyUdpPortRules, srcInverseRules, dstInverseRules;
    /**
     * Range maps hold one entry per boundary. The entry at a key lists the rules covering values
     * from that key up to the next key, or is null where none do.
     */
    final NavigableMap<Long, BitVector> srcIpRangeIndex = Maps.newTreeMap();
    final NavigableMap<Long, BitVector> dstIpRangeIndex = Maps.newTreeMap();
    final NavigableMap<Integer, BitVector> tcpPortRangeIndex = Maps.newTreeMap();
    final NavigableMap<Integer, BitVector> udpPortRangeIndex = Maps.newTreeMap();
    /**
     * Point maps list, for each exact value, the rules that name it.
     */
    final HashMap<Long, BitVector> srcIpIndex = Maps.newHashMap();
    final HashMap<Long, BitVector> dstIpIndex = Maps.newHashMap();
    final HashMap<Integer, BitVector> tcpPortIndex = Maps.newHashMap();
    final HashMap<Integer, BitVector> udpPortIndex = Maps.newHashMap();

    // Container secondary indexes.
    final HashMap<MinModelKey, BitVector> srcSGIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcIpSetIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcL2Index = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcClusterIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcDcIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcRpIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcVmIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> srcVnicIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstSGIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstIpSetIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstL2Index = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstClusterIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstDcIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstRpIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstVmIndex = Maps.newHashMap();
    final HashMap<MinModelKey, BitVector> dstVnicIndex = Maps.newHashMap();

    RuleIndex(Collection<RuleBuilder.Rule> rules) {
        numRules = rules.size();
        // get the count of longs needed to represent rules.
        numLongs = (numRules / 64) + ((numRules % 64 == 0) ? 0 : 1);
        noRule = new long[numLongs];
        this.rules = new RuleBuilder.Rule[numRules];
        int i = 0;
        for (RuleBuilder.Rule rule : rules) {
            this.rules[i++] = rule;
        }
        doIndexing();
    }

    private void doIndexing() {
        indexAnyAndInverse();
        indexRange(srcIpRangeIndex, MAX_IP, RuleBuilder.Rule::srcIpStarts, RuleBuilder.Rule::srcIpEnds);
        indexPoints(srcIpIndex, RuleBuilder.Rule::srcIpPoints);
        indexPoints(srcSGIndex, RuleBuilder.Rule::srcSgPoints);
        indexPoints(srcIpSetIndex, RuleBuilder.Rule::srcIPSetPoints);
        indexPoints(srcL2Index, RuleBuilder.Rule::srcL2Points);
        indexPoints(srcClusterIndex, RuleBuilder.Rule::srcClusterPoints);
        indexPoints(srcDcIndex, RuleBuilder.Rule::srcDcPoints);
        indexPoints(srcRpIndex, RuleBuilder.Rule::srcRpPoints);
        indexPoints(srcVmIndex, RuleBuilder.Rule::srcVmPoints);
        indexPoints(srcVnicIndex, RuleBuilder.Rule::srcVnicPoints);
        indexRange(dstIpRangeIndex, MAX_IP, RuleBuilder.Rule::dstIpStarts, RuleBuilder.Rule::dstIpEnds);
        indexPoints(dstIpIndex, RuleBuilder.Rule::dstIpPoints);
        indexPoints(dstSGIndex, RuleBuilder.Rule::dstSgPoints);
        indexPoints(dstIpSetIndex, RuleBuilder.Rule::dstIPSetPoints);
        indexPoints(dstL2Index, RuleBuilder.Rule::dstL2Points);
        indexPoints(dstClusterIndex, RuleBuilder.Rule::dstClusterPoints);
        indexPoints(dstDcIndex, RuleBuilder.Rule::dstDcPoints);
        indexPoints(dstRpIndex, RuleBuilder.Rule::dstRpPoints);
        indexPoints(dstVmIndex, RuleBuilder.Rule::dstVmPoints);
        indexPoints(dstVnicIndex, RuleBuilder.Rule::dstVnicPoints);
        indexRange(tcpPortRangeIndex, MAX_PORT, RuleBuilder.Rule::tcpPortStarts, RuleBuilder.Rule::tcpPortEnds);
        indexPoints(tcpPortIndex, RuleBuilder.Rule::tcpPortPoints);
        indexRange(udpPortRangeIndex, MAX_PORT, RuleBuilder.Rule::udpPortStarts, RuleBuilder.Rule::udpPortEnds);
        indexPoints(udpPortIndex, RuleBuilder.Rule::udpPortPoints);
    }

    /**
     * Vector ids 1 to 6 go to these, including those set to null below.
     */
    private void indexAnyAndInverse() {
        anySrcRules = new BitVector(numLongs, ++vid);
        anyDstRules = new BitVector(numLongs, ++vid);
        anyTcpPortRules = new BitVector(numLongs, ++vid);
        anyUdpPortRules = new BitVector(numLongs, ++vid);
        srcInverseRules = new BitVector(numLongs, ++vid);
        dstInverseRules = new BitVector(numLongs, ++vid);

        RuleBuilder.Rule rule;
        for (int i = 0; i < numRules; i++) {
            rule = rules[i];
            if (rule.isAnySrc()) {
                anySrcRules.setBit(i);
            }
            if (rule.isAnyDst()) {
                anyDstRules.setBit(i);
            }
            if (rule.isAnyTcpPort()) {
                anyTcpPortRules.setBit(i);
            }
            if (rule.isAnyUdpPort()) {
                anyUdpPortRules.setBit(i);
            }
            if (rule.isSrcInverted()) {
                srcInverseRules.setBit(i);
            }
            if (rule.isDstInverted()) {
                dstInverseRules.setBit(i);
            }
        }

        // Empty vectors are dropped to null; match checks each of them for null before use.
        if (Arrays.equals(anySrcRules.v, noRule)) {
            anySrcRules = null;
        }
        if (Arrays.equals(anyDstRules.v, noRule)) {
            anyDstRules = null;
        }
        if (Arrays.equals(anyTcpPortRules.v, noRule)) {
            anyTcpPortRules = null;
        }
        if (Arrays.equals(anyUdpPortRules.v, noRule)) {
            anyUdpPortRules = null;
        }
        if (Arrays.equals(srcInverseRules.v, noRule)) {
            srcInverseRules = null;
        }
        if (Arrays.equals(dstInverseRules.v, noRule)) {
            dstInverseRules = null;
        }
    }

    /**
     * Builds the per-value vectors in a temporary map first, because a vector keeps changing until
     * every rule has been seen. Only then is each vector swapped for an equal pooled vector if one
     * exists, or added to the pool.
     */
    private <T> void indexPoints(final HashMap<T, BitVector> dimension, Points<T> points) {
        HashMap<T, BitVector> tempIndex = Maps.newHashMap();
        for (int ri = 0; ri < numRules; ri++) {
            if (rules[ri] == null) {
                continue;
            }
            for (T point : points.forRule(rules[ri])) {
                if (!tempIndex.containsKey(point)) {
                    tempIndex.put(point, new BitVector(numLongs, ++vid));
                }
                tempIndex.get(point).setBit(ri);
            }
        }
        BitVector vector, pooled;
        for (T point : tempIndex.keySet()) {
            vector = tempIndex.get(point);
            pooled = bitVectorPool.get(vector);
            if (pooled != null) {
                dimension.put(point, pooled);
                continue;
            }
            bitVectorPool.put(vector, vector);
            dimension.put(point, vector);
        }
    }

    /**
     * Sweeps the sorted start and end boundaries of all rules, keeping in running the set of rules
     * whose range covers the current point. Starts are applied before ends at the same point, so
     * an end key is the first value the rule no longer covers. Rule 0 over 10..20 and rule 1 over
     * 15..30 give 10 -> {0}, 15 -> {0,1}, 20 -> {1} and 30 -> null, so a lookup of 17 floors to 15
     * and yields both rules.
     */
    private <T> void indexRange(final NavigableMap<T, BitVector> dimension, T max,
                                Points<T> startPoints, Points<T> endPoints) {
        final NavigableSet<T> activity = new TreeSet<>();
        final Multimap<T, Integer> starts = HashMultimap.create();
        final Multimap<T, Integer> ends = HashMultimap.create();

        // activity collects every boundary, while starts and ends record which rules open or close
        // at each one.
        for (int ri = 0; ri < numRules; ri++) {
            RuleBuilder.Rule rule = rules[ri];
            Collection<T> ruleStarts = startPoints.forRule(rule);
            activity.addAll(ruleStarts);
            Collection<T> ruleEnds = endPoints.forRule(rule);
            activity.addAll(ruleEnds);
            for (T s : ruleStarts) {
                starts.put(s, ri);
            }
            for (T e : ruleEnds) {
                ends.put(e, ri);
            }
        }

        // running is mutated throughout the sweep, so each stored entry is either a pooled vector
        // or a copy with its own id.
        final BitVector running = new BitVector(numLongs, ++vid);
        Collection<Integer> openedRules, closedRules;
        for (T point : activity) {
            openedRules = starts.get(point);
            if (NullOrEmpty.isFalse(openedRules)) {
                for (int ri : openedRules) {
                    running.setBit(ri);
                }
            }
            closedRules = ends.get(point);
            if (NullOrEmpty.isFalse(closedRules)) {
                for (int ri : closedRules) {
                    running.unsetBit(ri);
                }
            }
            // A boundary equal to max only closes ranges; no segment begins there, so nothing is
            // stored.
            if (!point.equals(max)) {
                // A null entry marks a gap, so floorEntry inside it does not return the vector of
                // an earlier segment.
                if (Arrays.equals(running.v, noRule)) {
                    dimension.put(point, null);
                    continue;
                }
                BitVector v = bitVectorPool.get(running);
                if (v == null) {
                    v = running.copy(++vid);
                    bitVectorPool.put(v, v);
                }
                dimension.put(point, v);
            }
        }
    }

    /**
     * Extracts one attribute's values, starts or ends from a rule, which lets each indexing method
     * serve every dimension.
     */
    private interface Points<T> {
        Collection<T> forRule(RuleBuilder.Rule rule);
    }
}
