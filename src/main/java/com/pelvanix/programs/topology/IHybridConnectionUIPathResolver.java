/*
 * Contract for resolving a path across a hybrid connection and recording colo router node ids.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.graph.Path;

import java.util.List;

public interface IHybridConnectionUIPathResolver {

    //resolves the path over hybrid connectivity
    Path resolvePathOverHybridConnection(List<IEntity>prunedPath);

    void registerColoRouter( String coloRouterNodeId );
}
