/*
 * Gathers the source, destination and port criteria of one rule into hash sets, then build copies
 * them into a Rule, turning each model key into a MinModelKey and each IP or port range into a
 * closed-open Guava range that is merged with ranges it touches. Merged ranges covering a single
 * value are kept apart as points, except ports at or above MIN_AGGREGATE_PORT, which stay ranges.
 * An any flag makes build skip the collected criteria for that side or protocol. Rule.validate
 * runs last in build and throws IllegalStateException when a side is neither any nor populated, or
 * when neither protocol has usable port settings.
 */
package com.pelvanix.programs.flow.ruleengine;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPNumericRange;
import com.pelvanix.model.denormalized.Range;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Collects rule sources, destinations and ports and builds a {@link Rule}, merging connected IP and port ranges.
 */
public class RuleBuilder {

    /**
     * A merged port range covering exactly one port is stored as a point only below this value;
     * port 80 becomes point 80, while port 12345 becomes the range 12345 -> 12346 in the range
     * map.
     */
    private static final int MIN_AGGREGATE_PORT = 10_000;

    /**
     * Passed to the Rule unchanged; build rejects a null id with NullPointerException.
     */
    private final Object id;
    /**
     * Boxed from the int constructor argument, so the checkNotNull on it in build never fails.
     */
    private final Integer seqId;

    /**
     * Inclusive start/end IP ranges as given by callers; equal entries collapse through the
     * HashSet, but overlapping ones stay separate until build merges them.
     */
    private final Set<IPNumericRange> srcIps = new HashSet<>(2);
    private final Set<IPNumericRange> dstIps = new HashSet<>(2);
    /**
     * Inclusive port ranges per protocol, filled by addPorts and merged only in build.
     */
    private final Set<Range> tcpPorts = new HashSet<>(2);
    private final Set<Range> udpPorts = new HashSet<>(2);
    /**
     * Model keys per criterion kind for the source side; build converts each set to MinModelKey
     * form unless anySrc is set.
     */
    private final Set<ModelKey> srcSG = new HashSet<>(2);
    private final Set<ModelKey> srcIpSet = new HashSet<>(2);
    private final Set<ModelKey> srcL2 = new HashSet<>(2);
    private final Set<ModelKey> srcCluster = new HashSet<>(2);
    private final Set<ModelKey> srcDc = new HashSet<>(2);
    private final Set<ModelKey> srcRp = new HashSet<>(2);
    private final Set<ModelKey> srcVm = new HashSet<>(2);
    private final Set<ModelKey> srcVnic = new HashSet<>(2);

    /**
     * Destination counterparts of the source key sets, handled the same way unless anyDst is set.
     */
    private final Set<ModelKey> dstSG = new HashSet<>(2);
    private final Set<ModelKey> dstIpSet = new HashSet<>(2);
    private final Set<ModelKey> dstL2 = new HashSet<>(2);
    private final Set<ModelKey> dstCluster = new HashSet<>(2);
    private final Set<ModelKey> dstDc = new HashSet<>(2);
    private final Set<ModelKey> dstRp = new HashSet<>(2);
    private final Set<ModelKey> dstVm = new HashSet<>(2);
    private final Set<ModelKey> dstVnic = new HashSet<>(2);

    /**
     * When set, build leaves the matching collected criteria out of the Rule entirely, so earlier
     * add calls for that side or protocol have no effect on the result.
     */
    private boolean anySrc;
    private boolean anyDst;
    private boolean anyUdpPort;
    private boolean anyTcpPort;
    /**
     * Carried into the Rule as given; validate refuses an inverted side that is also marked any.
     */
    private boolean invertSrc = false;
    private boolean invertDst = false;

    /**
     * Starts with empty criteria and every flag false; callers add criteria and then call build.
     */
    public RuleBuilder(Object id, int seqId) {
        this.id = id;
        this.seqId = seqId;
    }

