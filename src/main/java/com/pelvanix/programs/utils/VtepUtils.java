/*
 * Builds a multimap from VTEP IP address to the model keys of vmknics by running search queries
 * and reading the IP field of each hit. The set-based builder splits the IPs into groups of 200,
 * turns each group into an OR query and passes it to the string-based builder. That builder pages
 * through the results 10000 at a time and merges every page through
 * populateVtepIpToVmknicModelKeyMap. Callers build the map once and then look entries up with
 * findVmknicByVtepIpAddressFromMap, which reads only the map passed to it.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VtepUtils {
    public static final Logger logger  = LoggerFactory.getLogger(VtepUtils.class);

    private final ISession           session;
    private final SearchUtils searchUtils;

    public VtepUtils(@Nonnull final ISession session,
                     @Nonnull final SearchUtils searchUtils) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(searchUtils, "SearchUtils");
        this.session = session;
        this.searchUtils = searchUtils;
    }

    /**
     * @return map of vtep IP address to ModelKey of VMknic
     */
    public ListMultimap<String, ModelKey> getVtepIpToVmknicMap(int customerId, Set<String> ipAddresses) {
        logger.info("Populating vtepIp to VMknic map for given ipAddresses");
        ListMultimap<String, ModelKey> vtepIpToVmknicModelKeyMap = ArrayListMultimap.create();

        // Maximum number of ip filters in a single query.
        int maxNumOfFiltersForInClause = 200;

        // Split the ip addresses into batches so each query's OR clause stays small
        List<List<String>> batches = Lists.partition(Lists.newArrayList(ipAddresses), maxNumOfFiltersForInClause);
        // For example, 450 IPs give batches of 200, 200 and 50, so three queries run; an empty set
        // gives no batches, no query and an empty map.
        for (List<String> batch : batches) {

            if (batch.isEmpty()) {
                continue;
            }

            // i counts the terms so that " or " goes only between them: IPs A and B give "vmknics
            // where  virtualNicParent...ipAddress = A or  virtualNicParent...ipAddress = B".
            int i = 0;
            StringBuilder sb = new StringBuilder();
            sb.append("vmknics where ");

            for (String ip : batch) {

                if (i > 0) {
                    sb.append(" or ");
                }
                sb.append(" virtualNicParent.numberednetworkinterfaceParent.ipAddresses.ipAddress = ").append(ip);
                ++i;

            }
            vtepIpToVmknicModelKeyMap.putAll(getVtepIpToVmknicMap(customerId, sb.toString() ));
        }

        return vtepIpToVmknicModelKeyMap;
    }

    public ListMultimap<String, ModelKey> getVtepIpToVmknicMap(int customerId, String queryString) {
        logger.info("Populating vtepIp to Vmknic map");

        try {
            ListMultimap<String, ModelKey> vtepIpToVmknicModelKeyMultimap = ArrayListMultimap.create();

            // Fetch results in pages of 10000
            int batchSize = 10000;
            int startIndex = 0;
            QueryContext context = QueryContext.create(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setIncludeFacets(false);
            context.setIncludeImplicitFacets(false);
            // The first page is fetched before the loop because its totalHits decides how many
            // more pages are needed; get() blocks until the search finishes.
            SearchUtils.QueryResult result = searchUtils.runSearch(customerId, queryString, null, context, startIndex, batchSize).get();
            populateVtepIpToVmknicModelKeyMap(result, vtepIpToVmknicModelKeyMultimap);

            int totalHits = result.totalHits;
            logger.info("TotalHits = {} for customerId = {}", totalHits, customerId);
            startIndex += batchSize;
            // With totalHits 25000 the loop fetches start 10000 and 20000 and stops at 30000; with
            // 10000 or fewer hits it does not run.
            for (; startIndex < totalHits; startIndex += batchSize) {
                result = searchUtils.runSearch(customerId, queryString, null, context, startIndex, batchSize).get();
                populateVtepIpToVmknicModelKeyMap(result, vtepIpToVmknicModelKeyMultimap);
            }
            return vtepIpToVmknicModelKeyMultimap;
        } catch (Exception e) {
            logger.error(String.format("Error in getting vtepIp to Vmknic modelkey map"), e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones,
            // such as those from get(), in a RuntimeException, so callers see no checked
            // exception.
            throw Throwables.propagate(e);
        }
    }
    /**
     * Adds one entry per hit whose IP field has a value, keyed by the first value the set's
     * iterator yields and mapped to a ModelKey built from cid, ot and oid; hits with no IP value
     * are skipped.
     */
    private void populateVtepIpToVmknicModelKeyMap(SearchUtils.QueryResult result, ListMultimap<String, ModelKey> vtepIpToVmknicModelKey ) {
        result
            .getDocIds()
            .docIdFieldsIter(ImmutableList.of("virtualNicParent.numberednetworkinterfaceParent.ipAddresses.ipAddress"),
                (idx, cid, ot, oid, ts, name, values) -> {
                    ModelKey modelKey = new ModelKey(cid, ot, oid, false);
                    Set<Object> ipVals = values[0];
                    if (NullOrEmpty.isFalse(ipVals)) {
                        String ip = (String)ipVals.iterator().next();
                        vtepIpToVmknicModelKey.put(ip, modelKey);
                    }

                    return true;
                });
    }

    /**
     * Returns a new list copied from the map's entries for vtepIp, so changing it leaves the map
     * untouched; an IP absent from the map gives an empty list.
     */
    public final List<ModelKey> findVmknicByVtepIpAddressFromMap(int customerId, @Nonnull String vtepIp,
                                                                 ListMultimap<String, ModelKey> vtepIpToVmknicModelKeyMap) {

        Preconditions.checkNotNull(vtepIp, "vtepIp");
        Preconditions.checkNotNull(vtepIpToVmknicModelKeyMap, "vtepIpToVmknicModelKeyMap");

        List<ModelKey> retVal = new ArrayList<>();
        for (ModelKey mk : CollectionUtils.emptyIfNull(vtepIpToVmknicModelKeyMap.get(vtepIp))) {
            retVal.add(mk);
        }

        return retVal;
    }
}
