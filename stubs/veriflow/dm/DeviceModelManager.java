// Stand-in for veriflow.dm.DeviceModelManager, the device modeling engine of an outside verification
// library, which no registry serves. The engine itself is not here: this plain stand-in lets the
// project's calls run and hands each device back as it came, already modeled.
package veriflow.dm;

import com.pelvanix.model.veriflow.core.Device;

/**
 * Models devices for the device pipeline.
 */
public class DeviceModelManager {

    /**
     * Returns the modeled form of a device: the device itself, unchanged, since no modeling engine
     * is present. A null device gives null, which callers report as "not generated".
     */
    public Device modelDevice(Device device) {
        return device;
    }
}
