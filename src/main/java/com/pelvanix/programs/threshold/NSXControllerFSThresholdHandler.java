/*
 * Applies a threshold rule to a node file system only when its device reference and that device's
 * model key are both present and the key's object type equals one fixed value.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NodeFileSystem;
import com.pelvanix.model.core.system.IEntitySource;

public class NSXControllerFSThresholdHandler extends DefaultThresholdRuleHandler{
    @Override
    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        NodeFileSystem fileSystem = (NodeFileSystem) anchorEntity;
        // applicable only when the file system's device has object type 63
        if (fileSystem.getDevice() != null && fileSystem.getDevice().getModelKey() != null)
            return (fileSystem.getDevice().getModelKey().getObjectType()) == 63;
        return false;
    }
}