    /**
     * checkArgument throws IllegalArgumentException when NullOrEmpty.isFalse fails for the list;
     * src picks the source or destination set, and returning this lets calls be chained.
     */
    public RuleBuilder addIps(List<IPNumericRange> ips, boolean src) {
        checkArgument(NullOrEmpty.isFalse(ips));
        if(src) {
            srcIps.addAll(ips);
        } else {
            dstIps.addAll(ips);
        }
        return this;
    }

    /**
     * The key-adding methods from here to addVnic follow the same pattern as addIps: the list must
     * pass the NullOrEmpty check, src picks the side, and each method feeds its own pair of sets.
     */
    public RuleBuilder addSg(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcSG.addAll(mk) : dstSG.addAll(mk);
        return this;
    }

    public RuleBuilder addIpSet(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcIpSet.addAll(mk) : dstIpSet.addAll(mk);
        return this;
    }

    public RuleBuilder addL2(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcL2.addAll(mk) : dstL2.addAll(mk);
        return this;
    }

    public RuleBuilder addCluster(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcCluster.addAll(mk) : dstCluster.addAll(mk);
        return this;
    }

    public RuleBuilder addDC(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcDc.addAll(mk) : dstDc.addAll(mk);
        return this;
    }

    public RuleBuilder addRp(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcRp.addAll(mk) : dstRp.addAll(mk);
        return this;
    }

    public RuleBuilder addVm(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcVm.addAll(mk) : dstVm.addAll(mk);
        return this;
    }

    public RuleBuilder addVnic(List<ModelKey> mk, boolean src) {
        checkArgument(NullOrEmpty.isFalse(mk));
        boolean b = src ? srcVnic.addAll(mk) : dstVnic.addAll(mk);
        return this;
    }

    /**
     * Only TCP and UDP are accepted; any other protocol, or a list failing the NullOrEmpty check,
     * makes checkArgument throw IllegalArgumentException. Ranges are stored as given and merged in
     * build.
     */
    public RuleBuilder addPorts(List<Range> ports, Protocol protocol) {
        checkArgument(NullOrEmpty.isFalse(ports));
        checkArgument(protocol == Protocol.TCP || protocol == Protocol.UDP);
        if (protocol == Protocol.TCP) {
            tcpPorts.addAll(ports);
        } else {
            udpPorts.addAll(ports);
        }
        return this;
    }

    /**
     * Unlike the add methods these setters return nothing, so they cannot be chained, and the
     * flags can only be switched on, never back off.
     */
    public void setAnySource() {
        anySrc = true;
    }

    public void setAnyDst() {
        anyDst = true;
    }

    public void setAnyTcpPort() {
        anyTcpPort = true;
    }

    public void setAnyUdpPort() {
        anyUdpPort = true;
    }

    /**
     * Inverting a side that is also set to any makes build fail in validate.
     */
    public void invertSrc() {
        invertSrc = true;
    }

    public void invertDst() {
        invertDst = true;
    }

