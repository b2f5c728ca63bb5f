/*
 * Contract for building hardware VTEP objects from an NSX hardware gateway binding;
 * HardwareVTEPUtilsFactory hands out the implementation.
 */
package com.pelvanix.programs.layer2.hwvtep;

import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBinding;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public interface IHardwareVTEPUtils {

    /**
     * Appends any generated events to the caller-supplied sdms list instead of returning them.
     */
    public void createHardwareVTEPL2Bridge(int customerId, ISession session,
                                           CiscoL3SwitchDevice ciscoL3SwitchDevice,
                                           HardwareGatewayBinding hardwareGatewayBinding, String nsxManagerId,
                                           Reference nsxManagerRef, String domain,
                                           List<SelfDescribingMessageDO> sdms);

    /**
     * Returns a new bridge object of the implementation's vendor-specific type.
     */
    public HardwareVTEPL2Bridge getNewBridgeObject();
}
