package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.query.runner.QueryNode;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of the callers of the search language ({@link SearchUtils}) on the in-memory store:
 * stores two vCenters with three VMs (as the vCenter store programs store them; web-1 was named
 * web-old an hour ago) and the VMs' received packets in the metric store, then runs a query over a
 * period (between timestamp), one that groups the VMs by vCenter and keeps the vCenter with the
 * most packets (group by, order by sum, limit) and one that lists the vCenters of web VMs (list(x)
 * of type), and prints what each finds.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.SearchQueriesExample</pre>
 */
public class SearchQueriesExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    static final String PACKETS = "net.packetsRx.delta.summation.number";

    final int customerId;
    /** Two hours ago, when the VMs were stored, and one hour ago, when web-old was renamed web-1. */
    final long created = Clock.instance().getCurrentTimeMillis() - 7_200_000;
    final long renamed = created + 3_600_000;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final MetricStore metricStore = MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final SearchUtils searchUtils = new SearchUtils(dataModel, AnnotationSchemaFactory.getSchema(), store, metricStore,
            ConfigIndexerFactory.getOrCreateEsClient(store), false);

    SearchQueriesExample(int customerId) {
        this.customerId = customerId;
    }

    /** Stores vc-east with web-1 and web-2 and vc-west with db-1, and their packets (100, 50 and 400) after creation. */
    void storeInventory() throws Exception {
        ISession session = session(created);
        BaseDataEntity east = vCenter(session, "vc-east");
        BaseDataEntity west = vCenter(session, "vc-west");
        vm(session, "web-old", east, 100);
        vm(session, "web-2", east, 50);
        vm(session, "db-1", west, 400);
        ISession later = session(renamed);
        BaseDataEntity renamedVm = new SessionUtils(later).getOrCreateObject(customerId, "[vc-east]-[web-old]",
                ObjectType.VM, CANONICAL);
        renamedVm.setName("web-1");
        later.store(customerId, CANONICAL, renamedVm, DebugContext.create("example"));
    }

    private ISession session(long time) {
        return SessionFactory.getInstance().getInitTimeSession(store, dataModel, time, new ChangeEventQueue());
    }

    private BaseDataEntity vCenter(ISession session, String name) throws Exception {
        BaseDataEntity vc = new SessionUtils(session).getOrCreateObject(customerId, name, ObjectType.VC_MANAGER, CANONICAL);
        vc.setName(name);
        session.store(customerId, CANONICAL, vc, DebugContext.create("example"));
        return vc;
    }

    private void vm(ISession session, String name, BaseDataEntity vc, double packets) throws Exception {
        BaseDataEntity vm = new SessionUtils(session).getOrCreateObject(customerId, "[" + vc.getName() + "]-[" + name + "]", ObjectType.VM,
                CANONICAL);
        vm.setName(name);
        vm.setManager(Reference.createCanonicalRefWithName(vc));
        session.store(customerId, CANONICAL, vm, DebugContext.create("example"));
        metricStore.putMetricPoint(new ConfigKey(customerId, vm.getModelKey().getObjectType(), vm.getModelKey().getObjectId()),
                PACKETS, new MetricStore.MetricPoint(created + 300_000, packets, 300));
    }

    /** @return the names of the VMs named web-old in the hour after their creation */
    List<String> namedWebOldInFirstHour() throws Exception {
        return names(searchUtils.runSearch(customerId, String.format(
                "VM where name = 'web-old' between timestamp %d and timestamp %d", created, renamed - 1)).get().getDocIds());
    }

    /** @return the vCenter whose VMs received the most packets since the VMs were created */
    QueryNode.GroupByResult topVCenterByPackets() throws Exception {
        return searchUtils.runSearch(customerId, String.format(
                "VM group by manager order by sum(packetsRx) limit 1 between timestamp %d and timestamp %d", created,
                Clock.instance().getCurrentTimeMillis())).get().groupByResult;
    }

    /** @return the names of the vCenters of the web VMs */
    List<String> vCentersOfWebVms() throws Exception {
        return names(searchUtils.runSearch(customerId, "list(manager) of VM where name like 'web*'").get().getDocIds());
    }

    private static List<String> names(DocIds docIds) {
        List<String> names = new ArrayList<>();
        docIds.getDocs().forEach(d -> names.add(d.name));
        return names;
    }

    public static void main(String[] args) throws Exception {
        SearchQueriesExample example = new SearchQueriesExample(2050);
        example.storeInventory();
        System.out.println("# VM where name = 'web-old' between timestamp (first hour): " + example.namedWebOldInFirstHour());
        QueryNode.GroupByResult top = example.topVCenterByPackets();
        System.out.println("# VM group by manager order by sum(packetsRx) limit 1: " + top.entries + " "
                + top.entries.get(0).aggregates2);
        System.out.println("# list(manager) of VM where name like 'web*': " + example.vCentersOfWebVms());
        System.exit(0);
    }
}
