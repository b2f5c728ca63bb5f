/*
 * Result of combine that holds either the merged buckets or a query exception; each constructor
 * sets only one field and leaves the other null.
 */
package com.pelvanix.programs.analytics.networkperf;

import com.pelvanix.computegrid.task.NetworkPerformanceJobOutput;
import com.pelvanix.datacontracts.analytics.FlowSankeyResponse;

import java.util.ArrayList;

public class NetworkPerformanceTaskOutput {
    public ArrayList<FlowSankeyResponse.Bucket> buckets;
    public NetworkPerformanceJobOutput.QueryException exception;
    
    NetworkPerformanceTaskOutput(ArrayList<FlowSankeyResponse.Bucket> buckets) {
        this.buckets = buckets;
    }
    
    NetworkPerformanceTaskOutput(NetworkPerformanceJobOutput.QueryException exception) {
        this.exception = exception;
    }
}
