/*
 * Builds an HCX export for an application: its VM members, plus the pairing between the HCX site
 * attached to their single vCenter and the remote HCX sites paired with it. getHcxConfig checks
 * the members and their vCenter, then getSitePairing walks from the vCenter to its HCX manager and
 * that manager's local site. From there it goes to the remote site records, their remote managers,
 * those managers' own local sites and those sites' vCenters, building an HcxDef for each end.
 * Every lookup goes through the inherited session or sessionUtils and blocks on the returned
 * future. A broken link on the source side raises AppExportServiceException with a specific error
 * code, while a broken link for one remote only skips that remote.
 */
package com.pelvanix.appexport;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.datacontracts.appexport.hcx.EntityDef;
import com.pelvanix.datacontracts.appexport.hcx.HcxConfigResponse;
import com.pelvanix.datacontracts.appexport.hcx.HcxDef;
import com.pelvanix.datacontracts.appexport.hcx.HcxSitePairing;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.hybridity.vmware.hcx.HcxLocalSite;
import com.pelvanix.model.hybridity.vmware.hcx.HcxManager;
import com.pelvanix.model.hybridity.vmware.hcx.HcxRemoteSite;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HcxExportService extends BaseAppExportService
{
    private static final Logger logger = LoggerFactory.getLogger(HcxExportService.class.getName());
    /**
     * Data-provider ID format: the HCX manager's object GUID prefixed with "HCX_", so the GUID
     * "abc" gives "HCX_abc".
     */
    static final String HCX_DS_GUID_FORMAT = "HCX_%s";

    public HcxExportService(SearchUtils searchUtils, ResourceManager resourceManager) throws Exception
    {
        super(searchUtils, resourceManager);
    }

    @VisibleForTesting
    HcxExportService(SearchUtils searchUtils, ResourceManager resourceManager, ArkinGroupUtils arkinGroupUtils) throws Exception
    {
        super(searchUtils, resourceManager, arkinGroupUtils);
    }

    public HcxConfigResponse getHcxConfig(String appMk) throws Exception
    {
        logger.info("Fetching hcx data source and application members info");
        Preconditions.checkNotNull(appMk, "Application model key cannot be null");
        // object type 1: VM members of the application
        List<IExportEntityDef> entityExportDefinitions = getMembersWithObjectType(appMk, 1);
        // An application with no members of that object type fails with the no-VM error code.
        if (entityExportDefinitions.isEmpty())
        {
            logger.warn("Application {} does not have any VM ", appMk);
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_NO_VM_APP.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_NO_VM_APP);
        }
        // Distinct manager keys of the members; two VMs managed by different vCenters give a set
        // of size 2, which is rejected below.
        Set<ModelKey> vcManagers = entityExportDefinitions.stream().map(edf -> edf.getManagerRef().getModelKey()).collect(Collectors.toSet());
        if (vcManagers.isEmpty())
        {
            logger.warn("Application {} has no associated vCenters.", appMk);
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_NO_VC_APP.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_NO_VC_APP);
        }
        if (vcManagers.size() > 1)
        {
            logger.warn("Application {} is spanning over multiple VCenter {}", appMk, vcManagers);
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_MULTI_VCENTER_APP.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_MULTI_VCENTER_APP);
        }
        ModelKey vcManagerMk = vcManagers.iterator().next();
        // The single vCenter key is loaded as an entity; if nothing is stored under it, the
        // no-vCenter code is reused.
        VCManager vcManager = getVcManagerObj(vcManagerMk);
        if (null == vcManager)
        {
            logger.warn("VC Manager {} of VMs of application is not present", vcManagerMk);
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_NO_VC_APP.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_NO_VC_APP);
        }
        HcxSitePairing hcxSitePairing = getSitePairing(vcManager);
        // Entity definitions keep the member order, and the response gets exactly one site
        // pairing.
        List<EntityDef> entityDefs = entityExportDefinitions.stream().map(this::convertToEntityDefs).collect(Collectors.toList());
        HcxConfigResponse hcxConfigResponse = new HcxConfigResponse();
        hcxConfigResponse.setEntityDefs(entityDefs);
        hcxConfigResponse.addHcxSitePairing(hcxSitePairing);
        return hcxConfigResponse;
    }

    /**
     * The source chain must resolve fully: a missing HCX manager or local site throws the
     * source-absent code. Each remote is kept only if it has a local site and a vCenter; if no
     * remote survives, the paired-absent code is thrown. The source HcxDef is built last, from the
     * local manager, the local site and the vCenter passed in.
     */
    HcxSitePairing getSitePairing(VCManager vcManager) throws ExecutionException, InterruptedException, AppExportServiceException
    {
        HcxManager localManager = getHcxManagerForVcManager(vcManager);
        if (null == localManager)
        {
            logger.warn("HCX Manager is not associated with VCManager {}", vcManager.getModelKey());
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_SOURCE_HCX_DATASOURCE_ABSENT.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_SOURCE_HCX_DATASOURCE_ABSENT);
        }
        HcxLocalSite localSite = getLocalSiteForHcxManager(localManager);
        if (null == localSite)
        {
            logger.warn("Local HCX site is not available for Hcx manager {}", localManager.getModelKey());
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_SOURCE_HCX_DATASOURCE_ABSENT.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_SOURCE_HCX_DATASOURCE_ABSENT);
        }
        List<HcxManager> remoteManagers = getRemoteManagersForLocalSite(localSite);
        List<HcxDef> dstHcxDefs = new ArrayList<>();
        for (HcxManager hcxManager : remoteManagers)
        {
            // The remote manager's own local site, not the HcxRemoteSite record, supplies the
            // endpoint ID for the destination definition.
            HcxLocalSite remoteSite = getLocalSiteForHcxManager(hcxManager);
            if (null == remoteSite)
            {
                logger.warn("Local hcx site is not available for the HCX Manager {}", hcxManager.getModelKey());
                continue;
            }
            VCManager remoteVcManager = getVcManagerforLocalsite(remoteSite);
            if (null == remoteVcManager)
            {
                logger.warn("VC Manager is not available for the remote site {}", remoteSite.getModelKey());
                continue;
            }
            HcxDef hcxDef = getHcxDef(hcxManager, remoteSite, remoteVcManager);
            dstHcxDefs.add(hcxDef);
        }
        if (NullOrEmpty.isTrue(dstHcxDefs))
        {
            logger.warn("Paired remote HCX sites is not available for Local Hc site {} ", localSite.getModelKey());
            throw new AppExportServiceException(ErrorCodes.AppExportErrorCode.ERROR_PAIRED_HCX_DATASOURCE_ABSENT.getErrorTemplate(), ErrorCodes.AppExportErrorCode.ERROR_PAIRED_HCX_DATASOURCE_ABSENT);
        }
        HcxSitePairing hcxSitePairing = new HcxSitePairing();
        HcxDef srcHcx = getHcxDef(localManager, localSite, vcManager);
        hcxSitePairing.setSrcHcx(srcHcx);
        hcxSitePairing.setDestHcx(dstHcxDefs);
        return hcxSitePairing;
    }

    public HcxDef getHcxDef(HcxManager hcxManager, HcxLocalSite localSite, VCManager vcManager)
    {
        // Combines the prefixed GUID, the site's endpoint ID, a reference to the vCenter with its
        // name, and the vCenter instance UUID.
        return new HcxDef(getDpId(hcxManager), localSite.getEndpointId(), new Reference(vcManager.getModelKey(), vcManager.getName()), vcManager.getInstanceUUID());
    }

    public String getDpId(HcxManager hcxManager)
    {
        return String.format(HCX_DS_GUID_FORMAT, hcxManager.getObjectGuid());
    }

    public HcxManager getHcxManagerForVcManager(VCManager vcManager) throws ExecutionException, InterruptedException
    {
        Reference hcxManagerRef = null;
        // The first associated manager of HCX type is used and any later ones are ignored; null is
        // returned when there is none.
        for (Reference ref : vcManager.getAssociatedManagers())
        {
            // object type 1312: HCX manager
            if (ref.getModelKey().getObjectType() == ObjectType.HCX_MANAGER_VALUE)
            {
                hcxManagerRef = ref;
                break;
            }
        }
        if (null == hcxManagerRef)
        {
            logger.warn("No HCX Manager is associated with VCManager {}", vcManager.getModelKey());
            return null;
        }
        // Loads the canonical property and blocks on the future; the cast expects the stored
        // entity to be an HcxManager.
        final HcxManager hcxManager = (HcxManager) session.get(hcxManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        return hcxManager;
    }

    public HcxLocalSite getLocalSiteForHcxManager(HcxManager hcxManager) throws ExecutionException, InterruptedException
    {
        // Returns null when the manager has no local-site reference; callers treat null as an
        // absent site.
        Reference localHcxSiteRef = hcxManager.getLocalSite();
        if (null == localHcxSiteRef)
        {
            logger.warn("HCX Local site is not attached to HCX manager {}", hcxManager.getModelKey());
            return null;
        }
        final HcxLocalSite hcxLocalSite = (HcxLocalSite) session.get(localHcxSiteRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        return hcxLocalSite;
    }

    public List<HcxManager> getRemoteManagersForLocalSite(HcxLocalSite localSite) throws ExecutionException, InterruptedException
    {
        // A set drops duplicate remote-site keys before the batch fetch.
        Set<ModelKey> remoteSiteMks = new HashSet<>();
        localSite.getRemoteSites().forEach(ref -> remoteSiteMks.add(ref.getModelKey()));
        if (NullOrEmpty.isTrue(remoteSiteMks))
        {
            logger.info("HCX Remote site pairing is not available for HCX local site {}", localSite.getModelKey());
            return new ArrayList<>();
        }
        // Two batch fetches: first the remote site records, then the managers they point to. Each
        // stage returns an empty list as soon as nothing is left, so the caller only sees an empty
        // result.
        final Iterable<HcxRemoteSite> remoteSites = (Iterable) sessionUtils.getEntities(remoteSiteMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NullOrEmpty.isTrue(remoteSites))
        {
            logger.info("No HCX Remote sites of hcx local hcx site {} is stored", localSite.getModelKey());
            return new ArrayList<>();
        }
        final Set<ModelKey> remoteManagerMks = new HashSet<>();
        // Every fetched remote site must have a remote-manager reference; sites that point to the
        // same manager collapse into one key.
        remoteSites.forEach(hcxRemoteSite -> remoteManagerMks.add(hcxRemoteSite.getRemoteManager().getModelKey()));
        if (NullOrEmpty.isTrue(remoteManagerMks))
        {
            logger.warn("No HCX Manager is available for the local site {}", localSite.getModelKey());
            return new ArrayList<>();
        }
        final Iterable<HcxManager> remoteManagers = (Iterable) sessionUtils.getEntities(remoteManagerMks, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (NullOrEmpty.isTrue(remoteManagers))
        {
            logger.warn("No HCX Manager mks {} stored for hcx local site {}", remoteManagerMks, localSite.getModelKey());
            return new ArrayList<>();
        }
        final List<HcxManager> hcxManagers = new ArrayList<>();
        // Null entries in the fetched managers are dropped, so the returned list can be shorter
        // than the set of keys.
        remoteManagers.forEach(manager -> {
            if (null != manager)
            {
                hcxManagers.add(manager);
            }
        });
        return hcxManagers;
    }

    public VCManager getVcManagerforLocalsite(HcxLocalSite hcxSite) throws ExecutionException, InterruptedException
    {
        // Returns whatever getVcManagerObj yields for the first compute manager of vCenter type;
        // returns null if the site lists none.
        for (Reference ref : hcxSite.getComputeManagers())
        {
            // object type 8: vCenter manager
            if (ref.getModelKey().getObjectType() == ObjectType.VC_MANAGER_VALUE)
            {
                return getVcManagerObj(ref.getModelKey());
            }
        }
        return null;
    }

    VCManager getVcManagerObj(ModelKey vcMk) throws ExecutionException, InterruptedException
    {
        // Loads the canonical property of the key and blocks until the session returns it; callers
        // check the result for null.
        return (VCManager) session.get(vcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    private final EntityDef convertToEntityDefs(IExportEntityDef exportEntityDef)
    {
        // Copies the ID and both references; the name is carried only inside the entity reference.
        EntityDef entityDef = new EntityDef();
        entityDef.setEntityId(exportEntityDef.getEntityId());
        entityDef.setEntityRef(exportEntityDef.getEntityRef());
        entityDef.setManagerRef(exportEntityDef.getManagerRef());
        return entityDef;
    }
}
