/*
 * Maps the source or destination side of a flow document to the set of group ids it belongs to,
 * using the criterion's property bag, the request and a handler for missing properties.
 */
package com.pelvanix.plan2.criteria;

import com.pelvanix.datacontracts.plan.topology.GraphRequest;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Set;

public interface GroupIdFunction {

	Set<Object> getGroupIds(Document document, boolean src, PropertyBag criteria, GraphRequest request, MissingPropertyHandler handler);
}
