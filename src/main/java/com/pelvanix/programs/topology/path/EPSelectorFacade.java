/*
 * Holds the shared collaborators that endpoint selectors and the endpoint validator use for one
 * path request. These are the read session, request parameters, route selector, model graph, L3
 * domain helper, VM-to-VM topology utilities, search utilities and policy manager. They are passed
 * around as one object and read back through getters. All fields are set once in the constructor
 * and never reassigned.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.programlibrary.QueryRunner;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;

import javax.ws.rs.core.MultivaluedMap;

public class EPSelectorFacade {

    private final IReadSession session;
    private final VMRouteSelector vmRouteSelector;
    private final ModelGraph modelGraph;
    private final Layer3DomainHelper l3DomainHelper;
    private final IPolicyManager policyManager;
    private final MultivaluedMap<String, String> paramPropertyBag;
    /**
     * Package-private, so classes in this package can read it directly as well as through
     * getVmToVMTopologyUtils.
     */
    final VMToVMTopologyUtils vmToVMTopologyUtils;
    private final SearchUtils searchUtils;

    public MultivaluedMap<String, String> getParamPropertyBag() {
        return paramPropertyBag;
    }

    public IReadSession getSession() {
        return session;
    }

    public VMRouteSelector getVmRouteSelector() {
        return vmRouteSelector;
    }

    public VMToVMTopologyUtils getVmToVMTopologyUtils() {
        return vmToVMTopologyUtils;
    }

    /**
     * Stores every argument as given with no null checks, so a null collaborator only fails when a
     * getter's caller uses it.
     */
    public EPSelectorFacade(
            IReadSession session,
            MultivaluedMap<String, String> paramPropertyBag,
            VMRouteSelector vmRouteSelector,
            ModelGraph modelGraph,
            Layer3DomainHelper l3DomainHelper,
            VMToVMTopologyUtils vmToVMTopologyUtils,
            SearchUtils searchUtils,
            IPolicyManager policyManager) {
        super();
        this.session = session;
        this.vmRouteSelector = vmRouteSelector;
        this.modelGraph = modelGraph;
        this.l3DomainHelper = l3DomainHelper;
        this.vmToVMTopologyUtils = vmToVMTopologyUtils;
        this.searchUtils = searchUtils;
        this.paramPropertyBag = paramPropertyBag;
        this.policyManager = policyManager;
    }

    public ModelGraph getModelGraph() {
        return modelGraph;
    }

    public Layer3DomainHelper getL3DomainHelper() {
        return l3DomainHelper;
    }

    /**
     * Unlike the other getters, this one builds a new QueryRunner on every call instead of
     * returning a stored instance.
     */
    public QueryRunner getQueryRunner() {
        return new QueryRunner();
    }

    public SearchUtils getSearchUtils() {
        return searchUtils;
    }

    public IPolicyManager getPolicyManager() {
        return policyManager;
    }
}
