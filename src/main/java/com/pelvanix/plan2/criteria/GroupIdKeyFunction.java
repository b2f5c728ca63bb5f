/*
 * Reads the document's values for the request's group type on the chosen side, then passes them to
 * PlanUtils.getGroupId together with the criterion's property bag and a flag for whether the group
 * type is PORT_CRITERIA.
 */
package com.pelvanix.plan2.criteria;

import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Set;

public class GroupIdKeyFunction implements GroupIdFunction {

	@Override
	public Set<Object> getGroupIds(Document document, boolean src, PropertyBag propertyBag, GraphRequest request, MissingPropertyHandler handler) {

		String prop = PlanUtils.getFullyQualifiedPropertyName(request.getGroupType(), src);
		Set<Object> values = document.getPropertyValues(prop, handler);
		boolean port = request.getGroupType() == ObjectType.PORT_CRITERIA;

		return PlanUtils.getGroupId(values, propertyBag, port, src);
	}
}
