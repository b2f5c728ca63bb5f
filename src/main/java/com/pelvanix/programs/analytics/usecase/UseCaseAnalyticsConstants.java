/*
 * Static lookup data for SD-WAN use-case analytics. It covers the entity-selection query for each
 * scope, the metric name behind each metric threshold id with a reverse lookup, the intent names,
 * labels for impact status and violation durations in minutes. The object-type sets to ignore, one
 * common and one per intent, are built once in the static initialiser and keyed by intent name, so
 * they stay consistent with the Intent enum.
 */
package com.pelvanix.programs.analytics.usecase;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UseCaseAnalyticsConstants {

    public static class SDWanConstants {
        /**
         * Each scope carries the search query text that selects its entities; the wireless scope
         * matches either of two networkType values.
         */
        public enum ScopeId {

            SCOPE_ALL_UPLINKS ("sdwan link where edge is set"),
            SCOPE_ALL_INTERNET_UPLINKS ( "sdwan link where edge is set and networkMode = 'NETWORKMODE_PUBLIC'"),
            SCOPE_ALL_MPLS_UPLINKS ( "sdwan link where edge is set and networkMode = 'NETWORKMODE_PRIVATE'"),
            SCOPE_ALL_WIRELESS_UPLINKS ( "sdwan link where edge is set and (networkType = 'WIRELESS' or networkType = 'WIFI')"),
            SCOPE_ALL_EDGE_APPLICATIONS ( "sdwan edge application where edge is set and application is set"),
            SCOPE_ALL_LINK_APPLICATIONS ( "sdwan link application where edge is set and application is set");

            public final String query;

            ScopeId(String query) {
                this.query = query;
            }
        }

        /**
         * Each id is bound to exactly one metric name, and the constant name is the Intent name
         * plus a MetricThreshold index. Metric names must stay unique because fromMetricName
         * returns the first constant whose name matches.
         */
        public enum ScopeMetricId {
            EDGE_UPLINK_UTILISATION_MetricThreshold1("velocloud.utilization.absolute.average.percent"),
            EDGE_UPLINK_UTILISATION_MetricThreshold2("velocloud.avgThroughput.rate.average.bitsPerSecond"),
            LINK_METERING_MetricThreshold1("velocloud.totalBytes.delta.summation.bytes"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold1("velocloud.voiceScore.absolute.average.number"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold2("velocloud.videoScore.absolute.average.number"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold3("velocloud.transScore.absolute.average.number"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold4("velocloud.latencyRx.absolute.average.millisecond"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold5("velocloud.latencyTx.absolute.average.millisecond"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold6("velocloud.jitterRx.absolute.average.millisecond"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold7("velocloud.jitterTx.absolute.average.millisecond"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold8("velocloud.pctLossRx.absolute.average.percent"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold9("velocloud.pctLossTx.absolute.average.percent"),
            EDGE_UPLINK_PERFORMANCE_MetricThreshold10("velocloudlink.state.rate.average.percent"),
            APPLICATION_PERFORMANCE_MetricThreshold1("velocloudl7app.packetDrop.ratio.average.percent"),
            APPLICATION_PERFORMANCE_MetricThreshold2("velocloud.tcpRtt.absolute.maximum.microsecond"),

            APPLICATION_UTILISATION_MetricThreshold1 ("sdwan.avgThroughput.rate.average.bitsPerSecond"),
            APPLICATION_UTILISATION_MetricThreshold2 ("sdwan.utilization.absolute.average.percent");


            ;

            public final String metricName;

            public String getMetricName() {
                return metricName;
            }

            ScopeMetricId(String metricName) {
                this.metricName=metricName;
            }
            /**
             * Scans values() in declaration order and compares with equals, so matching is exact
             * and case-sensitive. For example, "sdwan.utilization.absolute.average.percent" yields
             * APPLICATION_UTILISATION_MetricThreshold2. A null or empty name, or a name that
             * matches no constant, throws IllegalArgumentException with no message.
             */
            public static ScopeMetricId fromMetricName(String metricName) {
                if(NullOrEmpty.isTrue(metricName)) {
                    throw new IllegalArgumentException();
                }
                for(ScopeMetricId id  : ScopeMetricId.values()) {
                    if (id.getMetricName().equals(metricName)) {
                        return id;
                    }
                }
                throw new IllegalArgumentException();
            }
        }

        /**
         * These names are the prefixes of the ScopeMetricId constants and the string keys of
         * objTypesToIgnorePerIntent.
         */
        public enum Intent {
            EDGE_UPLINK_UTILISATION, EDGE_UPLINK_PERFORMANCE, APPLICATION_PERFORMANCE, APPLICATION_UTILISATION, LINK_METERING;

            /**
             * Matches on name() exactly. A null or unknown value finds no match, because
             * equals(null) is false, and throws with the value in the message, for example
             * "Incorrect intent: null".
             */
            public static Intent byValue(String intent) {
                for (final Intent v : values()) {
                    if (v.name().equals(intent)) {
                        return v;
                    }
                }
                throw new IllegalArgumentException("Incorrect intent: " + intent);
            }
        }

        public enum LinkMetric {
            velocloud_utilization_absolute_average_percent,
            velocloud_bps_rate_average_bitsPerSecond
        }

        /**
         * Each constant carries a human-readable label, for example "Impacted Entities".
         */
        public enum ImpactStatus {
            IMPACTED_ENTITIES("Impacted Entities"),
            OTHER_ENTITIES("Other Entities");

            public final String impactStatus;

            ImpactStatus(String impactStatus){
                this.impactStatus = impactStatus;
            }

        }
    }

    /**
     * Raw object-type numbers ignored for every intent. Only the reference is final; the set is a
     * plain HashSet filled once in the static block.
     */
    public static final Set<Integer> commonObjTypesToIgnore;
    /**
     * Keyed by Intent.name() strings rather than enum values, and every one of the five intents
     * gets an entry. get with any other string returns null.
     */
    public static final Map<String, Set<Integer>> objTypesToIgnorePerIntent;

    static {
        commonObjTypesToIgnore = new HashSet<>();
        commonObjTypesToIgnore.add(573);
        commonObjTypesToIgnore.add(577);
        commonObjTypesToIgnore.add(2500);

        // Link and edge intents ignore enterprise and edge types. Both application intents also
        // ignore destination services, and application utilisation additionally ignores links.
        objTypesToIgnorePerIntent = new HashMap<>();
        objTypesToIgnorePerIntent.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.LINK_METERING.name(),
                Sets.newHashSet(ObjectType.VELOCLOUD_ENTERPRISE_VALUE, ObjectType.VELOCLOUD_EDGE_VALUE));
        objTypesToIgnorePerIntent.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_PERFORMANCE.name(),
                Sets.newHashSet(ObjectType.VELOCLOUD_ENTERPRISE_VALUE, ObjectType.VELOCLOUD_EDGE_VALUE));
        objTypesToIgnorePerIntent.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.EDGE_UPLINK_UTILISATION.name(),
                Sets.newHashSet(ObjectType.VELOCLOUD_ENTERPRISE_VALUE, ObjectType.VELOCLOUD_EDGE_VALUE));
        objTypesToIgnorePerIntent.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.APPLICATION_UTILISATION.name(),
                Sets.newHashSet(ObjectType.VELOCLOUD_ENTERPRISE_VALUE, ObjectType.VELOCLOUD_EDGE_VALUE, ObjectType.VELOCLOUD_DESTINATION_SERVICE_VALUE, ObjectType.VELOCLOUD_LINK_VALUE));
        objTypesToIgnorePerIntent.put(UseCaseAnalyticsConstants.SDWanConstants.Intent.APPLICATION_PERFORMANCE.name(),
                Sets.newHashSet(ObjectType.VELOCLOUD_ENTERPRISE_VALUE, ObjectType.VELOCLOUD_EDGE_VALUE, ObjectType.VELOCLOUD_DESTINATION_SERVICE_VALUE));
    }

    /**
     * Violation windows of 5, 15, 30 and 60 minutes, read through violationInMins.
     */
    public enum AnalyticsAnaViolationId {
        VIOLATION_DURATION_FIVE_MINUTES(5), VIOLATION_DURATION_FIFTEEN_MINUTES(15), VIOLATION_DURATION_THIRTY_MINUTES(30),
        VIOLATION_DURATION_SIXTY_MINUTES(60);

        public final int violationInMins;

        AnalyticsAnaViolationId(int violationInMins) {
            this.violationInMins=violationInMins;
        }
    }
}
