package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import java.util.Set;

/**
 * A physical device that holds switch ports: L3 switches, N5K and N2K devices, fabric
 * interconnects, fabric extenders and blade interconnects.
 */
public interface ISwitchPortsParent extends IEntity {
    Set<Reference> getSwitchPorts();
}
