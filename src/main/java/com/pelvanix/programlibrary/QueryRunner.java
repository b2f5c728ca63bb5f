/*
 * Runs search queries through SearchUtils for one customer, either collecting the matching
 * entities' model keys or reading the total hit count of a "count of" query. Both paths build a
 * QueryContext, start the search and wait for its result with get(), so each call returns only
 * after the search finishes.
 */
package com.pelvanix.programlibrary;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QueryRunner {

   public Set<ModelKey> runQuery(String searchQuery, SearchUtils searchUtils, int customerId,
         long time) throws Exception {
      // Used by NSXTTopologyService.getAllMks; passes true so implicit sort is disabled.
      return runQuery(searchQuery, searchUtils, customerId, time, true);
   }

   public Set<ModelKey> runQuery(String searchQuery, SearchUtils searchUtils, int customerId,
         long time, boolean disableImplicitSort) throws Exception {

      Set<ModelKey> result = new HashSet<>();

      QueryContext context = QueryContext.create(DateTimeZone.UTC);
      context.setQuerySource(QueryContext.QuerySource.PROGRAM);
      context.setDisableImplicitSort(disableImplicitSort);
      context.setIncludeFacets(false);
      context.setIncludeModelKeyOnly(true);
      // A time of 0 leaves the context without a time range; any other value, read by DateTime as
      // epoch milliseconds, becomes a range whose start and end are the same instant.
      if (time != 0) {
         DateTime dateTime = new DateTime(time);
         context.setTimeRange(new TimeRange(dateTime, dateTime));
      }

      // Without SearchUtils no search is made and an empty set is returned, just as for a null
      // result or empty DocIds.
      if (searchUtils != null) {
         SearchUtils.QueryResult queryResult = searchUtils
               .runSearch(customerId, searchQuery, Collections.emptySet(), context).get();
         if (queryResult == null) {
            return result;
         }
         DocIds elements = queryResult.getDocIds();
         if (DocIds.isNullOrEmpty(elements)) {
            return result;
         }
         return DocIds.toMksSet(elements);
      }

      return result;
   }

   /**
    * Returns the number of entities matching the given query.
    */
   public Integer getSearchCountResult(int cid, String onDemandEntityQuery, SearchUtils searchUtils,
         long time, QueryContext.QuerySource source) throws Exception {

      // For example "vm where x" becomes "count of vm where x", and the search's totalHits is
      // returned as the count.
      String countQuery = String.format("count of %s", onDemandEntityQuery);
      QueryContext context = searchUtils.createContext(true, time);
      context.setQuerySource(source);
      SearchUtils.QueryResult result = searchUtils.runSearch(cid, countQuery, null, context, 0, 0).get();
      return result.totalHits;
   }

}
