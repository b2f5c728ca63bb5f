package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.mapper.converter.WanDataSourceUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.model.vrni.datasource.CiscoSwitchDataSource;
import com.pelvanix.physical.WanDataSourceService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Does the part of the caller of {@link WanDataSourceService} (the WAN planning of the product's
 * API) on the in-memory store: stores three WAN routers added as Cisco ASR/ISR data sources, two at
 * site SJC and one at site NYC (regions US-West and US-East), with the routers their store
 * programs store (each under its manager, named as the data source names it); then asks the service
 * for the regions, the sites of each, and the site and model of a router.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.WanDataSourceExample</pre>
 */
public class WanDataSourceExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final ISession session;
    final SessionUtils sessionUtils;

    WanDataSourceExample(int customerId) {
        this.customerId = customerId;
        session = SessionFactory.getInstance().getInitTimeSession(store, dataModel, time, new ChangeEventQueue());
        sessionUtils = new SessionUtils(session);
    }

    /** Stores the data source and the router of a WAN router. @return the router */
    ModelKey storeRouter(String host, String site, String region, String model) throws Exception {
        CiscoSwitchDataSource dataSource = sessionUtils.getOrCreateObject(customerId,
                WanDataSourceUtils.WAN_DATA_SOURCE_GUID_PREFIX + host, ObjectType.CISCO_SWITCH_DATA_SOURCE, CANONICAL);
        dataSource.setName(host);
        dataSource.setSite(site);
        dataSource.setRegion(region);
        session.store(customerId, CANONICAL, dataSource, DebugContext.create("example"));
        BaseDataEntity manager = sessionUtils.getOrCreateObject(customerId, host, ObjectType.L3SWITCH_MANAGER, CANONICAL);
        manager.setName(host);
        session.store(customerId, CANONICAL, manager, DebugContext.create("example"));
        CiscoL3SwitchDevice router = sessionUtils.getOrCreateObject(customerId, host + ":device", ObjectType.CISCO_L3SWITCH_DEVICE,
                CANONICAL);
        router.setName(host.substring(0, host.indexOf('.')));
        router.setModel(model);
        router.setManager(Reference.createCanonicalRefWithName(manager));
        session.store(customerId, CANONICAL, router, DebugContext.create("example"));
        return router.getModelKey();
    }

    WanDataSourceService service() {
        return new WanDataSourceService(new WanDataSourceUtils(customerId,
                SessionFactory.getInstance().getReadSession(store, time + 1), dataModel),
                new SearchUtils(dataModel, AnnotationSchemaFactory.getSchema(), store,
                        MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
                        ConfigIndexerFactory.getOrCreateEsClient(store), false));
    }

    /** @return the sites of each region, each with its number of routers */
    static Map<String, Set<String>> sitesByRegion(WanDataSourceService service) {
        Map<String, Set<String>> sites = new TreeMap<>();
        for (String region : service.getAllRegions()) {
            Set<String> names = new TreeSet<>();
            service.getSitesForRegion(region).forEach(s -> names.add(s.getName() + " with " + s.getDevices().size() + " router(s)"));
            sites.put(region, names);
        }
        return sites;
    }

    public static void main(String[] args) throws Exception {
        WanDataSourceExample example = new WanDataSourceExample(2110);
        ModelKey sjc1 = example.storeRouter("sjc-wan-1.example.net", "SJC", "US-West", "ISR4451");
        example.storeRouter("sjc-wan-2.example.net", "SJC", "US-West", "ISR4451");
        example.storeRouter("nyc-wan-1.example.net", "NYC", "US-East", "ASR1001-X");
        WanDataSourceService service = example.service();
        System.out.println("# sites by region: " + sitesByRegion(service));
        System.out.println("# sjc-wan-1 is at " + service.getSiteForWanDevice(sjc1) + ", model "
                + service.getWanDeviceModel(sjc1));
        System.exit(0);
    }
}
