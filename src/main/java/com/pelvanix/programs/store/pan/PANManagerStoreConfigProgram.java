/*
 * Maps one vendor-reported PAN manager record onto a single canonical PANManager config object and
 * returns it as a one-element list. The object is fetched or created by a GUID derived from the
 * manager id, has its primary data cleared, then is refilled from the vendor info: device group
 * references, status, version, an optional NSX manager reference and service definition names.
 * Failures on a single device group or on the NSX lookup are logged and skipped. Any other
 * exception is logged and rethrown unchecked, so the transform returns nothing.
 */
package com.pelvanix.programs.store.pan;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.pan.PanManagerInfo;
import com.pelvanix.model.pan.PanManagerInfoEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANManagerCoreEntity;
import com.pelvanix.model.pan.core.PANManagerHelper;
import com.pelvanix.model.pan.core.PANPartnerServiceManagerStatus;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("JpaQlInspection")
public class PANManagerStoreConfigProgram extends BasePANStoreConfigProgram<PANManagerCoreEntity> {

    @Override
    protected PANManagerCoreEntity createCoreEntityInstance() {
        return new PANManagerCoreEntity();
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    protected List<IEntity> transform(PANManagerCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", this.getClass(), customerId);
        List<IEntity> ret = new ArrayList<>();
        VmwareUtils vmwareUtils = new VmwareUtils(this.session);
        try {
            PanManagerInfoEntity panManagerCoreEntity = newObj.getVendorObject();
            PanManagerInfo panManagerInfo = panManagerCoreEntity.getEntity();

            String managerId = panManagerCoreEntity.getManagerId();
            // The manager id serves as both GUID inputs, so the same manager id always maps to the
            // same stored object across runs.
            String managerGuid = generateGuid(managerId, managerId);

            PANManager panManager = (PANManager) ConfigStoreUtils.getOrCreateCanonicalObject(this.configStore,
                    managerGuid, customerId,
                    "com.pelvanix.model.core.PANManager.config", PANManager.class, currentTime);

            // Cleared before the setters below so values from an earlier sync are not mixed with
            // this one's.
            PANManagerHelper.resetPrimaryData(panManager);
            // Only the hostname part is kept as the manager id, while the GUID above is built from
            // the full id.
            panManager.setManagerId(CommonUtils.extractHostname(managerId));
            panManager.setName(panManagerInfo.getFqdn());
            panManager.setObjectGuid(managerGuid);
            panManager.setIpAddress(panManagerInfo.getIpAddress());
            Set<Reference> deviceGroupReferences = new HashSet<>();

            List<PanReference> deviceGroupPANReferences = panManagerInfo.getDeviceGroup();
            // Each device group is converted on its own; one that throws is logged and left out
            // while the rest are still added, and the set drops equal references.
            deviceGroupPANReferences.forEach(deviceGroupPANReference -> {
                try {
                    deviceGroupReferences.add(createDeviceGroupRef(deviceGroupPANReference, customerId, managerId));
                } catch (Exception e1) {
                    logger.error("Error while setting device group reference for {}", deviceGroupPANReference, e1);
                }
            });
            panManager.setDeviceGroups(deviceGroupReferences);
            panManager.setFqdn(panManagerInfo.getFqdn());

            PANPartnerServiceManagerStatus status = PANPartnerServiceManagerStatus.getPANPartnerServiceManagerStatus(panManagerInfo.getStatus());
            panManager.setStatus(status);
            Long timeMS = panManagerInfo.getLastSyncedTime();
            // Set only when reported, so a missing time does not overwrite the field with null.
            if (timeMS != null) {
                panManager.setLastSyncedTime(timeMS);
            }

            VendorInfo vendorInfo = new VendorInfo();
            vendorInfo.setVendor(getVendorType());
            vendorInfo.setVersion(panManagerInfo.getVersion());

            panManager.setManagerInfo(vendorInfo);

            // Stays null when no NSX IP is given, when no manager matches it, or when the lookup
            // throws; it is still written below so the field is always set.
            Reference nsxManager = null;
            String nsxIPAddress = panManagerInfo.getNsxIPAddress();
            if (nsxIPAddress != null) {
                try {
                    NSXManager nsxManagerObj = vmwareUtils.getNSXManagerByManagerId(customerId, nsxIPAddress);
                    if (nsxManagerObj == null) {
                        logger.error("No NSX manager found for nsx ip: " + nsxIPAddress);
                    } else {
                        nsxManager = Reference.createCanonicalRef(nsxManagerObj);
                    }
                } catch (Exception e) {
                    logger.error("Error in retrieving NSX manager for nsx ip: " + nsxIPAddress, e);
                }
            }
            panManager.setNsxManager(nsxManager);
            // The vendor id comes from the info record's manager id and is sanitized, unlike the
            // id on the wrapping entity that feeds the GUID.
            panManager.setVendorId(GenericGuid.sanitize(panManagerInfo.getManagerId()));
            // Copying into a set drops duplicate service definition names.
            Set<String> serviceDefNames = new HashSet<>(panManagerInfo.getServiceDefName());
            panManager.setServiceDefNames(serviceDefNames);
            ret.add(panManager);
        } catch (Exception e) {
            logger.error("Error in mapping pan manager", e);
            // Wraps checked exceptions unchecked so the caller sees the failure instead of an
            // empty result.
            throw Throwables.propagate(e);
        }

        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
                customerId,
                ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();

        return ret;
    }

    @Override
    protected String getVendorType() {
        return VendorType.pan.getVendorName();
    }
}