    /**
     * Each call creates a fresh Rule from the current builder state without clearing it, so more
     * adds followed by another build yield a larger rule; an any side that is inverted, an empty
     * side, or bad settings for both protocols makes validate throw IllegalStateException.
     */
    public Rule build() throws IllegalStateException {
        checkNotNull(id);
        checkNotNull(seqId);

        Rule r = new Rule(id, seqId);

        if (anySrc) {
            r.anySrc = true;
        } else {
            // Runs even when srcIps is empty, in which case both output collections stay empty and
            // validate relies on the key sets instead.
            r.addIps(srcIps, r.srcIpRanges, r.srcIps);
            // minKeys returns a lazy view; Iterables.addAll consumes it here, so each ModelKey is
            // converted at this point and the result is a real copy in the Rule.
            Iterables.addAll(r.srcSG, minKeys(srcSG));
            Iterables.addAll(r.srcIpSet, minKeys(srcIpSet));
            Iterables.addAll(r.srcL2, minKeys(srcL2));
            Iterables.addAll(r.srcCluster, minKeys(srcCluster));
            Iterables.addAll(r.srcDc, minKeys(srcDc));
            Iterables.addAll(r.srcRp, minKeys(srcRp));
            Iterables.addAll(r.srcVm, minKeys(srcVm));
            Iterables.addAll(r.srcVnic, minKeys(srcVnic));
        }

        // The destination side mirrors the source handling above, with its own any flag.
        if (anyDst) {
            r.anyDst = true;
        } else {
            r.addIps(dstIps, r.dstIpRanges, r.dstIps);
            Iterables.addAll(r.dstSG, minKeys(dstSG));
            Iterables.addAll(r.dstIpSet, minKeys(dstIpSet));
            Iterables.addAll(r.dstL2, minKeys(dstL2));
            Iterables.addAll(r.dstCluster, minKeys(dstCluster));
            Iterables.addAll(r.dstDc, minKeys(dstDc));
            Iterables.addAll(r.dstRp, minKeys(dstRp));
            Iterables.addAll(r.dstVm, minKeys(dstVm));
            Iterables.addAll(r.dstVnic, minKeys(dstVnic));
        }

        // TCP ports are merged only when present, so a UDP-only rule leaves TCP empty and still
        // passes validate because its UDP settings are valid.
        if (anyTcpPort) {
            r.anyTcpPort = true;
        } else if (NullOrEmpty.isFalse(tcpPorts)) {
            r.addPorts(tcpPorts, r.tcpPortRanges, r.tcpPorts);
        }

        if (anyUdpPort) {
            r.anyUdpPort = true;
        } else if (NullOrEmpty.isFalse(udpPorts)) {
            r.addPorts(udpPorts, r.udpPortRanges, r.udpPorts);
        }

        // Copied after the criteria so validate, which runs next, sees the final flags.
        r.invertSrc = invertSrc;
        r.invertDst = invertDst;

        r.validate();

        return r;
    }

    /**
     * Wraps the set in a Guava transform that maps each ModelKey to a new MinModelKey and a filter
     * that drops null results, so a null key in the set is skipped rather than copied.
     */
    private Iterable<MinModelKey> minKeys(Set<ModelKey> mks) {
        Iterable<MinModelKey> minKeys = Iterables.transform(mks, new Function<ModelKey, MinModelKey>() {
            @Nullable @Override
            public MinModelKey apply(@Nullable ModelKey mk) {
                if (mk == null) {
                    return null;
                }
                return new MinModelKey(mk);
            }
        });
        minKeys = Iterables.filter(minKeys, key -> key != null);
        return minKeys;
    }

    /**
     * Holds one built rule's criteria as range maps, point sets and MinModelKey sets; its
     * constructor is private, so RuleBuilder.build creates it, and its package-private accessors
     * return the internal collections or views of them rather than copies.
     */
    public static class Rule {
        private final Object id;
        private final int seqId;

        private boolean anySrc = false;
        private boolean anyDst = false;
        private boolean anyTcpPort = false;
        private boolean anyUdpPort = false;
        private boolean invertSrc;
        private boolean invertDst;

        //encoded as range start -> exclusive range end.
        private final Map<Long, Long> srcIpRanges = new HashMap<>(2);
        /**
         * Like srcIpRanges, the other range maps pair an inclusive start with an exclusive end, so
         * ports 80-90 are stored as 80 -> 91.
         */
        private final Map<Long, Long> dstIpRanges = new HashMap<>(2);
        private final Map<Integer, Integer> tcpPortRanges = new HashMap<>(2);
        private final Map<Integer, Integer> udpPortRanges = new HashMap<>(2);
        /**
         * Single addresses and ports kept apart from the range maps; a value lands here only if
         * its merged range has width one and, for ports, is below MIN_AGGREGATE_PORT.
         */
        private final Set<Long> srcIps = new HashSet<>(2);
        private final Set<Long> dstIps = new HashSet<>(2);
        private final Set<Integer> tcpPorts = new HashSet<>(2);
        private final Set<Integer> udpPorts = new HashSet<>(2);
        private final Set<MinModelKey> srcSG = new HashSet<>(2);
        private final Set<MinModelKey> srcIpSet = new HashSet<>(2);
        private final Set<MinModelKey> srcL2 = new HashSet<>(2);
        private final Set<MinModelKey> srcCluster = new HashSet<>(2);
        private final Set<MinModelKey> srcDc = new HashSet<>(2);
        private final Set<MinModelKey> srcRp = new HashSet<>(2);
        private final Set<MinModelKey> srcVm = new HashSet<>(2);
        private final Set<MinModelKey> srcVnic = new HashSet<>(2);

