/*
 * One table cell: a value, its type, an optional model key left out of JSON when null, and the
 * inherited property bag set by the constructor.
 */
package com.pelvanix.programs.plan.table;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.pelvanix.model.graph.PropertyBag;

public class TableField extends TProperty {

    final public String value;
    final public String type;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    final public String modelkey;

    public TableField(String value, String type, String modelKey, PropertyBag properties) {

        this.value = value;
        this.type = type;
        this.modelkey = modelKey;
        this.propertyBag = properties;

    }

}
