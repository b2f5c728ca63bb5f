/*
 * Static helpers for topology work: one builds a query context for program-driven queries in UTC,
 * and one turns a LimitExceededException into a graph error that carries its count and limit.
 */
package com.pelvanix.plan2.topology;

import com.pelvanix.model.graph.Graph;
import com.pelvanix.query.parser.QueryContext;

import org.joda.time.DateTimeZone;

/**
 * Utils for managing app topology and plan2
 */
public final class AppTopologyUtils {


    /**
     * These are the property keys under which the error built below reports the exception's
     * observed count and its limit.
     */
    private static final String APP_FLOWS_COUNT = "app.flows.count";
    private static final String APP_FLOWS_LIMIT = "app.flows.limit";

    /**
     * Build a query context that is mostly geared towards an automated program.
     */
    public static QueryContext getQueryContext() {
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setIncludeModelKeyOnly(true);
        context.setIncludeFacets(false);
        context.setDisableImplicitSort(true);
        context.setMaxDocIdCountForProj(0);
        return context;
    }


    /**
     * Maps the exception's value to the count key and its limit to the limit key, so a count of
     * 120 against a limit of 100 gives an APP_FLOW_LIMIT_ERROR carrying both numbers.
     */
    public static Graph.Error getAppTopologyError(LimitExceededException e){
        Graph.Error appFlowLimitError = new Graph.Error(Graph.ErrorStatus.APP_FLOW_LIMIT_ERROR);
        appFlowLimitError.addProperty(APP_FLOWS_COUNT, e.value);
        appFlowLimitError.addProperty(APP_FLOWS_LIMIT, e.limit);
        return appFlowLimitError;
    }

}