        private final Set<MinModelKey> dstSG = new HashSet<>(2);
        private final Set<MinModelKey> dstIpSet = new HashSet<>(2);
        private final Set<MinModelKey> dstL2 = new HashSet<>(2);
        private final Set<MinModelKey> dstCluster = new HashSet<>(2);
        private final Set<MinModelKey> dstDc = new HashSet<>(2);
        private final Set<MinModelKey> dstRp = new HashSet<>(2);
        private final Set<MinModelKey> dstVm = new HashSet<>(2);
        private final Set<MinModelKey> dstVnic = new HashSet<>(2);

        private Rule(Object id, int seqId) {
            this.id = id;
            this.seqId = seqId;
        }

        public Object getId() {
            return id;
        }

        public int seqId() {
            return seqId;
        }

        boolean isAnySrc() {
            return anySrc;
        }

        boolean isAnyDst() {
            return anyDst;
        }

        boolean isAnyTcpPort() {
            return anyTcpPort;
        }

        boolean isAnyUdpPort() {
            return anyUdpPort;
        }

        boolean isSrcInverted() {
            return invertSrc;
        }

        boolean isDstInverted() {
            return invertDst;
        }

        /**
         * Returns the map's live key view; the matching exclusive ends are the values of the same
         * map, exposed by srcIpEnds.
         */
        Collection<Long> srcIpStarts() {
            return srcIpRanges.keySet();
        }

        Collection<Long> srcIpEnds() {
            return srcIpRanges.values();
        }

        Collection<Long> srcIpPoints() {
            return srcIps;
        }

        Collection<Long> dstIpStarts() {
            return dstIpRanges.keySet();
        }

        Collection<Long> dstIpEnds() {
            return dstIpRanges.values();
        }

        Collection<Long> dstIpPoints() {
            return dstIps;
        }

        Collection<Integer> tcpPortStarts() {
            return tcpPortRanges.keySet();
        }

        Collection<Integer> tcpPortEnds() {
            return tcpPortRanges.values();
        }

        Collection<Integer> tcpPortPoints() {
            return tcpPorts;
        }

        Collection<Integer> udpPortStarts() {
            return udpPortRanges.keySet();
        }

        Collection<Integer> udpPortEnds() {
            return udpPortRanges.values();
        }

        Collection<Integer> udpPortPoints() {
            return udpPorts;
        }

        Collection<MinModelKey> srcSgPoints() {
            return srcSG;
        }

        Collection<MinModelKey> srcIPSetPoints() {
            return srcIpSet;
        }

        Collection<MinModelKey> srcL2Points() {
            return srcL2;
        }

        Collection<MinModelKey> srcClusterPoints() {
            return srcCluster;
        }

        Collection<MinModelKey> srcDcPoints() {
            return srcDc;
        }

        Collection<MinModelKey> srcRpPoints() {
            return srcRp;
        }

        Collection<MinModelKey> srcVmPoints() {
            return srcVm;
        }

        Collection<MinModelKey> srcVnicPoints() {
            return srcVnic;
        }

        Collection<MinModelKey> dstSgPoints() {
            return dstSG;
        }

        Collection<MinModelKey> dstIPSetPoints() {
            return dstIpSet;
        }

        Collection<MinModelKey> dstL2Points() {
            return dstL2;
        }

        Collection<MinModelKey> dstClusterPoints() {
            return dstCluster;
        }

        Collection<MinModelKey> dstDcPoints() {
            return dstDc;
        }

