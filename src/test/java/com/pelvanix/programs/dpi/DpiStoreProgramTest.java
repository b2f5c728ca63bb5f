package com.pelvanix.programs.dpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.grid.sdmgraph.SDMProcessorClassConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorInitConfig;
import com.pelvanix.ipfix.DpiInfo;
import com.pelvanix.ipfix.Http;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.FlowTrafficType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.VirtualNicDO;
import com.pelvanix.model.denormalized.VnicDO;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.flowstore.dpi.CHRow;
import com.pelvanix.storage.flowstore.dpi.HttpRow;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.Test;

/**
 * Runs DPI HTTP records through the program: a VM's request to an internet server becomes one row
 * with the VM side enriched from its endpoint IP entity and vnic.
 */
public class DpiStoreProgramTest {

    /**
     * Customer id of the first test; the second test uses its own id so the objects of the two
     * tests do not share keys.
     */
    private static final int CID = 77;

    /** The program with the rows it hands to the column store kept here. */
    static class Program extends DpiStoreProgram {
        /**
         * Holds the rows in the order storeToCh received them.
         */
        final List<CHRow> rows = new ArrayList<>();

        /**
         * Replaces the write to the column store, so the rows stay in the test.
         */
        @Override
        protected void storeToCh(List<CHRow> httpRows) {
            rows.addAll(httpRows);
        }
    }

    /** The DPI program, started as the host starts it. */
    private static Program startedProgram() throws Exception {
        Program program = new Program();
        BaseConfiguration properties = new BaseConfiguration();
        properties.addProperty("CONFIG_STORE_TYPE", "MEMORY");
        // The class config names the base class, even though the instance started is the subclass.
        String className = DpiStoreProgram.class.getName();
        // Starts with the MEMORY config store type; start must return true before any records are
        // processed.
        assertTrue(program.start(new SDMProcessorInitConfig(0, "dpi_0", new SDMProcessorConfig("dpi_0"),
                new SDMProcessorClassConfig(className, properties), new ChangeEventQueue(), 1, 0, 1)));
        return program;
    }

