package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

/**
 * Per-entity graph builder. An implementation may cast the entity to its own type, as the subnet
 * helper does, so callers must pass the matching kind.
 */
public interface ILayer3GraphHelper {

    /**
     * Method to build the {@link IEntity} provided and add it to the graph.
     * @param session
     * @param graphBuilder
     * @param entity
     */
    void build(IReadSession session, DefaultGraphBuilder graphBuilder, IEntity entity) throws Exception;

}
