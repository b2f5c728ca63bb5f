/*
 * Gathers the lookup entries of each VeloCloud profile's admin domain into one result. compute
 * lists every profile key for the customer. For each profile, processProfile derives an
 * admin-domain GUID, loads that domain and, if its lookup table has entries, adds the entries to
 * the global lookup entries and the domain's key to the global domain's children. Profiles with no
 * GUID, no domain or no entries are logged and skipped.
 */
package com.pelvanix.programs.layer3;

import com.google.common.collect.Iterables;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.StringUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.sdwan.SDWanAdminDomain;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SD-WAN specific admin domain service. It collects the lookup entries of the admin domain of
 * each VeloCloud profile into the global lookup entries.
 **/
public class SDWanAdminDomainServiceV2 implements IAdminDomainService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private final int cid;
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final TimeTracker timer;

    SDWanAdminDomainServiceV2(int cid, ISession session) {
        this.cid = cid;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.timer = new TimeTracker();
    }

    /**
     * Returns an empty Result when the customer has no profiles. Otherwise it times the loop over
     * profiles and logs the timings with newlines removed, so they stay on one log line.
     */
    @Override
    public final Result compute() throws Exception {

        Iterable<ModelKey> profileMks =
                session.getAllModelKeys(cid, ObjectType.VELOCLOUD_PROFILE,
                        BaseCoreEntity.PropertyName._canonical.name()).get();

        if (NullOrEmpty.isTrue(profileMks)) {

            logger.info("No profiles found for customer {}", cid);

            return new Result();
        }

        logger.info("# of profiles {} for customer {}", Iterables.size(profileMks), cid);

        Result result = new Result();

        timer.start("buildAdminDomainForProfile");
        for (ModelKey profileMk : profileMks) {
            processProfile(profileMk, result);
        }
        timer.stop("buildAdminDomainForProfile");

        logger.info("Done VeloCloud profile admin domain computation {}, Timings {}", cid,
                StringUtils.removeNewLines(timer.toString()));

        return result;
    }

    private void processProfile(ModelKey profileMk, Result result) throws Exception {

        logger.info("Build admin domain for profile {}", profileMk);

        String profileAdminDomainGuid = getProfileAdminDomainGuid(profileMk);

        if (NullOrEmpty.isTrue(profileAdminDomainGuid)) {
            logger.info("Profile Admin domain guid not found for profile {}", profileMk);
            return;
        }

        SDWanAdminDomain adminDomain = sessionUtils.<SDWanAdminDomain>get(cid, profileAdminDomainGuid,
                ObjectType.VELOCLOUD_ADMIN_DOMAIN, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (adminDomain == null) {
            logger.info("Profile Admin domain not found for profile {} and guid {}", profileMk,
                    profileAdminDomainGuid);
            return;
        }

        // The table is cast to EipBasedFlowLookupTable, so the code relies on admin domains
        // holding that table type.
        if (adminDomain.getFlowLookupTable() == null
                || NullOrEmpty.isTrue(((EipBasedFlowLookupTable) adminDomain.getFlowLookupTable())
                        .getLookupEntries())) {
            logger.info("No Lookup table or entries found for profile {}, adminDomain {}", profileMk,
                    profileAdminDomainGuid);
            return;
        }

        // Entries and the child key are added together, so a domain is listed as a child only if
        // it contributed entries.
        result.globalLookupEntries.addAll(((EipBasedFlowLookupTable) adminDomain.getFlowLookupTable())
                .getLookupEntries());
        result.globalDomainChildren.add(adminDomain.getModelKey());
        logger.info("Admin Domain build for profile {}", profileMk);
    }

    /**
     * Sorts the GUIDs in natural order and uses the smallest one, so the choice does not depend on
     * the order the store returns them in. For example, given "b" and "a", "a" is used. Returns
     * null when there are no GUIDs.
     */
    private String getProfileAdminDomainGuid(ModelKey profileMk) throws Exception {

        List<String> guids = session.getConfigStore().getObjectGUIDForId(cid, profileMk.getObjectId(), true).get();

        if (NullOrEmpty.isTrue(guids)) {
            return null;
        }

        guids.sort(Comparator.naturalOrder());

        return GuidUtils.getVeloCloudAdminDomainGuid(guids.get(0));
    }
}
