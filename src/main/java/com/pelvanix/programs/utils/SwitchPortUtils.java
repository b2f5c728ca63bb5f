/*
 * Resolves MAC-style physical addresses to switch port entities for one customer. It runs search
 * queries through SearchUtils and loads the matches through the ISession. The set-based map
 * builder expands each address with its alternate forms and splits them into batches of up to
 * 1000. It builds an in-clause query for each batch and hands it to the string-based builder,
 * which pages through results 10000 at a time and drops any address that matched more than one
 * port. The resulting map can be passed to findSwitchPortByPhysicalAddressFromMap for repeated
 * lookups without new searches. The two single-address finders instead run one search per call and
 * return null when zero or several documents match.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIdUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util functions required for Switchports.
 */
public final class SwitchPortUtils {

    public static final Logger logger = LoggerFactory.getLogger(SwitchPortUtils.class);
    /**
     * The session loads full entities by model key, and the search utility runs the query-language
     * searches; both are fixed at construction.
     */
    private final ISession session;
    private final SearchUtils searchUtils;

    /**
     * Both collaborators are required, and a null for either fails at once with a
     * NullPointerException carrying the given name.
     */
    public SwitchPortUtils(@Nonnull ISession session, @Nonnull SearchUtils searchUtils) {
        Preconditions.checkNotNull(session, "ISession");
        Preconditions.checkNotNull(searchUtils, "SearchUtils");
        this.session = session;
        this.searchUtils = searchUtils;
    }

    /**
     * Map the given physical addresses (and their alternate forms) to switchport model keys for a particular customerId
     *
     * @param customerId
     * @return
     */
    public Map<String, String> getPhysicalAddressToSwitchPortModelKeysMap(int customerId, Set<String> physicalAddresses) {

        logger.info("Populating physicalAddress to switchport map for given physical addresses");
        // Results from every batch merge here; if two batches return the same address, putAll
        // keeps the later batch's entry.
        Map<String, String> macToSwitchPortModelKeyMap = new HashMap<>();

        // Each address and its alternate forms go into one set, so the search matches whichever
        // form is stored and repeats across inputs collapse; an empty input gives no batches and
        // an empty map.
        Set<String> physicalAddressesTemp = new HashSet<>();
        for(String physicalAddress: physicalAddresses) {
            physicalAddressesTemp.add(physicalAddress);
            physicalAddressesTemp.addAll(ModelUtils.getAlternateForms(physicalAddress));
        }

        int maxNumOfFiltersForInClause = 1000;
        // Partitioning caps each in-clause at 1000 values; 2500 forms give batches of 1000, 1000
        // and 500, each run as its own search.
        List<List<String>> batches = Lists.partition(Lists.newArrayList(physicalAddressesTemp), maxNumOfFiltersForInClause);
        for(List<String> batch: batches) {
            // batch.get(0) below needs at least one element.
            if (batch.isEmpty()) {
                continue;
            }

            // For the batch [a, b] the query becomes switchports where physicalAddress in
            // ('a','b'); the first value is written before the loop so commas go only between
            // values.
            StringBuilder sb = new StringBuilder();
            sb.append("switchports where physicalAddress in ('")
                    .append(batch.get(0))
                    .append("'");
            for(String mac: batch.subList(1, batch.size())) {
                sb.append(",")
                        .append("'")
                        .append(mac)
                        .append("'");
            }
            sb.append(")");

            macToSwitchPortModelKeyMap.putAll(getPhysicalAddressToSwitchPortModelKeysMap(customerId, sb.toString()));
        }

        return macToSwitchPortModelKeyMap;
    }

