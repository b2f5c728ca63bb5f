/*
 * Matches a flow against an ordered rule set and returns the id of the rule with the lowest seqId
 * whose source, destination and port conditions all hold. init sorts the rules by seqId and
 * publishes a fresh RuleIndex. match reads that index once and, for each of the three dimensions,
 * gathers the bit vectors whose set bits name the rules that accept the flow's value. mash then
 * intersects the three per-dimension unions word by word. Bit i stands for the i-th rule in seqId
 * order, so the lowest set bit of the intersection is the winning rule.
 */
package com.pelvanix.programs.flow.ruleengine;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class RuleEngine {

    /**
     * Masks a signed int address to its unsigned 32-bit value, e.g. -1 becomes 4294967295, so
     * lookups follow the same unsigned ordering as the Long keys in the index.
     */
    private static final Long LONG_MASK = 0xffffffffL;
    /**
     * Returned by mash when no word of the intersection has a bit set; match turns it into null.
     */
    private static final int NO_MATCH = -1;

    /**
     * Replaced as a whole by init; volatile so that a match running on another thread sees a fully
     * built index after the swap.
     */
    private volatile RuleIndex engineIndex;

    /**
     * Rejects any repeated seqId or rule id with IllegalArgumentException before the current index
     * is touched, so a failed init leaves the previous index in use. The TreeMap orders rules by
     * ascending seqId, which fixes each rule's bit position.
     */
    public synchronized void init(Iterable<RuleBuilder.Rule> rules) {
        TreeMap<Integer, RuleBuilder.Rule> rulesBySeqId = Maps.newTreeMap();
        Set<Object> seenRuleIds = Sets.newHashSet();
        for (RuleBuilder.Rule rule : rules) {
            Preconditions.checkArgument(!rulesBySeqId.containsKey(rule.seqId()));
            Preconditions.checkArgument(!seenRuleIds.contains(rule.getId()), "duplicate rule id " + rule.getId());
            rulesBySeqId.put(rule.seqId(), rule);
            seenRuleIds.add(rule.getId());
        }
        engineIndex = new RuleIndex(rulesBySeqId.values());
    }

    /**
     * @param flow flow to be matched against rules.
     * @return rule id for the matched rule or null indicating no rule matched.
     */
    public Object match(MinFlowInfo flow) {
        // Read the volatile field once so that every lookup in this call uses the same index, even
        // if init swaps it meanwhile.
        final RuleIndex index = engineIndex;
        // Vectors drops a vector already added, so a pooled vector reached from two lookups enters
        // each union only once.
        ArrayList<BitVector> srcVectors = new Vectors(), dstVectors = new Vectors(), portVectors = new Vectors();

        // Each lookup appends the vectors whose rules accept this source attribute. They are OR-ed
        // together later, so a rule matches the source if any one of its source conditions does.
        srcIp(flow.srcIp, index, srcVectors);
        lookupOtOidArr(flow.cid, flow.srcSg, index.srcSGIndex, srcVectors);
        lookupOtOidArr(flow.cid, flow.srcIpSet, index.srcIpSetIndex, srcVectors);
        lookupOid(flow.cid, flow.srcL2Ot, flow.srcL2, index.srcL2Index, srcVectors);
        // The ot here is a fixed value rather than one taken from the flow, as it is for L2, VM
        // and NIC.
        lookupOid(flow.cid, 66, flow.srcCluster, index.srcClusterIndex, srcVectors);
        lookupOid(flow.cid, 105, flow.srcDc, index.srcDcIndex, srcVectors);
        lookupOid(flow.cid, 79, flow.srcRp, index.srcRpIndex, srcVectors);
        lookupOid(flow.cid, flow.srcVmOt, flow.srcVm, index.srcVmIndex, srcVectors);
        lookupOid(flow.cid, flow.srcNicOt, flow.srcNic, index.srcVnicIndex, srcVectors);
        if (index.anySrcRules != null) {
            srcVectors.add(index.anySrcRules);
        }

        // No source vector and no inverted-source rule means no rule can accept this source, so
        // the destination and port lookups are skipped. An inverted rule can still match with an
        // empty list, because mash XORs its bit into an all-zero union.
        if (srcVectors.isEmpty() && (index.srcInverseRules == null)) {
            return null;
        }

        dstIp(flow.dstIp, index, dstVectors);
        lookupOtOidArr(flow.cid, flow.dstSg, index.dstSGIndex, dstVectors);
        lookupOtOidArr(flow.cid, flow.dstIpSet, index.dstIpSetIndex, dstVectors);
        lookupOid(flow.cid, flow.dstL2Ot, flow.dstL2, index.dstL2Index, dstVectors);
        lookupOid(flow.cid, 66, flow.dstCluster, index.dstClusterIndex, dstVectors);
        lookupOid(flow.cid, 105, flow.dstDc, index.dstDcIndex, dstVectors);
        lookupOid(flow.cid, 79,  flow.dstRp, index.dstRpIndex, dstVectors);
        lookupOid(flow.cid, flow.dstVmOt, flow.dstVm, index.dstVmIndex, dstVectors);
        lookupOid(flow.cid, flow.dstNicOt, flow.dstNic, index.dstVnicIndex, dstVectors);
        if (index.anyDstRules != null) {
            dstVectors.add(index.anyDstRules);
        }

        if (dstVectors.isEmpty() && (index.dstInverseRules == null)) {
            return null;
        }

        // Any protocol other than TCP is looked up in the UDP indexes.
        if (flow.protocol == Protocol.TCP) {
            ports(flow.portSt, flow.portEnd, index.tcpPortRangeIndex, index.tcpPortIndex, index.anyTcpPortRules, portVectors);
        } else {
            ports(flow.portSt, flow.portEnd, index.udpPortRangeIndex, index.udpPortIndex, index.anyUdpPortRules, portVectors);
        }

        // Ports have no inverse, so an empty list would give an all-zero port word and no match;
        // returning here skips the scan.
        if (portVectors.isEmpty()) {
            return null;
        }
        int minId = mash(index.numLongs, srcVectors, dstVectors, portVectors,
                index.srcInverseRules, index.dstInverseRules);

        // minId is a bit position, which equals the rule's slot in index.rules.
        return minId == NO_MATCH ? null : index.rules[minId].getId();
    }

    private void dstIp(final int ip, RuleIndex index, ArrayList<BitVector> vectors) {
        // floorEntry finds the range segment holding this address; its value lists the rules whose
        // ranges cover it, or is null where no range is active. The exact-address map is checked
        // as well, since single addresses are indexed separately.
        Map.Entry<Long, BitVector> rangeEntry = index.dstIpRangeIndex.floorEntry(ip & LONG_MASK);
        if (rangeEntry != null && rangeEntry.getValue() != null) {
            vectors.add(rangeEntry.getValue());
        }
        BitVector pointVector = index.dstIpIndex.get(ip & LONG_MASK);
        if (pointVector != null) {
            vectors.add(pointVector);
        }
    }

    /**
     * Source-side twin of dstIp, using the source range and point maps.
     */
    private void srcIp(final int sip, RuleIndex index, ArrayList<BitVector> vectors) {
        Map.Entry<Long, BitVector> rangeEntry = index.srcIpRangeIndex.floorEntry(sip & LONG_MASK);
        if (rangeEntry != null && rangeEntry.getValue() != null) {
            vectors.add(rangeEntry.getValue());
        }
        BitVector pointVector = index.srcIpIndex.get(sip & LONG_MASK);
        if (pointVector != null) {
            vectors.add(pointVector);
        }
    }

    /**
     * Collects port vectors for a flow whose ports span start..end; a single port has start equal
     * to end.
     */
    private void ports(final int start, final int end,
                       NavigableMap<Integer, BitVector> rangeIndex,
                       HashMap<Integer, BitVector> pointIndex,
                       BitVector anyVector,
                       ArrayList<BitVector> portVectors) {
        Map.Entry<Integer, BitVector> portStFloor = rangeIndex.floorEntry(start);
        // For a port range, every segment overlapping [start, end] is taken. The walk begins at
        // the segment containing start, or at the first boundary at or after start when none does,
        // and stops at the first boundary past end. With boundaries at 80 and 443 and a flow range
        // of 100..500, the segments keyed 80 and 443 are both taken.
        if (start != end) {
            NavigableMap<Integer, BitVector> tailMap;
            if (portStFloor == null) {
                tailMap = rangeIndex.tailMap(start, true);
            } else {
                tailMap = rangeIndex.tailMap(portStFloor.getKey(), true);
            }
            BitVector v;
            for (Map.Entry<Integer, BitVector> entry : tailMap.entrySet()) {
                if (entry.getKey() > end) {
                    break;
                }
                v = entry.getValue();
                if (v != null) {
                    portVectors.add(v);
                }
            }
        } else {
            // A single port takes its containing segment plus any exact-port entry.
            if (portStFloor != null && portStFloor.getValue() != null) {
                portVectors.add(portStFloor.getValue());
            }
            BitVector pointVector = pointIndex.get(start);
            if (pointVector != null) {
                portVectors.add(pointVector);
            }
        }
        // Rules that accept any port of this protocol always join, whatever the flow's ports.
        if (anyVector != null) {
            portVectors.add(anyVector);
        }
    }

    /**
     * An oid of -1 marks an unset attribute and is not looked up; the key combines cid, ot and
     * oid.
     */
    private void lookupOid(int cid, int ot, long oid, HashMap<MinModelKey, BitVector> index, ArrayList<BitVector> vectors) {
        if (oid != -1) {
            BitVector v = index.get(new MinModelKey(cid, ot, oid));
            if (v != null) {
                vectors.add(v);
            }
        }
    }

    /**
     * otoids holds flat (ot, oid) pairs, so its length must be even; {7, 42, 9, 13} triggers
     * lookups for (7, 42) and (9, 13). The sentinel is compared by reference.
     */
    private void lookupOtOidArr(int cid, final long[] otoids, HashMap<MinModelKey,
            BitVector> index, ArrayList<BitVector> vectors) {
        if (otoids != MinFlowInfo.UNSET_COLLECTION) {
            final int length = otoids.length;
            for (int i = 0; i < length; i += 2) {
                lookupOid(cid, (int) otoids[i], otoids[i + 1], index, vectors);
            }
        }
    }

    /**
     * For each 64-bit word, ORs the vectors of each dimension and flips the source or destination
     * bits of inverted rules with XOR, so they match when their condition does not hold. It then
     * ANDs the three words. The first non-zero word gives the answer: word 1 with lowest set bit 3
     * yields 1 * 64 + 3 = 67. Because bits follow seqId order, the earliest rule wins.
     */
    private int mash(int numLongs, ArrayList<BitVector> src, ArrayList<BitVector> dst,
                     ArrayList<BitVector> port, BitVector srcInverseRules, BitVector dstInverseRules) {

        // A single vector is read directly for each word instead of going through union.
        BitVector srcVec = src.size() == 1 ? src.get(0) : null;
        BitVector dstVec = dst.size() == 1 ? dst.get(0) : null;
        BitVector portVec = port.size() == 1 ? port.get(0) : null;


        for (int i = 0; i < numLongs; i++) {
            long srcI = srcVec != null ? srcVec.v[i] : union(src, i);
            long dstI = dstVec != null ? dstVec.v[i] : union(dst, i);
            long portI = portVec != null ? portVec.v[i] : union(port, i);

            if (srcInverseRules != null) {
                srcI = srcI ^ srcInverseRules.v[i];
            }
            if (dstInverseRules != null) {
                dstI = dstI ^ dstInverseRules.v[i];
            }

            long word = srcI & dstI & portI;
            if (word != 0) {
                return i * 64 + Long.numberOfTrailingZeros(word);
            }
        }

        return NO_MATCH;
    }

    /**
     * ORs word pos of every vector. An empty list yields 0, so a dimension with no vectors blocks
     * all but inverted rules. The unrolled cases for two to five vectors give the same result as
     * the loop, which handles one vector or more than five.
     */
    private long union(ArrayList<BitVector> vecs, int pos) {
        int k = vecs.size();
        if (k == 0) {
            return 0L;
        }
        if (k == 2) {
            return vecs.get(0).v[pos] | vecs.get(1).v[pos];
        }
        if (k == 3) {
            return vecs.get(0).v[pos] | vecs.get(1).v[pos] | vecs.get(2).v[pos];
        }
        if (k == 4) {
            return vecs.get(0).v[pos] | vecs.get(1).v[pos] | vecs.get(2).v[pos] | vecs.get(3).v[pos];
        }
        if (k == 5) {
            return vecs.get(0).v[pos] | vecs.get(1).v[pos] | vecs.get(2).v[pos] | vecs.get(3).v[pos] | vecs.get(4).v[pos];
        }
        long ret = 0;
        for (int i = 0; i < k; i++) {
            ret |= vecs.get(i).v[pos];
        }
        return ret;
    }

    /**
     * ArrayList that records each added vector's id and refuses a vector whose id is already
     * present; only add(BitVector) performs this check.
     */
    private static class Vectors extends ArrayList<BitVector> {
        private int[] ids = new int[2];
        private int size = 0;

        Vectors() {
            super(2);
        }

        @Override
        public boolean add(BitVector vector) {
            int id = vector.id;
            int pos = size;
            while (pos-- != 0 && ids[pos] != id) ;
            if (pos != -1) {// this vector was added already
                return false;
            }
            // Doubles the id array when it is full, e.g. from 2 to 4 slots.
            if (size == ids.length) {
                int[] grown = new int[size == 0 ? 2 : size * 2];
                int i = size;
                while (i-- != 0) {
                    grown[i] = ids[i];
                }
                ids = grown;
            }
            ids[size++] = id;
            return super.add(vector);
        }

    }
}
