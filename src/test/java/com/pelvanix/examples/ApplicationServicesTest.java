package com.pelvanix.examples;

import static org.junit.Assert.assertEquals;

import com.pelvanix.datacontracts.ApplicationReqParams;
import com.pelvanix.datacontracts.appexport.hcx.HcxConfigResponse;
import com.pelvanix.datacontracts.appexport.hcx.HcxDef;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.plan.service.PlanService;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.QueryNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The application services (applications, their export and HCX migration config) and the search
 * language they and their callers use, each run as the examples run them, on the examples' input.
 */
public class ApplicationServicesTest {

    /** An application created with two tiers is read back with the VM of each tier, and counted. */
    @Test
    public void applicationIsCreatedWithTwoTiersAndReadBackWithItsVms() throws Exception {
        ApplicationServicesExample example = new ApplicationServicesExample(2041);
        List<LiteReference> vms = example.storeInventory();
        PlanService planService = example.planService();
        Application created = example.createApplication(planService, "shop", vms);

        Application read = planService.getApplication(ModelKey.create(created.getModelKey()), null);
        assertEquals("shop", read.getName());
        assertEquals(2, read.getTranslatedVirtualMembersCount());
        assertEquals(2, read.getTiers().size());
        for (int i = 0; i < 2; i++) {
            Tier tier = read.getTiers().get(i);
            assertEquals(Arrays.asList("web", "db").get(i), tier.getName());
            assertEquals(Collections.singletonList(vms.get(i)), tier.getDirectMembers().getVms());
        }
        assertEquals(1, example.searchUtils.getSearchCountResult(2041, "Application", QueryContext.QuerySource.PROGRAM));
    }

    /** The applications are listed by a name filter that holds a quote, as the name is written. */
    @Test
    public void applicationsAreListedByANameFilterHoldingAQuote() throws Exception {
        ApplicationServicesExample example = new ApplicationServicesExample(2047);
        List<LiteReference> vms = example.storeInventory();
        PlanService planService = example.planService();
        example.createApplication(planService, "bob's shop", vms);

        ApplicationReqParams request = new ApplicationReqParams();
        request.nameFilter = "bob's shop";
        List<Application> apps = planService.getMyApplications(request, new TimeRange()).getApplicationList();
        assertEquals(1, apps.size());
        assertEquals("bob's shop", apps.get(0).getName());
    }

    /** The export reads a member's nested field (manager.name) from the member found with its manager. */
    @Test
    public void exportGivesTheManagerNameOfEachMember() throws Exception {
        ApplicationServicesExample example = new ApplicationServicesExample(2042);
        List<LiteReference> vms = example.storeInventory();

        Map<ModelKey, Map<String, String>> rows = example.exportMembers(vms);
        assertEquals(2, rows.size());
        Map<String, String> web = rows.get(ModelKey.create(vms.get(0).getModelKey()));
        assertEquals("web-1", web.get("name"));
        assertEquals("vc-east", web.get("manager"));
    }

    /**
     * The HCX export finds the application's VMs (through a sub query over its members), their
     * vCenter's HCX site and the site paired with it.
     */
    @Test
    public void hcxExportPairsTheSiteOfTheVmsVCenterWithItsRemoteSite() throws Exception {
        ApplicationServicesExample example = new ApplicationServicesExample(2043);
        List<LiteReference> vms = example.storeInventory();
        Application application = example.createApplication(example.planService(), "shop", vms);

        HcxConfigResponse config = example.hcxConfig(application);
        assertEquals(2, config.getEntityDefs().size());
        assertEquals("vm-web-1", config.getEntityDefs().get(0).getEntityId());
        HcxDef source = config.getHcxSitePairings().get(0).getSrcHcx();
        assertEquals("ep-alpha-01", source.getEndpointId());
        assertEquals("uuid-vc-east", source.getVcInstanceUuid());
        HcxDef destination = config.getHcxSitePairings().get(0).getDestHcx().get(0);
        assertEquals("ep-beta-02", destination.getEndpointId());
        assertEquals("uuid-vc-west", destination.getVcInstanceUuid());
    }

    /** "between timestamp" reads the objects as they were in the period: web-1 by its old name. */
    @Test
    public void queryBetweenTimestampsFindsTheObjectsAsTheyWereThen() throws Exception {
        SearchQueriesExample example = new SearchQueriesExample(2044);
        example.storeInventory();

        assertEquals(Collections.singletonList("web-old"), example.namedWebOldInFirstHour());
        assertEquals(0, example.searchUtils.getSearchCountResult(2044, "VM where name = 'web-old'",
                QueryContext.QuerySource.PROGRAM));
    }

    /** Groups ordered by the sum of a metric, not by size: the vCenter with one VM but the most packets. */
    @Test
    public void groupsAreOrderedBySumOfAMetricAndLimited() throws Exception {
        SearchQueriesExample example = new SearchQueriesExample(2045);
        example.storeInventory();

        QueryNode.GroupByResult top = example.topVCenterByPackets();
        assertEquals(1, top.entries.size());
        assertEquals("vc-west", ((LiteReference) top.entries.get(0).value).getName());
        assertEquals(400.0, top.entries.get(0).aggregates2.values().iterator().next().aggs.get("SUM"));
    }

    /** "list(manager) of VM" returns the VMs' managers, once each, not the VMs. */
    @Test
    public void listOfReturnsTheListedObjects() throws Exception {
        SearchQueriesExample example = new SearchQueriesExample(2046);
        example.storeInventory();

        assertEquals(Collections.singletonList("vc-east"), example.vCentersOfWebVms());
    }
}
