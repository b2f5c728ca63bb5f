package com.pelvanix.examples;

import com.google.gson.GsonBuilder;
import com.pelvanix.appexport.HcxExportService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.datacontracts.appexport.hcx.HcxConfigResponse;
import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.DirectMembers;
import com.pelvanix.datacontracts.plan.application.Tier;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.LiteReference;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.hybridity.vmware.hcx.HcxLocalSite;
import com.pelvanix.model.hybridity.vmware.hcx.HcxManager;
import com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite;
import com.pelvanix.model.protobufs.AppExportContents;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.plan.service.ApplicationExportService;
import com.pelvanix.plan.service.PlanService;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Does the part of the product's API server for the application services, on the in-memory store:
 * stores a vCenter with two VMs and an HCX manager whose local site is paired with the site of a
 * second vCenter (as the vCenter and HCX store programs store them), then creates an application
 * with two tiers ({@link PlanService}), reads it back and counts the applications, exports the
 * name and manager name of its VMs ({@link ApplicationExportService}) and its HCX migration config
 * ({@link HcxExportService}), and prints each result.
 *
 * <pre>mvn -B -q compile exec:java -Dexec.mainClass=com.pelvanix.examples.ApplicationServicesExample</pre>
 */
public class ApplicationServicesExample {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    final int customerId;
    final ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
    final DataModel dataModel = DataModelFactory.createFromResources();
    final ResourceManager resourceManager = new ResourceManager(store, null, ConfigIndexerFactory.getOrCreateEsClient(store));
    final SearchUtils searchUtils = new SearchUtils(dataModel, AnnotationSchemaFactory.getSchema(), store, null,
            resourceManager.getEsClient(), false);

    ApplicationServicesExample(int customerId) {
        this.customerId = customerId;
    }

    /**
     * Stores vCenters vc-east (VMs web-1 and db-1) and vc-west, the HCX managers hcx-alpha (of
     * vc-east) and hcx-beta (of vc-west) with their local sites, and the remote site that pairs
     * hcx-alpha's site with hcx-beta.
     * @return the two VMs
     */
    List<LiteReference> storeInventory() throws Exception {
        ISession session = SessionFactory.getInstance().getInitTimeSession(store, dataModel,
                Clock.instance().getCurrentTimeMillis() - 60_000, new ChangeEventQueue());
        SessionUtils utils = new SessionUtils(session);
        VCManager east = vCenter(utils, "vc-east", "uuid-vc-east");
        VCManager west = vCenter(utils, "vc-west", "uuid-vc-west");
        HcxManager alpha = utils.getOrCreateObject(customerId, "hcx-alpha", ObjectType.HCX_MANAGER, CANONICAL);
        HcxManager beta = utils.getOrCreateObject(customerId, "hcx-beta", ObjectType.HCX_MANAGER, CANONICAL);
        HcxLocalSite alphaSite = localSite(utils, alpha, east, "ep-alpha-01");
        HcxLocalSite betaSite = localSite(utils, beta, west, "ep-beta-02");
        HcxRemoteSite remote = utils.getOrCreateObject(customerId, "[hcx-alpha]-[rs-beta]", ObjectType.HCX_REMOTE_SITE,
                CANONICAL);
        remote.setName("beta-remote");
        remote.setEndpointId(betaSite.getEndpointId());
        remote.setManager(Reference.createCanonicalRef(alpha));
        remote.setRemoteManager(Reference.createCanonicalRef(beta));
        alphaSite.addRemoteSite(Reference.createCanonicalRef(remote));
        List<LiteReference> vms = new ArrayList<>();
        for (String name : Arrays.asList("web-1", "db-1")) {
            BaseDataEntity vm = utils.getOrCreateObject(customerId, "[vc-east]-[" + name + "]", ObjectType.VM, CANONICAL);
            vm.setName(name);
            vm.setVendorId("vm-" + name);
            vm.setManager(Reference.createCanonicalRefWithName(east));
            session.store(customerId, CANONICAL, vm, DebugContext.create("example"));
            vms.add(new LiteReference(vm.getModelKey().getKey(), name));
        }
        for (BaseDataEntity entity : Arrays.asList(east, west, alpha, beta, alphaSite, betaSite, remote)) {
            session.store(customerId, CANONICAL, entity, DebugContext.create("example"));
        }
        return vms;
    }

    private VCManager vCenter(SessionUtils utils, String name, String instanceUuid) throws Exception {
        VCManager vc = utils.getOrCreateObject(customerId, name, ObjectType.VC_MANAGER, CANONICAL);
        vc.setName(name);
        vc.setInstanceUUID(instanceUuid);
        return vc;
    }

