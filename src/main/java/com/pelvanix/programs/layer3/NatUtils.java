/*
 * Maps a DNATed IP address to the vNICs behind it. It finds the DNAT rule whose original address
 * matches, takes the first address of its translated range, and follows the graph path
 * natFunction.vrf->layer3Domain to a layer 3 domain. It then searches the L2 networks under that
 * domain and, in parallel tasks, collects vNICs whose IPv4 address matches the translated IP.
 * Searches go through SearchUtils, entity reads through the read session, and graph walks through
 * a ModelGraph built at construction.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;

public class NatUtils {
    private final static Logger logger = LoggerFactory.getLogger(NatUtils.class);

    /**
     * Format template filled with the original IP; the matched rules are limited to type DNAT.
     */
    private final static String QUERY_NAT_RULES_WHERE_ORIGINAL_IP =
        "nat rule where type = DNAT and original address = '%s'";
    private final static String QUERY_L2_NETWORK_WHERE_LAYER3 =
        "l2 network where layer2networkParent.layer3Domain.modelKey = '%s'";
    /**
     * Graph path from a NAT rule to its layer 3 domain, followed by PathProcessorBuilder.
     */
    private final static String NATRULE_TO_LAYER3DOMAIN =
            "natFunction.vrf->layer3Domain";

    private final IReadSession session;
    private final SearchUtils searchUtils;
    private final ModelGraph modelGraph;
    private final ListeningExecutorService executor;

    /**
     * executor is not null-checked here, yet getVnicForDnattedIp submits a task to it for each L2
     * found.
     */
    public NatUtils(@Nonnull IReadSession session, @Nonnull SearchUtils searchUtils,
                    ListeningExecutorService executor) {
        Preconditions.checkNotNull(session, "Session");
        this.session = session;
        this.executor = executor;
        this.searchUtils = searchUtils;
        modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
    }

    /**
     * Returns an empty set when no rule, no translated address or no layer 3 domain is found.
     * Other failures are logged and rethrown unchecked through Throwables.propagate.
     */
    public Set<Vnic> getVnicForDnattedIp(int customerId, @Nonnull IpAddress ipAddress) {
        Preconditions.checkNotNull(ipAddress, "IpAddress");
        Preconditions.checkNotNull(ipAddress.getIpAddress(), "IpAddress String");
        String ip = ipAddress.getIpAddress();

        try {
            QueryContext context = QueryContext.create(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setDisableImplicitSort(true);
            context.setIncludeFacets(false);
            // Only model keys are needed from the searches, and the same context is reused for
            // both queries.
            context.setIncludeModelKeyOnly(true);

            String natRuleQuery = String.format(QUERY_NAT_RULES_WHERE_ORIGINAL_IP, ip);
            Set<ModelKey> natRuleMks = getMKsFromSearch(customerId, natRuleQuery, context);
            if (NullOrEmpty.isTrue(natRuleMks)) {
                logger.info("No nat rule modelKeys found for dnatted ipAddress {} and customerId {}", ip, customerId);
                return Collections.emptySet();
            }

            // Several matches are only logged; the first key in set order is used.
            if (natRuleMks.size()> 1) {
                logger.warn("More than one nat rules {} found for dnatted ip {} and customerId {}",
                        natRuleMks, ip, customerId);
            }

            // Assumption is that dnat ip is unique in a customerId
            ModelKey natRuleMk = natRuleMks.iterator().next();
            NatRule natRule = (NatRule) session.get(natRuleMk, _canonical.name()).get();
            if (natRule == null) {
                logger.error("Nat rule {} is null ", natRuleMk);
                return Collections.emptySet();
            }

            // Assumption is that only one translated IPRanges is associated
            Set<IpAddress> ipAddressRanges = natRule.getTranslatedIpAddresses();
            if (NullOrEmpty.isTrue(ipAddressRanges)) {
                logger.info("No translated ips found in natRule {}", natRuleMk);
                return Collections.emptySet();
            }

            if (ipAddressRanges.size() > 1) {
                logger.warn("More than one translated ip range {} found for natRule {}", ipAddressRanges, natRuleMk);
            }
            // Assuming only one translatedIpAddressRange exists
            IpAddress ipAddressRange = ipAddressRanges.iterator().next();
            // Reduces the translated range to numeric bounds, and only the start is used, so a
            // single-host range gives the same start and end.
            Pair<Long, Long> subnetRange = IpAddressUtils.getStartAndEnd(ipAddressRange);
            //TODO: this is assuming that start and end are same, revisit if this does not hold
            if (subnetRange.getRight().longValue() != subnetRange.getLeft().longValue()) {
                logger.warn("Start and end not same for ipRange {} and natRule {}", ipAddressRanges, natRuleMk );
            }
            String translatedIp = IpAddressUtils.longToIp(subnetRange.getLeft());

            // Takes only the first vertex the path yields; any further layer 3 domains reached are
            // ignored.
            Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph)
                    .start(natRuleMk.getKey()).rel(NATRULE_TO_LAYER3DOMAIN).build();
            Reference l3Ref = null;
            if (processor.hasNext()) {
                Vertex v = processor.next();
                l3Ref = (Reference) v.getRawElement();
            }
            if (l3Ref == null) {
                return Collections.emptySet();
            }

            String l2NetworkQuery = String.format(QUERY_L2_NETWORK_WHERE_LAYER3, l3Ref.getModelKey());
            Set<ModelKey> l2Mks = getMKsFromSearch(customerId, l2NetworkQuery, context);

            // Concurrent set because each L2 task adds to it from executor threads.
            Set<Vnic> matchedVnics = Sets.newConcurrentHashSet();
            List<ListenableFuture<?>> futures = new ArrayList<>();
            for (ModelKey l2Mk: l2Mks) {
                futures.add(executor.submit(() -> {
                            populateMatchedVnicsForL2(translatedIp, l2Mk, matchedVnics);
                            return;
                        }));
            }
            // successfulAsList waits for all tasks without failing on a failed one;
            // populateMatchedVnicsForL2 also catches its own errors, so a failed L2 just adds no
            // vNICs.
            Futures.successfulAsList(futures).get();

            return matchedVnics;
        } catch (Exception e) {
            logger.info("Error in finding vnic for dnatted ipAddress {} and customerId {}", ip, customerId, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Two-stage filter: the L2 is used only if one of its network addresses contains the
     * translated IP. Each of its vNICs is then loaded and kept if its IPv4 address matches. Errors
     * are logged, not thrown.
     */
    private void populateMatchedVnicsForL2(String translatedIp, ModelKey l2Mk, Set<Vnic> matchedVnics) {
        try {
            Layer2Network l2 = (Layer2Network) session.get(l2Mk, _canonical.name()).get();
            if (l2 == null || NullOrEmpty.isTrue(l2.getVnics())) {
                return;
            }
            boolean fetchVnic  = false;
            for (IpAddress networkAdd : l2.getNetworkAddresses()) {
                if (IpAddressUtils.isInRange(translatedIp, networkAdd)) {
                    fetchVnic = true;
                    break;
                }
            }
            if (fetchVnic) {
                for (Reference vnicRef : l2.getVnics()) {
                    if (vnicRef == null) {
                        continue;
                    }
                    Vnic vnic = (Vnic) session.get(vnicRef.getModelKey(), _canonical.name()).get();
                    if (vnic!= null && IpAddressUtils.isInRange(translatedIp, vnic.getIPv4Address())) {
                        matchedVnics.add(vnic);
                    }
                };
            }
        } catch (Exception e) {
            logger.error("Error in fetching l2 {}", l2Mk, e);
        }
    }

    /**
     * Runs the query with no extra filters and returns the hit keys as a set, or an empty set when
     * the result or its doc ids are null or empty.
     */
    private Set<ModelKey> getMKsFromSearch(int cid, String query, QueryContext context) throws Exception {
        SearchUtils.QueryResult queryResult =
                searchUtils.runSearch(cid, query, Collections.emptySet(), context).get();

        if (queryResult == null ) {
            logger.info("Query result null for query {}", query);
            return Collections.emptySet();
        }
        DocIds elements = queryResult.getDocIds();
        if (DocIds.isNullOrEmpty(elements)) {
            logger.info("No elements found for query {} and customerId {}", query, cid);
            return Collections.emptySet();
        }
        return DocIds.toMksSet(elements);
    }
}