    /** Stores the nic's denormalized form and the endpoint IP 10.0.0.1 on it, in the domain; returns the IP's object id. */
    private static long storeNicWithEndpoint10001(ConfigStore store, int cid, ModelKey domain, ModelKey vnic, VnicDO vnicDO)
            throws Exception {
        // The nic is stored only in denormalized form, as base64 of its protobuf bytes at time
        // 500. get() waits for this write to finish before the IP entity that points at the nic is
        // stored.
        store.setPropertyAt(new ConfigKey(cid, vnic.getObjectType(), vnic.getObjectId()),
                BaseCoreEntity.PropertyName._denorm.name(), 500, Base64.getEncoder().encodeToString(vnicDO.toByteArray())).get();
        String guid = GuidUtils.getIPEntityGuid("10.0.0.1", IPAddressType.ENDPOINT, domain.getObjectId());
        long eipOid = store.getOrCreateObjectIdWithStatus(cid, guid).get().getLeft();
        EndpointIPEntity eip = new EndpointIPEntity();
        eip.setModelKey(new ModelKey(cid, ObjectType.ENDPOINT_IP_ENTITY.getNumber(), eipOid));
        eip.setObjectGuid(guid);
        // A /32 endpoint address whose numbered interface is the nic, so the address leads to the
        // nic.
        eip.setIpAddress(IpAddress.create("10.0.0.1", 32, IPAddressType.ENDPOINT));
        eip.setNumberedNetworkInterfaces(Collections.singleton(new Reference(vnic)));
        ConfigStoreUtils.store(cid, store, eip, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
        return eipOid;
    }

    @Test
    public void httpRecordOfVmBecomesEnrichedRow() throws Exception {
        ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
        // DPI is turned on as a system value in the policy loaded from system properties, before
        // the program starts.
        PolicyManager.loadFromSystemProperties(store).setSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
                ObjectInfo.FeatureType.DPI.name(), true);
        Program program = startedProgram();

        // The customer's default layer-3 domain; the endpoint IP guid is built in this domain.
        ModelKey domain = Layer3DomainHelper.getInstance(store).getDefaultDomain(CID);
        ModelKey vm = new ModelKey(CID, ObjectType.VM.getNumber(), 5);
        ModelKey vnic = new ModelKey(CID, ObjectType.VNIC.getNumber(), 6);
        ModelKey l2 = new ModelKey(CID, ObjectType.DVPG.getNumber(), 7);
        VirtualMachineData vmData = new VirtualMachineData();
        vmData.setModelKey(vm);
        vmData.setName("web-1");
        ConfigStoreUtils.store(CID, store, vmData, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
        // The nic points at the VM and, through its parent, at the layer-2 network; the source
        // side of the row is expected to repeat these keys.
        VnicDO vnicDO = VnicDO.newBuilder().setModelKey(vnic.getKey())
                .setVirtualMachine(ReferenceDO.newBuilder().setModelKey(vm.getKey()))
                .setVirtualNicParent(VirtualNicDO.newBuilder().setLayer2Network(ReferenceDO.newBuilder().setModelKey(l2.getKey())))
                .build();
        long eipOid = storeNicWithEndpoint10001(store, CID, domain, vnic, vnicDO);

        Http.HttpKey key = Http.HttpKey.newBuilder().setSrcIp(IpAddressUtils.ipToInt("10.0.0.1"))
                .setDstIp(IpAddressUtils.ipToInt("93.184.216.34")).setPort(80).setSrcWorkloadDomain(1)
                .setDstWorkloadDomain(1).setHost("example.org").setPath("/index.html").setMethod("GET").build();
        Http.HttpInfo info = Http.HttpInfo.newBuilder().setTimeStamp(1000).setResponseLength(2048).setRequestLength(300)
                .setRtt(12).addStatus(Http.HttpValue.newBuilder().setType("200"))
                .addUserAgent(Http.HttpValue.newBuilder().setType("curl/8")).build();
        // Both records share one key. The second differs only in having a timestamp of 0 and is
        // expected to give no row.
        DpiInfo dpiInfo = DpiInfo.newBuilder()
                .addHttpRecord(Http.newBuilder().setKey(key).setInfo(info).setAggrRecordsCount(3))
                .addHttpRecord(Http.newBuilder().setKey(key).setInfo(info.toBuilder().setTimeStamp(0)))
                .build();
        program.processDpiRecords(CID, dpiInfo);

        // Only the record with timestamp 1000 gives a row.
        assertEquals(1, program.rows.size());
        HttpRow row = (HttpRow) program.rows.get(0);
        assertEquals(vnic.getKey(), row.srcNic.traditional().getKey());
        assertEquals(vm.getKey(), row.srcVm.traditional().getKey());
        assertEquals("web-1", row.srcVmName);
        assertEquals(l2.getKey(), row.srcL2Network.traditional().getKey());
        assertEquals(eipOid, row.srcIpEntity.oid);
        assertNull(row.dstVm);
        // A VM source and a destination with no VM make internet traffic.
        assertEquals(FlowTrafficType.INTERNET_TRAFFIC, row.trafficType);
        assertEquals("80", row.portDisplay);
        // The count is the record's aggregated records count, 3, not 1.
        assertEquals(3, row.count);
        assertEquals(2048, row.responseLength);
        // The status string "200" becomes the integer 200.
        assertEquals(Collections.singleton(200), row.status);
        assertArrayEquals(new String[] {"curl/8"}, row.userAgent);
    }

    /** A VM renamed between two of its requests: each row names the VM as it was at the request's time. */
    @Test
    public void rowsOfOneVmNameItAsItWasAtTheirTimes() throws Exception {
        // A separate customer id, so the VM and nic here do not share keys with the first test's
        // objects in the memory store.
        int cid = 78;
        ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
        PolicyManager.loadFromSystemProperties(store).setSystemValue(0, IPolicyManager.NAMESPACE.FEATURES.value,
                ObjectInfo.FeatureType.DPI.name(), true);
        Program program = startedProgram();

        ModelKey domain = Layer3DomainHelper.getInstance(store).getDefaultDomain(cid);
        ModelKey vm = new ModelKey(cid, ObjectType.VM.getNumber(), 5);
        ModelKey vnic = new ModelKey(cid, ObjectType.VNIC.getNumber(), 6);
        VirtualMachineData vmData = new VirtualMachineData();
        vmData.setModelKey(vm);
        vmData.setName("web-1");
        ConfigStoreUtils.store(cid, store, vmData, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
        // The same VM is stored again under a new name at 1500, so it is web-1 from 500 and web-2
        // from 1500.
        vmData.setName("web-2");
        ConfigStoreUtils.store(cid, store, vmData, BaseCoreEntity.PropertyName._canonical.name(), 1500, false, null);
        // This nic has no layer-2 network; only the VM name is checked in this test.
        VnicDO vnicDO = VnicDO.newBuilder().setModelKey(vnic.getKey())
                .setVirtualMachine(ReferenceDO.newBuilder().setModelKey(vm.getKey())).build();
        storeNicWithEndpoint10001(store, cid, domain, vnic, vnicDO);

        Http.HttpKey key = Http.HttpKey.newBuilder().setSrcIp(IpAddressUtils.ipToInt("10.0.0.1"))
                .setDstIp(IpAddressUtils.ipToInt("93.184.216.34")).setPort(80).setSrcWorkloadDomain(1)
                .setDstWorkloadDomain(1).setHost("example.org").setPath("/").setMethod("GET").build();
        Http.HttpInfo info = Http.HttpInfo.newBuilder().setTimeStamp(1000).build();
        // The records at 1000 and 2000 fall on either side of the rename at 1500.
        program.processDpiRecords(cid, DpiInfo.newBuilder().addHttpRecord(Http.newBuilder().setKey(key).setInfo(info))
                .addHttpRecord(Http.newBuilder().setKey(key).setInfo(info.toBuilder().setTimeStamp(2000))).build());

        // Rows come back in record order, and each names the VM as it was at its record's time.
        assertEquals("web-1", ((HttpRow) program.rows.get(0)).srcVmName);
        assertEquals("web-2", ((HttpRow) program.rows.get(1)).srcVmName);
    }
}
