/*
 * Chooses the IHardwareVTEPUtils implementation for an object type code; type 1151 and every other
 * code both yield a new AristaHardwareVTEPUtils.
 */
package com.pelvanix.programs.layer2.hwvtep;

public class HardwareVTEPUtilsFactory {

    public static IHardwareVTEPUtils getHardwareVTEPUtils(int objectType) {

        IHardwareVTEPUtils hardwareVTEPUtils;
        switch (objectType) {
            // Arista hardware VTEP object type
            case 1151:
                hardwareVTEPUtils = new AristaHardwareVTEPUtils();
                break;
            default:
                hardwareVTEPUtils = new AristaHardwareVTEPUtils();
                break;
        }
        return hardwareVTEPUtils;
    }
}
