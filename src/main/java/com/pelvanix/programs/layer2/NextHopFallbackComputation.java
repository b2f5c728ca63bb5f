/*
 * Falls back to the search service to find the router interface that owns a default gateway IP.
 * Both public finders first require a search utility and a customer policy that enables the
 * fallback. They then build a query, optionally limited to the vendors listed in policy, and hand
 * it to fetchSingleRI. fetchSingleRI accepts only a result with exactly one hit and loads that
 * interface through the read session. A failed load gives null, while search errors propagate to
 * the caller.
 */
package com.pelvanix.programs.layer2;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NextHopFallbackComputation {

    private static final Logger logger = LoggerFactory.getLogger(NextHopFallbackComputation.class);
    final SearchUtils searchUtils;
    final IPolicyManager policyManager;
    final IReadSession session;
    /**
     * The '%s' placeholder takes the gateway IP; the query matches only interfaces with no layer2
     * network.
     */
    public static final String RI_SEARCH_QUERY_WITHOUT_L2 = "Router Interface where ip = '%s' and l2 network is not set";
    
    /**
     * Filled by appendAllowedVendors with a comma-separated list of single-quoted vendor names.
     */
    public final String VENDOR_CLAUSE = " and vendor in (%s)";

	public NextHopFallbackComputation(SearchUtils searchUtils, IPolicyManager policyManager, IReadSession session) {
		this.searchUtils = searchUtils;
		this.policyManager = policyManager;
		this.session = session;
	}
	
	/**
	 * A null policy manager disables the fallback.
	 */
	private boolean isRISearchFallbackEnabled(int customerId){
	    	return policyManager != null && policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value, IPolicyManager.PROPERTY.PROCESS_VM_TO_VM_PATH_WITH_RI_SEARCH.value, true);
	}
	private final String RI_SEARCH_QUERY = "Router Interface where ip = '%s'";
	/**
	 * The policy value is colon-separated. For example, "a:b" becomes "'a','b'", and an unset or
	 * empty value or a null policy manager gives "".
	 */
	private String getVendorsFromPolicy(int customerId) {
		if(policyManager == null){
			return "";
		}
		String vendorCsv = policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value, IPolicyManager.PROPERTY.FALLBACK_RI_LOGIC_ENABLED_VENDORS.value, "");
		if (NullOrEmpty.isTrue(vendorCsv)) {
			return "";
		}
		String[] vendors = vendorCsv.split(":");
		List<String> vendorsList = Lists.newArrayList();
		for (String vendor : vendors) {
			vendorsList.add(String.format("'%s'", vendor));
		}
		return Joiner.on(",").join(vendorsList);
	}

    /**
     * Differs from findNextHopRIViaSearch only in its base query, which excludes interfaces that
     * have a layer2 network.
     */
    public RouterInterface findNextHopRIWithoutL2ViaSearch(String defaultGatewayIP, int customerId) throws Exception{
        if(searchUtils == null || !isRISearchFallbackEnabled(customerId)){
            logger.info("RI search is not enabled for customer : {} searchUtils : {}", customerId, this.searchUtils);
            return null;

        }
        logger.info("fetching RI without L2 for default gateway {}", defaultGatewayIP);
        final String searchString = appendAllowedVendors(customerId, RI_SEARCH_QUERY_WITHOUT_L2);
        return fetchSingleRI(searchString,defaultGatewayIP, customerId);
    }
    
    /**
     * The query must still hold one '%s' placeholder for the IP. Zero hits, or two or more, return
     * null rather than picking one; only the first doc id of a single hit is converted to a model
     * key.
     */
    private RouterInterface fetchSingleRI(String query, String defaultGatewayIP, int customerId ) throws Exception{ 
        SearchUtils.QueryResult result = (SearchUtils.QueryResult) searchUtils.runSearch(customerId, String.format(query, defaultGatewayIP)).get();
        if(result.totalHits.intValue() == 1){
            ModelKey riMk = (ModelKey) DocIds.toMks(result.getDocIds()).get(0);
            RouterInterface searchedRouterInterface = fetchRI(session, riMk);
            if(searchedRouterInterface != null){
                logger.info("Found RI using search for default gateway {}, returning RI {}", defaultGatewayIP, riMk);
                return searchedRouterInterface;
            }else{
                logger.info("Got null RI for MK: {}", riMk);
                return null;
            }
        }else{
            logger.info("Found {} router interface found for ip {}", result.totalHits, defaultGatewayIP);
            logger.info("Result for RI search query {}", result);
            return null;
        }
    }

	public RouterInterface findNextHopRIViaSearch(String defaultGatewayIP, int customerId) throws Exception {
		if (searchUtils == null || !isRISearchFallbackEnabled(customerId)) {
			logger.info("RI search is not enabled for customer : {}",
					customerId);
			return null;

		}
		final String searchString = appendAllowedVendors(customerId, RI_SEARCH_QUERY);
        logger.info("fetching RI irrespective L2 for default gateway {}", defaultGatewayIP);
        return fetchSingleRI(searchString,defaultGatewayIP, customerId);
        
	}

	/**
	 * Vendor names are inserted now, while the IP placeholder stays for fetchSingleRI. For
	 * example, with vendors "'a','b'" the result ends in " and vendor in ('a','b')". Without
	 * vendors, the query is returned unchanged.
	 */
	public String appendAllowedVendors(int customerId, String searchString) {
		final String allowedVendors = getVendorsFromPolicy(customerId);
		if(NullOrEmpty.isFalse(allowedVendors)){
			return searchString + String.format(VENDOR_CLAUSE, allowedVendors );
		}
		return searchString;
	}
	
    /**
     * Load failures are logged and turned into null, so fetchSingleRI reports them as a missing
     * interface instead of throwing.
     */
    private RouterInterface fetchRI(IReadSession session, final ModelKey riMk){
        try{
            return (RouterInterface) session.get(riMk, BaseCoreEntity.PropertyName._canonical.getName()).get();
        }catch(Exception e){
            logger.error("Could not fetch router interface for MK : {}", riMk, e);
            return null;
        }
    }


  
}
