/*
 * Applies a threshold rule to a host only when it lists at least one management device; any anchor
 * that is not HostData fails the cast.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.IEntitySource;

public class ManagementHostThresholdRuleHandler extends DefaultThresholdRuleHandler {
    @Override
    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        HostData hostData = (HostData) anchorEntity;
        return hostData.getManagementDevices().size() != 0;
    }
}
