/*
 * Arista variant of the hardware VTEP template. It supplies the Arista VTEP and L2-bridge object
 * types that the shared creation flow in HardwareVTEPUtils uses for get-or-create, and it builds
 * new Arista bridge objects.
 */
package com.pelvanix.programs.layer2.hwvtep;

import com.pelvanix.model.core.AristaHardwareVTEPL2Bridge;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.protobufs.ObjectType;

public class  AristaHardwareVTEPUtils extends HardwareVTEPUtils {

    @Override
    protected ObjectType getBridgeObjectType() {
        return ObjectType.ARISTA_HARDWARE_VTEP_L2_BRIDGE;
    }

    @Override
    protected ObjectType getVTEPObjectType() {
        return ObjectType.ARISTA_HARDWARE_VTEP;
    }

    @Override
    public HardwareVTEPL2Bridge getNewBridgeObject() {
        return new AristaHardwareVTEPL2Bridge();
    }
}
