/*
 * Implements GroupComputation by passing every call unchanged to a StdGroupComputation built from
 * the constructor's own arguments, adding no behavior of its own. Both methods forward their
 * arguments in the same order and return the wrapped result directly, so any exception from the
 * wrapped computation reaches the caller unchanged.
 */
package com.pelvanix.plan2;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.plan.AllGroupDefinition;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class SegmentGroupComputation implements GroupComputation {
	/**
	 * Built once in the constructor, so getHandler and every compute call work on the same wrapped
	 * instance.
	 */
	private final StdGroupComputation computation;

	public SegmentGroupComputation(GraphRequest request, AllGroupDefinition allGroupDefinition,
			ResourceManager resourceManager, FlowStore flowStore, SearchUtils searchUtils,
			GroupProcessor.Settings settings) {
		computation = new StdGroupComputation(request, allGroupDefinition, resourceManager, flowStore, searchUtils,
				settings);
	}

	@Override
	public MissingPropertyHandler getHandler(TimeTracker tt) throws Exception {
		return computation.getHandler(tt);
	}

	@Override
	public Pair<Collection<Group>, Collection<Relation>> compute(Query flowQuery, String groupCriteriaDef,
			List<PropertyBag> propertyBags, MissingPropertyHandler handler,
			Set<String> relationProperties, TimeTracker tt) throws Exception {

		// The result holds the groups first and the relations second, as produced by the wrapped
		// computation.
		return computation.compute(flowQuery, groupCriteriaDef, propertyBags, handler, relationProperties, tt);
	}
}
