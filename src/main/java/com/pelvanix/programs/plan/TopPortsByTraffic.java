/*
 * Builds the rows for a top-ports list applet, one record per port, each holding PORT, FLOW_COUNT
 * and TOTAL_BYTES fields. computeTopPortsByTraffic gets its numbers from a group-by flow search
 * over the scope. computeTopPortsByTrafficViaGraph reads them from a precomputed map of
 * per-port-range flow info. Both paths turn a port or port range into its IANA display name
 * through portInfoHelper. Both attach a drill-down flow query, chosen by the scope's object type,
 * to the FLOW_COUNT field only.
 */
package com.pelvanix.programs.plan;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.datacontracts.troubleshoot.ListApplet;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.plan2.PortFlowInfo;
import com.pelvanix.plan2.Query;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.AggregateSeries;
import com.pelvanix.query.runner.QueryNode;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPortsByTraffic {

    private static final Logger logger = LoggerFactory.getLogger(TopPortsByTraffic.class);
    /**
     * Format arguments are port display name, document id, start and end timestamp.
     */
    private static final String FLOW_QUERY_TEMPLATE = "flows where port.ianaPortDisplay = '%s' and __document_id in ('%s') between timestamp %s and timestamp %s";
    /**
     * The scope key fills both the source and the destination model-key slots, so it is passed
     * twice.
     */
    private static final String FLOW_QUERY_TEMPLATE_MK = "flows where port.ianaPortDisplay = '%s' and (allSrcModelKey = '%s' or allDstModelKey = '%s') between timestamp %s and timestamp %s";
    /**
     * Takes no scope argument: only the port display name and the two timestamps, in that order.
     */
    private static final String FLOW_QUERY_TEMPLATE_ALL = "flows where " + PlanConstants.PLANNING_INCLUSION_CLAUSE + " and " + "port.ianaPortDisplay" +
            " = '%s' between timestamp %s and timestamp %s";
    /**
     * Stays null when the one-argument constructor is used, so computeTopPortsByTraffic needs an
     * instance built with SearchUtils.
     */
    @Nullable
    private SearchUtils searchUtils = null;
    private final int customerId;
    private final PortInfoHelper portInfoHelper = PortInfoHelper.get("port_info.configuration");

    public TopPortsByTraffic(SearchUtils searchUtils, int customerId) {
        this.searchUtils = searchUtils;
        this.customerId = customerId;
    }

    public TopPortsByTraffic(int customerId) {
        this.customerId = customerId;
    }

    /**
     * Uses only the first key of args.arg1 as the scope and args.lowerBound and args.upperBound as
     * the time window. Any failure, including the blocking wait on the search, is logged and
     * rethrown wrapped in RuntimeException.
     */
    public List<ListApplet.Record> computeTopPortsByTraffic(ScopeArgs args) {

        try {
            long startTs = args.lowerBound;
            long endTs = args.upperBound;

            // Asks the search for at most 100 port groups ordered by summed bytes, so rows come
            // back in that order and cap at 100.
            String flowGroupByQuery = String.format("flows where __document_id in ('%s') group by port order by sum(Bytes) limit 100", args.arg1.key.get(0));

            ListenableFuture<SearchUtils.QueryResult> results = searchUtils.runSearch(customerId, flowGroupByQuery, startTs, endTs, false);

            // get() blocks until the search finishes.
            List<QueryNode.GroupByResult.Entry> portGroupedEntries = results.get().groupByResult.entries;

            List<ListApplet.Record> rows = Lists.newArrayList();
            portGroupedEntries.forEach(portGroupEntry -> {
                ListApplet.Record portRecord = new ListApplet.Record();
                // The group value is a port or a range string such as "8000-8080" and is cast to
                // String.
                String portIanaDisplayName = getIanaDisplayName((String) portGroupEntry.value);
                ListApplet.Field portField = getField("PORT", portIanaDisplayName, "");

                String scope = args.arg1.key.get(0);
                String flowQuery;
                // 10301: workload scope, queried by document id
                if (new ModelKey(scope).getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE) {
                    flowQuery = String.format(FLOW_QUERY_TEMPLATE, portIanaDisplayName, scope, startTs, endTs);
                } else {
                    flowQuery = String.format(FLOW_QUERY_TEMPLATE_MK, portIanaDisplayName, scope, scope, startTs, endTs);
                }
                ListApplet.Field flowCountField = getField("FLOW_COUNT", String.valueOf(portGroupEntry.count), flowQuery);

                // Stays 0 when the group has no summed-bytes aggregate for the total-bytes
                // property.
                long flowBytes = 0;
                Set<Map.Entry<AggregateSeries.Spec, AggregateSeries.Data>> metricEntries = portGroupEntry.aggregates2.entrySet();
                Optional<Map.Entry<AggregateSeries.Spec, AggregateSeries.Data>> metric = metricEntries.stream()
                        .filter((metricEntry) -> metricEntry.getKey().property.equals("flow.totalBytes.delta.summation.bytes"))
                        .findFirst();
                if (metric.isPresent()) {
                    // Takes the SUM aggregate through Number, so any numeric box converts to long.
                    flowBytes = ((Number) metric.get().getValue().aggs.get("SUM")).longValue();
                }
                ListApplet.Field bytesField = getField("TOTAL_BYTES", String.valueOf(flowBytes), "");

                portRecord.fields.addAll(Lists.newArrayList(portField, flowCountField, bytesField));
                rows.add(portRecord);
            });

            return rows;

        } catch (Exception e) {
            logger.error("Error executing the query for port applet.", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds one row per map entry in the map's iteration order, with no sorting or limit. Flow
     * count and bytes come straight from each PortFlowInfo, and the time clause only feeds the
     * drill-down query.
     */
    public List<ListApplet.Record> computeTopPortsByTrafficViaGraph(String scope, Long2ObjectMap<PortFlowInfo> portFlowInfoMap, Query.TimeClause tc) {
        long startTs = tc.getLowerBound();
        long endTs = tc.getUpperBound();
        List<ListApplet.Record> rows = Lists.newArrayList();
        portFlowInfoMap.forEach((portRange, portFlowInfo) -> {
            ListApplet.Record portRecord = new ListApplet.Record();
            // The long key is split into the two ints passed to getIanaPortDisplay as start and
            // end port.
            String portIanaDisplayname = portInfoHelper.getIanaPortDisplay(ByteUtils.getLeftInt(portRange), ByteUtils.getRightInt((portRange)));
            ListApplet.Field portField = getField("PORT", portIanaDisplayname, "");

            String flowQuery;
            // 10301: workload scope; 554: the system-wide group covering all flows
            if (new ModelKey(scope).getObjectType() == ObjectType.WORKLOAD_SCOPE_VALUE) {
                flowQuery = String.format(FLOW_QUERY_TEMPLATE, portIanaDisplayname, scope, startTs, endTs);
            } else if (new ModelKey(scope).getObjectType() == ObjectType.SECURITY_ALL_VALUE){
                flowQuery = String.format(FLOW_QUERY_TEMPLATE_ALL, portIanaDisplayname,startTs, endTs);
            } else {
                flowQuery = String.format(FLOW_QUERY_TEMPLATE_MK, portIanaDisplayname, scope, scope, startTs, endTs);
            }

            ListApplet.Field flowCountField = getField("FLOW_COUNT", String.valueOf(portFlowInfo.getFlows()), flowQuery);
            ListApplet.Field bytesField = getField("TOTAL_BYTES", String.valueOf(portFlowInfo.getBytes()), "");

            portRecord.fields.add(portField);
            portRecord.fields.add(flowCountField);
            portRecord.fields.add(bytesField);
            rows.add(portRecord);

        });
        return rows;
    }

    /**
     * A value with a dash is read as start-end: "8000-8080" gives 8000 and 8080. A plain value
     * gives a single-port range: "443" gives 443 and 443. Non-numeric parts make parseInt throw.
     */
    private String getIanaDisplayName(String value) {
        int portStart, portEnd;
        if (value.indexOf('-') != -1) {
            String[] parts = value.split("-");
            portStart = Integer.parseInt(parts[0]);
            portEnd = Integer.parseInt(parts[1]);
        } else {
            portStart = Integer.parseInt(value);
            portEnd = portStart;
        }
        return portInfoHelper.getIanaPortDisplay(portStart, portEnd);
    }

    /**
     * Fields without a drill-down are given an empty string as backing query rather than null.
     */
    private ListApplet.Field getField(String name, String value, String query) {
        ListApplet.Field field = new ListApplet.Field();
        field.name = name;
        field.value = value;
        field.backingQuery = query;
        return field;

    }
}
