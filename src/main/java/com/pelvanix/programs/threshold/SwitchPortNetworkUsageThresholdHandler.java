/*
 * Applies a threshold rule to a switch port only when it has at least one connected device; any
 * other anchor type fails the SwitchPort cast.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.IEntitySource;

public class SwitchPortNetworkUsageThresholdHandler extends DefaultThresholdRuleHandler {

    @Override
    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        SwitchPort switchPort = (SwitchPort) anchorEntity;
        return switchPort.getConnectedDevices().size() != 0;
    }
}