    /**
     * Get mac address to switchport model key map for the given query and customerId
     *
     * @param customerId
     * @return
     */
    public Map<String, String> getPhysicalAddressToSwitchPortModelKeysMap(int customerId, String queryString) {

        logger.info("Populating physicalAddress to switchport map");
        try {
            // A multimap keeps every port seen for an address, so duplicates can be detected after
            // all pages are read.
            ListMultimap<String, String> macToSwitchPortModelKeyMultimap = ArrayListMultimap.create();

            // Results are read in pages of 10000, and the first call also supplies totalHits,
            // which bounds the loop.
            int batchSize = 10000;
            int startIndex = 0;
            // UTC context marked as a program query with facets switched off, since only document
            // ids and the physicalAddress field are read.
            QueryContext context = QueryContext.create(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setIncludeFacets(false);
            context.setIncludeImplicitFacets(false);
            // get() blocks on the returned future, and any failure from the search ends up in the
            // catch below.
            SearchUtils.QueryResult result = searchUtils.runSearch(customerId, queryString, null, context, startIndex, batchSize).get();
            populateMacToSwitchPortModelKeyMap(result, macToSwitchPortModelKeyMultimap);
            int totalHits = result.totalHits;
            logger.info("TotalHits = {} for customerId = {}", totalHits, customerId);
            // With totalHits of 25000 the pages start at 0, 10000 and 20000; with 10000 or fewer
            // the loop never runs.
            startIndex += batchSize;
            while(startIndex < totalHits) {
                result = searchUtils.runSearch(customerId, queryString, null, context, startIndex, batchSize).get();
                populateMacToSwitchPortModelKeyMap(result, macToSwitchPortModelKeyMultimap);
                startIndex += batchSize;
            }

            logger.info("Size before duplicates = {}", macToSwitchPortModelKeyMultimap.size());
            Map<String, String> macToSwitchPortModelKeyMap = removeDuplicateEntries(macToSwitchPortModelKeyMultimap);
            logger.info("Size after duplicates = {}", macToSwitchPortModelKeyMap.size());
            return macToSwitchPortModelKeyMap;

        } catch(Exception e) {
            logger.error(String.format("Error in getting mac to switchport map"), e);
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones in a RuntimeException.
            throw com.google.common.base.Throwables.propagate(e);
        }
    }

    /**
     * Adds one entry per result document: the first value of its physicalAddress field is mapped
     * to the document's model key string, and documents without that field are skipped.
     */
    private void populateMacToSwitchPortModelKeyMap(SearchUtils.QueryResult result, ListMultimap<String, String> macToSwitchPortModelKey) {
        DocIds docIds = result.getDocIds();
        if (DocIds.isNullOrEmpty(docIds)) {
            return;
        }

        // Read required properties from the results
        // Extract out the device id and field names and values
        docIds.docIdFieldsIter(ImmutableList.of("physicalAddress"), (idx, cid, ot, oid, ts, name, values) -> {
            // The key string comes from the document's customer id, object type and object id.
            String mk = ModelKey.createKey(cid, ot, oid);

            Set<Object> vals = values[0];
            if (NullOrEmpty.isFalse(vals)) {
                // When the field holds several values, only the first is used.
                String mac = (String) vals.iterator().next();
                macToSwitchPortModelKey.put(mac, mk);
            }

            // Return true to continue scanning for docIds
            return true;
        });
    }

    /**
     * Produces a plain map that keeps only addresses with exactly one port. An address with two or
     * more ports is logged with all its keys and left out, so lookups for it find nothing. Every
     * key in a ListMultimap's keySet has at least one value, so entities.get(0) exists.
     */
    private Map<String, String> removeDuplicateEntries(ListMultimap<String, String> macToSwitchPortModelKeyMultimap) {
        Map<String, String> macToSwitchPortModelKeyMap = new HashMap<>();
        for(String mac: macToSwitchPortModelKeyMultimap.keySet()) {
            List<String> entities = macToSwitchPortModelKeyMultimap.get(mac);
            if (entities.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for(String entity: entities) {
                    sb.append(entity)
                            .append(" ");
                }
                logger.error("Found multiple switchports {} with same mac {}", sb.toString(), mac);
                continue;
            }
            macToSwitchPortModelKeyMap.put(mac, entities.get(0));
        }
        return macToSwitchPortModelKeyMap;
    }


    /**
     * Find switch port from the map returned from above method.
     *
     * @param customerId
     * @param physicalAddress
     * @return
     */
    final public SwitchPort findSwitchPortByPhysicalAddressFromMap(int customerId, @Nonnull String physicalAddress,
                                                                    Map<String, String> physicalAddressToSwitchPortModelKeyMap) {
        Preconditions.checkNotNull(physicalAddress, "physicalAddress");
        Preconditions.checkNotNull(physicalAddress, "physicalAddressToSwitchPortModelKeyMap");

        // The exact address is tried first, then its alternate forms, and the first form present
        // in the map decides the result.
        List<String> physicalAddrs = Lists.newArrayList(physicalAddress);
        physicalAddrs.addAll(ModelUtils.getAlternateForms(physicalAddress));
        try {
            for(String physicalAddr: physicalAddrs) {
                if(physicalAddressToSwitchPortModelKeyMap.get(physicalAddr) != null) {
                    // The map holds the key as a string, so it is parsed back into a ModelKey
                    // before the entity is loaded with its _canonical property; the call blocks
                    // until the session returns.
                    ModelKey spModelKey = ModelKey.create(physicalAddressToSwitchPortModelKeyMap.get(physicalAddr));
                    return (SwitchPort) session.get(spModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
                }
            }
            logger.info("No switchports matched {}", physicalAddress);
            // Null means no form of the address was in the map.
            return null;

        } catch(Exception e) {
            logger.error(String.format("Error in finding switchPort with physicalAddress %s", physicalAddress), e);
            throw com.google.common.base.Throwables.propagate(e);
        }
    }


    /**
     * Given a customerId and port mac, returns SwitchPort model object
     *
     * @param customerId
     * @param physicalAddress
     * @return
     */
    final public SwitchPort findSwitchPortByPhysicalAddress(int customerId, @Nonnull String physicalAddress) {
        Preconditions.checkNotNull(physicalAddress, "physicalAddress");

        try {
            // Builds one equality per form; an address x with one alternate form y gives
            // physicalAddress = 'x' or physicalAddress = 'y'.
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append(String.format("switch ports where physicalAddress = '%s'", physicalAddress));
            for(String physicalAddr: ModelUtils.getAlternateForms(physicalAddress)) {
                sbQuery.append(String.format(" or physicalAddress = '%s'", physicalAddr));
            }
            // Uses the two-argument runSearch overload, with no explicit context or paging.
            SearchUtils.QueryResult result = searchUtils.runSearch(customerId,
                    sbQuery.toString()).get();

            DocIds docIds = result.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                logger.info("No switchports matched {}", physicalAddress);
                return null;
            }
            logger.debug("Got {} switchports", docIds.size());

            //TODO Handle multiple switchports
            if(docIds.size() > 1) {
                // More than one match is treated like no match, so the null return alone does not
                // tell the two cases apart.
                logger.warn("Multiple switchports matched {}. Skipping.", physicalAddress);
                return null;
            }

            // Exactly one document remains here, so its first model key identifies the port.
            ModelKey spModelKey = DocIdUtils.getFirstDocMk(docIds);
            return (SwitchPort) session.get(spModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

        } catch(Exception e) {
            logger.error(String.format("Error in finding switchPort for customerId %d and physicalAddress %s", customerId, physicalAddress), e);
            throw com.google.common.base.Throwables.propagate(e);
        }
    }


    /**
     * Given a customerId and port mac, returns PNIC model object
     *
     * @param customerId
     * @param physicalAddress
     * @return
     */
    public SwitchPort findPnicByMacAddress(int customerId, String physicalAddress) {
        Preconditions.checkNotNull(physicalAddress, "physicalAddress");

        try {
            StringBuilder sbQuery = new StringBuilder();
            // Same pattern as the switch port lookup, but it matches pnic entities on their mac
            // field.
            sbQuery.append(String.format("pnic where mac = '%s'", physicalAddress));
            for(String physicalAddr: ModelUtils.getAlternateForms(physicalAddress)) {
                sbQuery.append(String.format(" or mac = '%s'", physicalAddr));
            }
            SearchUtils.QueryResult result = searchUtils.runSearch(customerId,
                    sbQuery.toString()).get();
            DocIds docIds = result.getDocIds();
            if (DocIds.isNullOrEmpty(docIds)) {
                logger.info("No pnics matched {}", physicalAddress);
                return null;
            }
            logger.debug("Got {} switchports", docIds.size());

            //TODO Handle multiple switchports
            if(docIds.size() > 1) {
                // Zero or several matches both return null; only a single match is loaded.
                logger.warn("Multiple switchports [{}] matched mac [{}]. Skipping.", docIds.size(), physicalAddress);
                return null;
            }

            ModelKey spModelKey = DocIdUtils.getFirstDocMk(docIds);
            return (SwitchPort) session.get(spModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();

        } catch(Exception e) {
            logger.error(String.format("Error in finding switchPort for customerId %d and mac %s", customerId, physicalAddress), e);
            throw com.google.common.base.Throwables.propagate(e);
        }
    }
}
