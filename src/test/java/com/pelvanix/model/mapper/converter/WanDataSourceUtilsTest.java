/*
 * Stores data sources and devices in an in-memory config store and reads them back through a
 * session with WanDataSourceUtils. It checks which sources count as WAN router sources, which
 * device a source manages, and the site, region and model read from them. Each positive case is
 * paired with a non-WAN switch or device that must be left out or give null.
 */
package com.pelvanix.model.mapper.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.vrni.datasource.CiscoSwitchDataSource;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;

import org.junit.Test;

/**
 * A WAN router found from its data source, and its site and region found from the router.
 */
public class WanDataSourceUtilsTest {

    /**
     * Property name used as the view name for every stored object and for the manager references.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private final ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());

    @Test
    public void routerOfDataSourceAndSiteOfRouter() throws Exception {
        CiscoSwitchDataSource dataSource = new CiscoSwitchDataSource();
        // The GUID begins with WAN_DATA_SOURCE_GUID_PREFIX, while the other switch's GUID does
        // not, and only this source is returned by getWanRouterDataSources.
        dataSource.setObjectGuid(WanDataSourceUtils.WAN_DATA_SOURCE_GUID_PREFIX + "10.0.0.9");
        dataSource.setSite("sfo");
        dataSource.setRegion("us-west");
        // Every object is stored for customer 1, the customer the utility is created with below.
        ConfigStoreUtils.store(1, store, dataSource, CANONICAL, 1000, false, null);
        CiscoSwitchDataSource otherSwitch = new CiscoSwitchDataSource();
        otherSwitch.setObjectGuid("GENERICSWITCH_10.0.0.7");
        ConfigStoreUtils.store(1, store, otherSwitch, CANONICAL, 1000, false, null);

        CiscoL3SwitchDevice router = new CiscoL3SwitchDevice();
        router.setObjectGuid("10.0.0.9:isr1");
        router.setName("isr1");
        router.setModel("ISR4451");
        router.setManager(Reference.createRef(new ModelKey(1, 263, 77), "10.0.0.9", CANONICAL));
        ConfigStoreUtils.store(1, store, router, CANONICAL, 1000, false, null);
        CiscoL3SwitchDevice otherDevice = new CiscoL3SwitchDevice();
        otherDevice.setObjectGuid("10.0.0.7:sw1");
        otherDevice.setManager(Reference.createRef(new ModelKey(1, 263, 78), "10.0.0.7", CANONICAL));
        ConfigStoreUtils.store(1, store, otherDevice, CANONICAL, 1000, false, null);

        // The read session is opened with 2000, a value larger than the 1000 passed to each store
        // call.
        WanDataSourceUtils utils = new WanDataSourceUtils(1, SessionFactory.getInstance().getReadSession(store, 2000), null);
        assertEquals(ImmutableSet.of(dataSource.getModelKey()), utils.getWanRouterDataSources());
        assertEquals(router.getModelKey(), utils.getDeviceRefForDataSource(dataSource.getModelKey()).getModelKey());
        // The lookups for the non-WAN switch and its device return null rather than throwing.
        assertNull(utils.getDeviceRefForDataSource(otherSwitch.getModelKey()));
        // The site sfo comes from the router's data source, while the model ISR4451 is the value
        // set on the device itself.
        assertEquals("sfo", utils.getSiteForWanDevice(router.getModelKey()));
        assertNull(utils.getSiteForWanDevice(otherDevice.getModelKey()));
        assertEquals("ISR4451", utils.getWanDeviceModel(router.getModelKey()));
        // A region is found only when the site name matches the routers' source, so sfo gives
        // us-west and nyc gives null.
        assertEquals("us-west", utils.getRegionForSiteRouters("sfo", Collections.singleton(router.getModelKey().getKey())));
        assertNull(utils.getRegionForSiteRouters("nyc", Collections.singleton(router.getModelKey().getKey())));
    }
}
