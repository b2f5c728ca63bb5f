/*
 * Maps an ACI application profile vendor object into its canonical ACIApplicationProfileData
 * record. transform builds a GUID from the manager id and the profile's vendor id, then loads or
 * creates the canonical object under that GUID. It overwrites the object's manager, name, ids, EPG
 * references and tenant reference, and returns it as the single entry of the result list.
 * createCoreEntityInstance supplies the empty core entity type this program works on.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.aci.ACIApplicationProfile;
import com.pelvanix.model.cisco.aci.core.ACIApplicationProfileCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACIApplicationProfileData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ACIApplicationProfileStoreConfigProgram
        extends BaseACIStoreConfigProgram<ACIApplicationProfileCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Always false here; the only output of this program is the canonical data object that
        // transform returns.
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIApplicationProfileCoreEntity newObj, int cid,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch sw = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), cid);
        List<IEntity> ret = new ArrayList<>();

        try {
            ACIApplicationProfile aciApplicationProfile = (ACIApplicationProfile) newObj.getVendorObject();
            String managerId = aciApplicationProfile.getManagerId();
            // The same GUID is used for the lookup below and is set as the object's GUID, so the
            // stored identity matches the key it was found by.
            String applicationProfileGuid = generateGuid(managerId, aciApplicationProfile.getId());
            ACIApplicationProfileData aciApplicationProfileData = (ACIApplicationProfileData) ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, applicationProfileGuid, cid,
                            "com.pelvanix.model.core.ACIApplicationProfileData.config",
                            ACIApplicationProfileData.class, currentTime);
            // update
            aciApplicationProfileData.setManager(getManagerRef(newObj, cid));
            aciApplicationProfileData.setName(aciApplicationProfile.getName());
            aciApplicationProfileData.setObjectGuid(applicationProfileGuid);
            aciApplicationProfileData.setVendorId(aciApplicationProfile.getId());
            aciApplicationProfileData.setEpgs(getRefs(aciApplicationProfile.getEpgs(), cid));
            aciApplicationProfileData.setTenant(getRef(aciApplicationProfile.getTenant(), cid));
            ret.add(aciApplicationProfileData);
        } catch (Exception e) {
            logger.error("Error in mapping aci application profile", e);
            // Any mapping failure is logged and rethrown unchecked, so the completion log runs
            // only on success and a partly filled list is never returned.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), cid, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        // The elapsed time is read for the log before the stopwatch stops, so stopping it has no
        // effect on what is reported.
        sw.stop();
        return ret;
    }

    @Override
    protected ACIApplicationProfileCoreEntity createCoreEntityInstance() {
        return new ACIApplicationProfileCoreEntity();
    }

}
