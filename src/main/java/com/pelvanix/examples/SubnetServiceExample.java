/*
 * Builds one SubnetService whose search helper, index client and index-ops helper all come from
 * the same in-memory config store, so its writes and later reads see the same data. It then makes
 * create, update and delete calls for one customer and prints the listing after the changes. Every
 * call passes the customer id and a time taken from the shared time field, so the order of calls
 * matters.
 */
package com.pelvanix.examples;

import com.pelvanix.common.Clock;
import com.pelvanix.components.locks.InterProcessLeaseManager;
import com.pelvanix.ip.subnet.SubnetService;
import com.pelvanix.ip.subnet.SubnetServiceException;
import com.pelvanix.model.core.Subnet;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of the caller of the user subnet service ({@link SubnetService}) on the in-memory
 * store: creates 10.20.0.0/16 on VLAN 20 and 192.168.5.0/24 on no VLAN, tries 10.20.30.0/24 (inside
 * the first: refused as overlapping), moves the second to VLAN 30, lists the customer's subnets,
 * deletes the second and lists them again.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.SubnetServiceExample</pre>
 */
public class SubnetServiceExample {

    final int customerId;
    /**
     * Set a minute before now; later steps add 1, 2 and 3 to it, so each change carries a later
     * time than the one before.
     */
    final long time = Clock.instance().getCurrentTimeMillis() - 60_000;
    /**
     * Every other helper built in the constructor is made from this store, so all of them read and
     * write the same data.
     */
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final SubnetService subnetService;

    SubnetServiceExample(int customerId) {
        this.customerId = customerId;
        DataModel dataModel = DataModelFactory.createFromResources();
        SearchUtils searchUtils = new SearchUtils(dataModel, AnnotationSchemaFactory.getSchema(), store,
                MetricStoreFactory.getInstance().getOrCreateStore(MetricStoreFactory.StoreType.MEMORY, null),
                ConfigIndexerFactory.getOrCreateEsClient(store), false);
        subnetService = new SubnetService(store, searchUtils, ConfigIndexerFactory.getOrCreateEsClient(store), dataModel,
                new InterProcessLeaseManager(ConfigIndexerFactory.getOrCreateEsClient(store).getConfig()
                        .getZookeeperConnectionString(), 30_000),
                new IndexOpsHelper(dataModel, store, ConfigIndexerFactory.getOrCreateChangeLogIndexer(store)),
                new ChangeEventQueue());
    }

    /** @return the CIDRs of the customer's user subnets, sorted */
    List<String> cidrs() throws SubnetServiceException {
        List<String> cidrs = new ArrayList<>();
        for (Subnet s : subnetService.getAllUserDefinedSubnets(customerId)) {
            cidrs.add(s.getCidr().getCidr() + " vlan " + s.getBackingNetworkId());
        }
        cidrs.sort(null);
        return cidrs;
    }

    public static void main(String[] args) throws Exception {
        SubnetServiceExample example = new SubnetServiceExample(2080);
        SubnetService service = example.subnetService;
        Subnet wide = service.createUserDefinedSubnet(example.customerId, "10.20.0.0/16", 20, example.time);
        System.out.println("# created " + wide.getCidr().getCidr() + " as " + wide.getModelKey());
        Subnet lab = service.createUserDefinedSubnet(example.customerId, "192.168.5.0/24", 0, example.time);
        System.out.println("# created " + lab.getCidr().getCidr() + " as " + lab.getModelKey());
        // The refusal arrives as a SubnetServiceException. Catching it lets the run go on to the
        // update and delete steps instead of leaving main with the exception.
        try {
            service.createUserDefinedSubnet(example.customerId, "10.20.30.0/24", 21, example.time + 1);
            System.out.println("# created 10.20.30.0/24");
        } catch (SubnetServiceException e) {
            System.out.println("# 10.20.30.0/24 refused: " + e.getErrorCode() + ": " + e.getMessage());
        }
        // The model key returned by the create call picks which subnet to change; here its backing
        // network becomes 30.
        service.updateUserDefinedSubnet(example.customerId, lab.getModelKey(), 30, example.time + 2);
        System.out.println("# user subnets: " + example.cidrs());
        service.deleteUserDefinedSubnet(example.customerId, lab.getModelKey(), example.time + 3);
        System.out.println("# after deleting 192.168.5.0/24: " + example.cidrs());
        // System.exit ends the JVM even if threads started by the clients built in the constructor
        // are still running.
        System.exit(0);
    }
}