    /** The HCX manager's local site, with the vCenter as its compute manager and the manager as the vCenter's. */
    private HcxLocalSite localSite(SessionUtils utils, HcxManager hcx, VCManager vc, String endpointId) throws Exception {
        hcx.setName(hcx.getObjectGuid());
        hcx.getComputeManagers().add(Reference.createCanonicalRef(vc));
        vc.addAssociatedManager(Reference.createCanonicalRef(hcx));
        HcxLocalSite site = utils.getOrCreateObject(customerId, "[" + hcx.getObjectGuid() + "]-[" + endpointId + "]",
                ObjectType.HCX_LOCAL_SITE, CANONICAL);
        site.setName(hcx.getObjectGuid() + "-local");
        site.setEndpointId(endpointId);
        site.setIsLocal(true);
        site.setManager(Reference.createCanonicalRef(hcx));
        site.getComputeManagers().add(Reference.createCanonicalRef(vc));
        hcx.setLocalSite(Reference.createCanonicalRef(site));
        return site;
    }

    /**
     * @return the service for a request of the user; it reads the groups at the request's time, a
     * minute ahead, so that it reads back the groups it stores (the store stamps them with the time
     * they are written)
     */
    PlanService planService() throws Exception {
        return new PlanService(customerId, "admin", Clock.instance().getCurrentTimeMillis() + 60_000, dataModel, store,
                searchUtils, resourceManager.getEsClient(), LoggerFactory.getLogger(PlanService.class));
    }

    /** Creates the application with a tier per VM ("web" and "db"), as the API creates one: the tiers are new (changed). */
    Application createApplication(PlanService planService, String name, List<LiteReference> vms) {
        Application application = new Application();
        application.setName(name);
        String[] tierNames = {"web", "db"};
        for (int i = 0; i < vms.size(); i++) {
            Tier tier = new Tier();
            tier.setName(tierNames[i]);
            tier.setChanged(true);
            tier.setDirectMembers(new DirectMembers(Arrays.asList(vms.get(i)), new ArrayList<>(), new ArrayList<>()));
            application.getTiers().add(tier);
        }
        return planService.createOrUpdateApplication(application, false, true, new TimeTracker(), false, null)
                .getApplication();
    }

    /** @return per VM member, its name and its manager's name, as the export asks for them */
    Map<ModelKey, Map<String, String>> exportMembers(List<LiteReference> members) {
        AppExportContents.ExportFields.Builder fields = AppExportContents.ExportFields.newBuilder().addObjectType("VM");
        fields.addEntityFieldsBuilder().setPropertyName("name").addPropertyNestedName("name");
        fields.addEntityFieldsBuilder().setPropertyName("manager").addPropertyNestedName("manager.name");
        ApplicationExportService export = new ApplicationExportService(customerId, searchUtils, resourceManager,
                AppExportContents.newBuilder().addExportType(fields).build(), LoggerFactory.getLogger(ApplicationExportService.class));
        Set<ReferenceDO> refs = new LinkedHashSet<>();
        members.forEach(m -> refs.add(LiteReference.toReferenceDO(m)));
        return export.getInfoForVirtualMembers(refs, customerId);
    }

    HcxConfigResponse hcxConfig(Application application) throws Exception {
        return new HcxExportService(searchUtils, resourceManager).getHcxConfig(application.getModelKey());
    }

    public static void main(String[] args) throws Exception {
        ApplicationServicesExample example = new ApplicationServicesExample(2040);
        List<LiteReference> vms = example.storeInventory();
        PlanService planService = example.planService();
        Application created = example.createApplication(planService, "shop", vms);
        Application read = planService.getApplication(ModelKey.create(created.getModelKey()), null);
        System.out.println("# application " + read.getModelKey() + " " + read.getName() + ", "
                + read.getTranslatedVirtualMembersCount() + " VMs");
        for (Tier tier : read.getTiers()) {
            System.out.println("  tier " + tier.getName() + ": " + tier.getDirectMembers().getVms());
        }
        System.out.println("# applications: " + example.searchUtils.getSearchCountResult(example.customerId,
                "Application", QueryContext.QuerySource.PROGRAM));
        System.out.println("# export of its VMs: " + example.exportMembers(vms));
        System.out.println("# HCX migration config: "
                + new GsonBuilder().create().toJson(example.hcxConfig(read)));
        System.exit(0);
    }
}
