/*
 * Base type with one property bag, omitted from JSON when null.
 */
package com.pelvanix.programs.plan.table;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.pelvanix.model.graph.PropertyBag;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TProperty {

    public PropertyBag propertyBag;


}
