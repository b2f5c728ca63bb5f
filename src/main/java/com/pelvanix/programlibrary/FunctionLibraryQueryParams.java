/*
 * Keeps a ResourceManager and a FlowStore in static fields that other code reads through the
 * static getters. It also defines QueryBase, a generic query-parameter holder with a timestamp, a
 * time-series filter and a typed context. getResourceManager returns null until initialize has run
 * or after clear. initialize also runs TransformFunctionLibrary.initialize().
 */
package com.pelvanix.programlibrary;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.flowstore.FlowStore;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Does injection by static variable.
//TODO: Use AutoValue to generate query param classes
//TODO: Throw exception on setting context which is not of class type "QueryBase"
public class FunctionLibraryQueryParams {

    public static Logger logger = LoggerFactory.getLogger("com.pelvanix.programs." + FunctionLibraryQueryParams.class.getSimpleName());

    private static ResourceManager resourceManager;
    private static FlowStore flowStore;


    /**
     * Stores the resource manager before initializing TransformFunctionLibrary, so that step can
     * already read it. The executor argument is not kept.
     */
    public static void initialize(ResourceManager resourceManager, ExecutorService executorService) {
        FunctionLibraryQueryParams.resourceManager = resourceManager;
        // Initialize query params here
        TransformFunctionLibrary.initialize();
    }

    @VisibleForTesting
    public static void clear() {
        // Resets only the resource manager. The flow store stays set until setFlowStore is called
        // again.
        resourceManager = null;
    }

    public static ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Set separately from initialize. getFlowStore returns null until this is called.
     */
    public static void setFlowStore(FlowStore flowStore) {
        FunctionLibraryQueryParams.flowStore = flowStore;
    }

    public static FlowStore getFlowStore() {
        return flowStore;
    }

    /**
     * Holds value-equal query parameters: two instances are equal when their class, timestamp,
     * context and filter all match.
     */
    public static class QueryBase<T> {
        /**
         * Package-private with no initializer, so it is 0 until setTimeStamp is called.
         */
        long timeStamp;
        protected T context;
        private TimeSeriesFilter timeSeriesFilter;

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public TimeSeriesFilter getTimeSeriesFilter() {
            return timeSeriesFilter;
        }

        public void setTimeSeriesFilter(TimeSeriesFilter timeSeriesFilter) {
            this.timeSeriesFilter = timeSeriesFilter;
        }

        public T getContext() {
            return context;
        }

        public void setContext(T context) {
            this.context = context;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Compares exact classes, so a subclass instance never equals a plain QueryBase even
            // with identical fields.
            if (o == null || getClass() != o.getClass()) return false;

            QueryBase<?> queryBase = (QueryBase<?>) o;

            if (timeStamp != queryBase.timeStamp) return false;
            if (context != null ? !context.equals(queryBase.context) : queryBase.context != null) return false;
            return timeSeriesFilter != null ? timeSeriesFilter.equals(queryBase.timeSeriesFilter) : queryBase.timeSeriesFilter == null;

        }

        @Override
        public int hashCode() {
            // A null context or filter counts as 0, matching the null handling in equals.
            int result = context != null ? context.hashCode() : 0;
            // Folds the 64-bit timestamp into an int by XORing its high and low halves. For
            // example, 0x100000001 XOR 0x1 gives 0x100000000, which casts to 0.
            result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
            result = 31 * result + (timeSeriesFilter != null ? timeSeriesFilter.hashCode() : 0);
            return result;
        }
    }
}
