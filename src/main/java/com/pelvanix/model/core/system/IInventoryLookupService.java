package com.pelvanix.model.core.system;

import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;

import scala.concurrent.Future;

/**
 * What an inventory lookup service offers: the inventory a layer-2 network spans.
 */
public interface IInventoryLookupService {

    /** @return the VLAN networks that carry a VXLAN network, through its VTEPs */
    Future<Iterable<Layer2Network>> getUnderlayVlansForL2(VxlanLayer2Network l2) throws Exception;

    /** @return the VTEP vmknics of the switches a VXLAN network spans */
    Future<Iterable<Vmknic>> getVtepsInL2(VxlanLayer2Network l2) throws Exception;

    /** @return the distributed switches a layer-2 network spans */
    Future<Iterable<DistributedVirtualSwitchData>> getDvsInL2(Layer2Network l2) throws Exception;
}
