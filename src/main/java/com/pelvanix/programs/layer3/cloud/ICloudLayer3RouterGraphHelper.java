/*
 * Contract for adding a cloud logical router to a layer-3 graph builder, reading what it needs
 * through a read session.
 */
package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

public interface ICloudLayer3RouterGraphHelper {
    void build(final IReadSession session,
               final DefaultGraphBuilder graphBuilder,
               final ILogicalRouter vrf) throws Exception;
}