        Collection<MinModelKey> dstRpPoints() {
            return dstRp;
        }

        Collection<MinModelKey> dstVmPoints() {
            return dstVm;
        }

        Collection<MinModelKey> dstVnicPoints() {
            return dstVnic;
        }

        /**
         * A side counts as populated when any of its range maps, point sets or key sets has
         * content. Source and destination must each pass check on their own, while ports fail only
         * when both TCP and UDP fail, so TCP 443 with no UDP passes. Port checks pass false for
         * inverse because ports have no invert flag.
         */
        void validate() throws IllegalStateException {
            boolean nonEmptySrc = NullOrEmpty.isFalse(srcIpRanges) || NullOrEmpty.isFalse(srcIps) || NullOrEmpty.isFalse(srcSG)
                    || NullOrEmpty.isFalse(srcIpSet) || NullOrEmpty.isFalse(srcL2) || NullOrEmpty.isFalse(srcCluster)
                    || NullOrEmpty.isFalse(srcDc) || NullOrEmpty.isFalse(srcRp) || NullOrEmpty.isFalse(srcVm)
                    || NullOrEmpty.isFalse(srcVnic);
            boolean nonEmptyDst = NullOrEmpty.isFalse(dstIpRanges) || NullOrEmpty.isFalse(dstIps) || NullOrEmpty.isFalse(dstSG)
                    || NullOrEmpty.isFalse(dstIpSet) || NullOrEmpty.isFalse(dstL2) || NullOrEmpty.isFalse(dstCluster)
                    || NullOrEmpty.isFalse(dstDc) || NullOrEmpty.isFalse(dstRp) || NullOrEmpty.isFalse(dstVm)
                    || NullOrEmpty.isFalse(dstVnic);
            boolean nonEmptyTcpPort = NullOrEmpty.isFalse(tcpPortRanges) || NullOrEmpty.isFalse(tcpPorts);
            boolean nonEmptyUdpPorts = NullOrEmpty.isFalse(udpPortRanges) || NullOrEmpty.isFalse(udpPorts);
            if(!check(anySrc, invertSrc, nonEmptySrc)) {
                throw new IllegalStateException("bad src settings in rule " + toString());
            }
            if(!check(anyDst, invertDst, nonEmptyDst)) {
                throw new IllegalStateException("bad dst settings in rule " + toString());
            }
            boolean badTcp = !check(anyTcpPort, false, nonEmptyTcpPort);
            boolean badUdp = !check(anyUdpPort, false, nonEmptyUdpPorts);
            if (badTcp && badUdp) {
                throw new IllegalStateException("bad port settings in rule " + toString());
            }
        }

        /**
         * Any with inverse fails, any with content fails, otherwise the setting is valid only if
         * any or content is true. With any false, inverse true and content present it passes, so
         * an inverted side needs explicit criteria.
         */
        private boolean check(boolean any, boolean inverse, boolean nonEmpty) {
            if(any && inverse) {
                return false;
            }
            if(any && nonEmpty) {
                return false;
            }
            //either any is true and not inverse or non-empty.
            return any || nonEmpty;
        }

