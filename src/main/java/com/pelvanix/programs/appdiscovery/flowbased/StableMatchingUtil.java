/*
 * Pairs clusters of an existing grouping with clusters of a new grouping by stable matching. The
 * constructor scores each overlapping old/new pair once and stores that score in two preference
 * multimaps, one ranked per old cluster and one per new cluster. getClusterMatching lets old
 * clusters propose best-first. It uses prefers to let a new cluster choose between two suitors,
 * then keeps only matches whose score exceeds the threshold.
 */
package com.pelvanix.programs.appdiscovery.flowbased;

import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class StableMatchingUtil {

    private static final double SMOOTHING_PARAMETER = 0.0001;
    private double matchingThreshold;
    /**
     * Ordered by ClusterScore.compareTo, so each old cluster's set iterates from highest score
     * down.
     */
    final SortedSetMultimap<String, ClusterScore> partition1Preference = TreeMultimap.create();
    final SortedSetMultimap<String, ClusterScore> partition2Preference = TreeMultimap.create();

    public StableMatchingUtil(SetMultimap<String, String> existingAppMembersMap,
            SetMultimap<String, String> newAppMembersMap, double matchingThreshold) {

        this.matchingThreshold = matchingThreshold;
        for (String oldAppKey : existingAppMembersMap.keySet()) {
            Set<String> oldAppMembers = existingAppMembersMap.get(oldAppKey);
            double oldAppMembersSize = oldAppMembers.size();

            for (String newAppKey : newAppMembersMap.keySet()) {
                Set<String> newAppMembers = newAppMembersMap.get(newAppKey);
                Set<String> commonMembers = Sets.intersection(oldAppMembers, newAppMembers);
                double commonMembersSize = commonMembers.size();

                // Disjoint pairs are never stored, so a cluster with no overlap anywhere gets no
                // preference entry and takes no part in matching.
                if (commonMembersSize > 0) {
                    double newAppMembersSize = newAppMembers.size();

                    // Smoothed harmonic mean of precision and recall
                    double precision = commonMembersSize / oldAppMembersSize;
                    double recall = commonMembersSize / newAppMembersSize;
                    // Example: 4 old members, 2 new, 2 shared gives precision 0.5, recall 1.0,
                    // score 1.0 / 1.5001, about 0.667; a perfect match scores 2 / 2.0001, just
                    // under 1.
                    double score = (2 * precision * recall) / (precision + recall + SMOOTHING_PARAMETER);
                    partition1Preference.put(oldAppKey, new ClusterScore(newAppKey, score));
                    // The same score goes into the new cluster's list, so both sides rank a pair
                    // by one value.
                    partition2Preference.put(newAppKey, new ClusterScore(oldAppKey, score));
                }
            }
        }
    }

    public Map<String, String> getClusterMatching() {
        // Null means unmatched; only old clusters with at least one overlap are entered.
        Map<String, String> partition1Matches = new HashMap<>();
        for (String partition1Key : this.partition1Preference.keySet()) {
            partition1Matches.put(partition1Key, null);
        }

        // Keyed by new cluster; the value holds the old partner and the pair's score, which the
        // threshold filter reads.
        Map<String, ClusterScore> partition2Matches = new HashMap<>();

        boolean continueProcessing = true;
        // Repeats full passes until a pass makes no assignment; each unmatched old cluster walks
        // its list best-first, taking a free new cluster or displacing a partner the new cluster
        // ranks lower.
        while (continueProcessing) {
            continueProcessing = false;
            for (String part1Cluster : partition1Matches.keySet()) {
                if (partition1Matches.get(part1Cluster) != null)
                    continue;

                SortedSet<ClusterScore> prefList = this.partition1Preference.get(part1Cluster);
                for (ClusterScore preference : prefList) {
                    if (!partition2Matches.containsKey(preference.cluster)) {
                        partition2Matches.put(preference.cluster, new ClusterScore(part1Cluster, preference.score));
                        partition1Matches.put(part1Cluster, preference.cluster);
                        continueProcessing = true;
                        break;

                    } else {
                        ClusterScore currMatch = partition2Matches.get(preference.cluster);
                        if (prefers(preference.cluster, currMatch.cluster, part1Cluster)) {
                            partition2Matches.put(preference.cluster, new ClusterScore(part1Cluster, preference.score));
                            partition1Matches.put(part1Cluster, preference.cluster);
                            // The displaced old cluster is unmatched again and gets another try on
                            // a later pass.
                            partition1Matches.put(currMatch.cluster, null);
                            continueProcessing = true;
                            break;
                        }
                    }
                }
            }
        }

        Map<String, String> finalAppMapping = new HashMap<>();
        for (Map.Entry<String, ClusterScore> mappingEntry : partition2Matches.entrySet()) {
            ClusterScore clusterScore = mappingEntry.getValue();
            // Strictly greater, so a score equal to the threshold is dropped; filtering after
            // matching means a low-scoring pair still blocked both partners from other matches.
            if (clusterScore.score > matchingThreshold) {
                finalAppMapping.put(mappingEntry.getKey(), clusterScore.cluster);
            }
        }

        return finalAppMapping;
    }

    /**
     * Walks the new cluster's best-first list and answers by whichever old cluster appears first;
     * if neither appears, the current match stays.
     */
    private boolean prefers (String part2Cluster, String part1ClusterOld, String part1ClusterNew) {
        SortedSet<ClusterScore> preferenceList = this.partition2Preference.get(part2Cluster);
        for (ClusterScore clusterScore : preferenceList) {
            if (clusterScore.cluster.equals(part1ClusterOld)) return false;
            if (clusterScore.cluster.equals(part1ClusterNew)) return true;
        }

        return false;
    }

    static class ClusterScore implements Comparable<ClusterScore>{
        final String cluster;
        final double score;

        public ClusterScore(String cluster, double score) {
            this.cluster = cluster;
            this.score = score;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                ClusterScore that = (ClusterScore) o;
                if (Double.compare(that.score, score) != 0) {
                    return false;
                } else {
                    return this.cluster != null ? this.cluster.equals(that.cluster) : that.cluster == null;
                }
            }
        }

        @Override
        public int hashCode() {
            int result = this.cluster != null ? this.cluster.hashCode() : 0;
            long temp = Double.doubleToLongBits(this.score);
            result = 31 * result + (int)(temp ^ temp >>> 32);
            return result;
        }

        @Override
        public int compareTo(ClusterScore o) {
            int ret = Double.compare(o.score, this.score);
            // Reversed operands order by descending score, then descending cluster name, giving
            // equal scores a fixed order.
            return ret != 0 ? ret : o.cluster.compareTo(this.cluster);
        }
    }
}
