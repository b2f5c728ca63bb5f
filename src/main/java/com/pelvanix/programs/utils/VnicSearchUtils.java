/*
 * Maps MAC-style physical addresses to the model keys of vnics whose parent network interface
 * carries that address, for one customer. The set-based builder expands each address with its
 * alternate forms and splits them into batches of up to 200. For each batch it builds a projection
 * query and feeds it to the string-based builder, which runs a single filter-only search and
 * records every matching vnic under its address. Unlike the switch port map, several vnics per
 * address are kept. findVnicByPhysicalAddressFromMap then gathers the keys for an address and all
 * its forms from that multimap without searching again.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util functions required for searching vnics.
 */
public final class VnicSearchUtils {

    public static final Logger logger = LoggerFactory.getLogger(VnicSearchUtils.class);
    private final ISession session;
    private final SearchUtils searchUtils;

    /**
     * Both collaborators are required, and a null for either fails at once with a
     * NullPointerException carrying the given name.
     */
    public VnicSearchUtils(@Nonnull ISession session, @Nonnull SearchUtils searchUtils) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(searchUtils, "SearchUtils");
        this.session = session;
        this.searchUtils = searchUtils;
    }

    /**
     * Get all vnics given a physical addresses for a particular customerId
     *
     * @param customerId
     * @return <Mac, List of vnic ModelKeys>
     */
    public ListMultimap<String, ModelKey> getMacToVnicsMap(int customerId, Set<String> physicalAddresses) {
        logger.info("Populating physicalAddress to vnic map for given physical addresses");
        // putAll appends each batch's entries, so every vnic found for an address is kept.
        ListMultimap<String, ModelKey> macToVnicModelKeyMap = ArrayListMultimap.create();

        // Alternate forms are added so the query matches whichever form is stored; the set also
        // collapses repeats across inputs.
        Set<String> physicalAddressesTemp = new HashSet<>();
        for(String physicalAddress: physicalAddresses) {
            physicalAddressesTemp.add(physicalAddress);
            physicalAddressesTemp.addAll(ModelUtils.getAlternateForms(physicalAddress));
        }

        int maxNumOfFiltersForInClause = 200;
        // Batches hold up to 200 values, so 450 forms give batches of 200, 200 and 50.
        List<List<String>> batches = Lists.partition(Lists.newArrayList(physicalAddressesTemp), maxNumOfFiltersForInClause);
        for(List<String> batch: batches) {
            if (batch.isEmpty()) {
                continue;
            }
            // i marks the first value so a comma goes only before later ones, as in ('a','b','c').
            int i = 0;
            StringBuilder sb = new StringBuilder();
            // The query projects the parent interface's physicalAddress and filters on the same
            // path, so each result row carries the address it matched.
            sb.append("virtualNicParent.numberednetworkinterfaceParent.networkinterfaceParent.physicalAddress of vnics where virtualNicParent.numberednetworkinterfaceParent.networkinterfaceParent.physicalAddress in (");
            for(String mac: batch) {
                if(i > 0) {
                    sb.append(",");
                }
                sb.append("'")
                        .append(mac)
                        .append("'");
                i++;
            }
            sb.append(")");

            macToVnicModelKeyMap.putAll(getMacToVnicsMap(customerId, sb.toString()));
        }

        return macToVnicModelKeyMap;
    }

    /**
     * Get mac address to vnic model keys map for the given query and customerId
     *
     * @param customerId
     * @return <Mac, List of vnic ModelKeys>
     */
    public ListMultimap<String, ModelKey> getMacToVnicsMap(int customerId, String queryString) {

        logger.info("Populating physicalAddress to vnic map");
        try {
            ListMultimap<String, ModelKey> macToVnicModelKeyMultimap = ArrayListMultimap.create();

            int startIndex = 0;
            QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setMaxDocIdCountForProj(0);
            // A filter-only context, a projection doc id limit of 0 and a count of -1 go into one
            // call, and no paging loop follows.
            SearchUtils.QueryResult result = searchUtils.runSearch(customerId, queryString, null, context, startIndex, -1).get();
            populateMacToVnicModelKeyMap(result, macToVnicModelKeyMultimap);

            // totalHits is only logged here.
            int totalHits = result.totalHits;
            logger.info("TotalHits = {} for customerId = {}", totalHits, customerId);

            return macToVnicModelKeyMultimap;

        } catch(Exception e) {
            CommonUtils.logException(logger, e, "Error in getting mac to vnic map");
            throw com.google.common.base.Throwables.propagate(e);
        }
    }

    /**
     * Each document adds its model key under the first value of the projected address field, and
     * documents without that field are skipped.
     */
    private void populateMacToVnicModelKeyMap(SearchUtils.QueryResult result, ListMultimap<String, ModelKey> macToVnicModelKey) {

        // Read required properties from the results
        // Extract out the device id and field names and values
        result.getDocIds().docIdFieldsIter(
                ImmutableList.of("virtualNicParent.numberednetworkinterfaceParent.networkinterfaceParent.physicalAddress"),
                (idx, cid, ot, oid, ts, name, values) -> {
            // The model key is built from the document's customer id, object type and object id.
            ModelKey modelKey = new ModelKey(cid, ot, oid, false);

            Set<Object> macValues = values[0];
            if (NullOrEmpty.isFalse(macValues)) {
                String mac = (String) macValues.iterator().next();
                macToVnicModelKey.put(mac, modelKey);
            }

            // Return true to continue scanning for docIds
            return true;
        });
    }

    /**
     * Find vnics from the map returned from above method.
     *
     * @param customerId
     * @param physicalAddress
     * @return
     */
    final public List<ModelKey> findVnicByPhysicalAddressFromMap(int customerId, @Nonnull String physicalAddress,
                                                                      ListMultimap<String, ModelKey> physicalAddressToVnicModelKeyMap) {
        Preconditions.checkNotNull(physicalAddress, "physicalAddress");
        Preconditions.checkNotNull(physicalAddress, "physicalAddressToVnicModelKeyMap");

        List<ModelKey> retVal = new ArrayList<>();

        // Tries the exact address and then each alternate form, appending the keys of every form
        // found in that order.
        List<String> physicalAddrs = Lists.newArrayList(physicalAddress);
        physicalAddrs.addAll(ModelUtils.getAlternateForms(physicalAddress));
        try {
            for(String physicalAddr: physicalAddrs) {
                // ListMultimap.get returns an empty list for an absent key, so a missing form adds
                // nothing.
                if(physicalAddressToVnicModelKeyMap.get(physicalAddr) != null) {
                    for(ModelKey mk: CollectionUtils.emptyIfNull(physicalAddressToVnicModelKeyMap.get(physicalAddr))) {
                        retVal.add(mk);
                    }
                }
            }

            // An empty list means no form of the address was found.
            return retVal;
        } catch(Exception e) {
            logger.error(String.format("Error in finding vnics with physicalAddress %s", physicalAddress), e);
            throw com.google.common.base.Throwables.propagate(e);
        }
    }
}