        /**
         * Turns inclusive port ranges into closed-open Guava ranges and merges each candidate with
         * the stored ranges it is connected to during one pass; closed-open ranges that merely
         * touch count as connected. For input 80-80 and 81-90, [80,81) and [81,91) touch, span to
         * [80,91) and are stored as 80 -> 91.
         */
        private void addPorts(Collection<Range> ports, Map<Integer, Integer> portRanges, Set<Integer> rulePorts) {
            Set<com.google.common.collect.Range<Integer>> intRanges = new HashSet<>(2);
            for (Range p : ports) {
                // Adding one to the inclusive end gives the exclusive bound; Range.closedOpen
                // throws IllegalArgumentException if the start exceeds end + 1.
                com.google.common.collect.Range<Integer> cand = com.google.common.collect.Range.closedOpen(p.getStart(), p.getEnd() + 1);
                Iterator<com.google.common.collect.Range<Integer>> it = intRanges.iterator();
                while (it.hasNext()) {
                    com.google.common.collect.Range<Integer> existing = it.next();
                    if (cand.isConnected(existing)) {
                        // Removing through the iterator drops each absorbed range without
                        // ConcurrentModificationException while cand widens to cover it.
                        it.remove();
                        cand = cand.span(existing);
                    }
                }
                intRanges.add(cand);
            }
            for (com.google.common.collect.Range<Integer> r : intRanges) {
                // Width is the number of ports covered, so 1 means a single port.
                int len = r.upperEndpoint() - r.lowerEndpoint();
                if (len == 1 && r.lowerEndpoint() < MIN_AGGREGATE_PORT) {
                    rulePorts.add(r.lowerEndpoint());
                } else {
                    portRanges.put(r.lowerEndpoint(), r.upperEndpoint());
                }
            }
        }

        /**
         * Same merge as addPorts on long values, except that every single-address result becomes a
         * point whatever its value: two ranges for addresses 10 and 11 merge into 10 -> 12, while
         * 10 alone becomes point 10.
         */
        private void addIps(Collection<IPNumericRange> ips, Map<Long, Long> outRanges, Set<Long> outPoints) {
            Set<com.google.common.collect.Range<Long>> ranges = new HashSet<>(2);
            for (IPNumericRange p : ips) {
                // The 1L operand makes the exclusive end a long sum, matching the Range<Long>
                // being built.
                com.google.common.collect.Range<Long> nr = com.google.common.collect.Range.closedOpen(p.getStart(), 1L + p.getEnd());
                for (Iterator<com.google.common.collect.Range<Long>> i = ranges.iterator(); i.hasNext(); ) {
                    com.google.common.collect.Range<Long> r = i.next();
                    if (nr.isConnected(r)) {
                        i.remove();
                        nr = nr.span(r);
                    }
                }
                ranges.add(nr);
            }
            for (com.google.common.collect.Range<Long> r : ranges) {
                long len = r.upperEndpoint() - r.lowerEndpoint();
                if (len == 1L) {
                    outPoints.add(r.lowerEndpoint());
                } else {
                    outRanges.put(r.lowerEndpoint(), r.upperEndpoint());
                }
            }
        }

        /**
         * Lists every flag and collection; validate embeds this text in its exception messages so
         * a failing rule can be inspected.
         */
        @Override public String toString() {
            return "Rule{" +
                    "id='" + id + '\'' +
                    ", seqId=" + seqId +
                    ", anySrc=" + anySrc +
                    ", anyDst=" + anyDst +
                    ", anyTcpPort=" + anyTcpPort +
                    ", anyUdpPort=" + anyUdpPort +
                    ", invertSrc=" + invertSrc +
                    ", invertDst=" + invertDst +
                    ", srcIpRanges=" + srcIpRanges +
                    ", dstIpRanges=" + dstIpRanges +
                    ", tcpPortRanges=" + tcpPortRanges +
                    ", udpPortRanges=" + udpPortRanges +
                    ", srcIps=" + srcIps +
                    ", dstIps=" + dstIps +
                    ", tcpPorts=" + tcpPorts +
                    ", udpPorts=" + udpPorts +
                    ", srcSG=" + srcSG +
                    ", srcIpSet=" + srcIpSet +
                    ", srcL2=" + srcL2 +
                    ", srcCluster=" + srcCluster +
                    ", srcDc=" + srcDc +
                    ", srcRp=" + srcRp +
                    ", srcVm=" + srcVm +
                    ", srcVnic=" + srcVnic +
                    ", dstSG=" + dstSG +
                    ", dstIpSet=" + dstIpSet +
                    ", dstL2=" + dstL2 +
                    ", dstCluster=" + dstCluster +
                    ", dstDc=" + dstDc +
                    ", dstRp=" + dstRp +
                    ", dstVm=" + dstVm +
                    ", dstVnic=" + dstVnic +
                    '}';
        }
    }
}
