package com.pelvanix.plan.job.helpers;

import java.util.Set;

/**
 * This class returns the segregated entites of Sets. Ones participating in sync processing(entites)
 * and other are erroneous entites.
 */
public class FilterResponse<U> {
    /**
     * Entities that go on to processing; their count adds to the total work.
     */
    final Set<U> entities;

    /**
     * Entities that already failed filtering, reported as failed work.
     */
    final Set<TaskResponse> errorResponses;

    public FilterResponse(Set<U> entities, Set<TaskResponse> errorResponses) {
        this.entities = entities;
        this.errorResponses = errorResponses;
    }

    public Set<U> getEntities() {
        return entities;
    }

    public Set<TaskResponse> getErrorResponses() {
        return errorResponses;
    }
}
