/*
 * Builds VMs and vNICs in an in-memory config store and checks which NIC
 * FlowStoreDpiEnrichhelper.selectNic picks for an address that several NICs carry. vnic writes
 * each NIC's denormalized form, vm writes each VM's canonical form, and select wraps the
 * candidates in an endpoint IP entity and an HTTP row for the call. The tests expect a NIC on a
 * tagged interconnect appliance, or one without the address, to be dropped. When the address stays
 * on NICs of two VMs, they expect the NO_SINGLE_NIC oid.
 */
package com.pelvanix.storage.flowstore;

import static org.junit.Assert.assertEquals;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.NumberedNetworkInterfaceDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.dpi.HttpRow;
import com.pelvanix.storage.flowstore.model.MinEndpointIPEntity;
import com.pelvanix.storage.flowstore.model.MinModelKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

/** Which NIC a DPI side gets when several NICs carry its address. */
public class FlowStoreDpiEnrichhelperTest {

    /**
     * Customer id shared by every key in these tests.
     */
    private static final int CID = 78;
    /**
     * The endpoint address the selection is asked about.
     */
    private static final String IP = "10.1.1.1";
    private final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);

    /**
     * Writes a vNIC of VM vmOid with one IP on a DVPG layer-2 network with id 9. It is stored as
     * the Base64 of its protobuf bytes in the _denorm property at time 100, and its minimal key is
     * returned.
     */
    private MinModelKey vnic(long oid, long vmOid, String ip) throws Exception {
        VnicDO vnic = VnicDO.newBuilder().setModelKey(new ModelKey(CID, ObjectType.VNIC.getNumber(), oid).getKey())
                .setVirtualMachine(ReferenceDO.newBuilder().setModelKey(new ModelKey(CID, ObjectType.VM.getNumber(), vmOid).getKey()))
                .setVirtualNicParent(VirtualNicDO.newBuilder()
                        .setLayer2Network(ReferenceDO.newBuilder().setModelKey(new ModelKey(CID, ObjectType.DVPG.getNumber(), 9).getKey()))
                        .setNumberednetworkinterfaceParent(NumberedNetworkInterfaceDO.newBuilder()
                                .addIpAddresses(IpAddress.newBuilder().setIpAddress(ip))))
                .build();
        store.setPropertyAt(new ConfigKey(CID, ObjectType.VNIC.getNumber(), oid), BaseCoreEntity.PropertyName._denorm.name(),
                100, Base64.getEncoder().encodeToString(vnic.toByteArray())).get();
        return new MinModelKey(CID, ObjectType.VNIC.getNumber(), oid);
    }

    /**
     * A VM tagged hybridity=interconnect-appliances is the one whose NIC the first test expects to
     * be left out.
     */
    private void vm(long oid, boolean interconnectAppliance) {
        VirtualMachineData vm = new VirtualMachineData();
        vm.setModelKey(new ModelKey(CID, ObjectType.VM.getNumber(), oid));
        if (interconnectAppliance) {
            GenericTag tag = new GenericTag();
            tag.setKey("hybridity");
            tag.setValues(Collections.singletonList("interconnect-appliances"));
            vm.setTags(Collections.singletonList(tag));
        }
        ConfigStoreUtils.store(CID, store, vm, BaseCoreEntity.PropertyName._canonical.name(), 100, false, null);
    }

    /**
     * Runs the selection for IP with the given NICs as candidates, in the order given.
     */
    private MinModelKey select(MinModelKey... nics) {
        MinEndpointIPEntity eip = new MinEndpointIPEntity(new MinModelKey(CID, ObjectType.ENDPOINT_IP_ENTITY.getNumber(), 1),
                IP, Arrays.asList(nics), null);
        HttpRow row = new HttpRow(CID, 200, 0, 0, 80, null, null, null, null, null);
        return FlowStoreDpiEnrichhelper.selectNic(new FlowStoreCache(CID, store, FlowStore.getDefaultConfig()), eip, row, true, 200);
    }

    @Test
    public void interconnectApplianceAndNicsWithoutTheAddressAreLeftOut() throws Exception {
        vm(11, false);
        vm(12, true);
        MinModelKey onVm = vnic(21, 11, IP);
        MinModelKey onAppliance = vnic(22, 12, IP);
        MinModelKey otherAddress = vnic(23, 13, "10.1.1.2");
        // Of the three candidates, only onVm sits on an untagged VM and carries IP, so it is
        // chosen even though it comes last.
        assertEquals(onVm, select(otherAddress, onAppliance, onVm));
    }

    @Test
    public void addressOnTwoVmsGivesNoSingleNic() throws Exception {
        vm(31, false);
        vm(32, false);
        MinModelKey nic = select(vnic(41, 31, IP), vnic(42, 32, IP));
        // Two untagged VMs both carry IP, so no single NIC wins and the result's oid is
        // NO_SINGLE_NIC.
        assertEquals(FlowStoreDpiEnrichhelper.NO_SINGLE_NIC, nic.oid);
    }
}
