/*
 * Holds a count as an entity; the count is a boxed Integer, so it is null when never set.
 */
package com.pelvanix.model.core;

/**
 * Entity: group count.
 */
public class GroupCount extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GroupCount.config";

    private Integer count;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
