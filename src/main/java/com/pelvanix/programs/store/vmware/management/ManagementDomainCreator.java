/*
 * Finds or creates the VMware management domain for a vCenter address in the config store, and
 * adds manager references to it. All lookups and stores use the customer id, config store and
 * change event queue passed to the constructor. The domain is keyed by a GUID built from the
 * address, so repeated calls for the same address look up the same record. Every lookup or store
 * failure is logged and rethrown as a RuntimeException.
 */
package com.pelvanix.programs.store.vmware.management;

import com.google.common.base.Optional;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.vmware.VmwareManagementDomain;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementDomainCreator {
    public final Logger logger = LoggerFactory.getLogger(getClass());

    private ConfigStore configStore;
    private int customerId;
    private final ChangeEventQueue changeEventQueue;
    private static final String MGT_DOMAIN = "mgt_domain";

    public ManagementDomainCreator(ConfigStore configStore, int customerId,
                                   ChangeEventQueue changeEventQueue) {
        this.configStore = configStore;
        this.customerId = customerId;
        this.changeEventQueue = changeEventQueue;
    }

    /**
     * The lookup is made as of currentTime. If it finds a domain, that object is returned
     * unchanged. Otherwise a new domain is built and stored, and the stored object is returned.
     */
    public VmwareManagementDomain createORGetVmwareManagementDomain(String vcIpAddress, long currentTime) {
        VmwareManagementDomain vmwareManagementDomain = null;
        // For an address written as vc1, the GUID is "[vc1]-[mgt_domain]".
        String guid = String.format("[%s]-[%s]", vcIpAddress, MGT_DOMAIN);
        try {
            Optional<VmwareManagementDomain> retrieved = ConfigStoreUtils.retrieveCanonicalObjectByGuid(
                    customerId, configStore, guid,
                    "com.pelvanix.model.core.VmwareManagementDomain.config",
                    VmwareManagementDomain.class, currentTime);
            if (retrieved.isPresent()) {
                vmwareManagementDomain = retrieved.get();
            }
        } catch (Exception ex) {
            logger.error("Failed to retrieve VmwareManagementDomain for VC " + vcIpAddress, ex);
            throw new RuntimeException(ex);
        }
        if (vmwareManagementDomain != null) {
            return vmwareManagementDomain;
        }

        // A new domain only gets its GUID and a name equal to the address. Managers are attached
        // later through addManagerRef.
        vmwareManagementDomain = new VmwareManagementDomain();
        vmwareManagementDomain.setObjectGuid(guid);
        vmwareManagementDomain.setName(vcIpAddress);
        try {
            // The new object is stored as the _canonical property and passes the change event
            // queue to the store call.
            ConfigStoreUtils.store(customerId, configStore, vmwareManagementDomain,
                    BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
        } catch (Exception e) {
            logger.error("Failed to create vmware management domain for VC {}", vcIpAddress, e);
            throw new RuntimeException(e);
        }

        return vmwareManagementDomain;
    }

    /**
     * The given domain object is changed first and then stored again in full at currentTime. If
     * the store throws, the exception is wrapped and the caller's object still holds the change.
     */
    public void addManagerRef(VmwareManagementDomain mgmtDomain, Reference mgrRef, long currentTime) {
        mgmtDomain.addManager(mgrRef);
        try {
            ConfigStoreUtils.store(customerId, configStore, mgmtDomain,
                    BaseCoreEntity.PropertyName._canonical.name(), currentTime, true, changeEventQueue);
        } catch (Exception e) {
            // The log message names the manager and domain GUIDs but does not pass the caught
            // exception. The exception is carried only by the RuntimeException that is rethrown.
            logger.error("Failed to add manager reference {} to vmware management domain for VC {} ",
                    mgrRef.getObjectGuid(), mgmtDomain.getObjectGuid());
            throw new RuntimeException(e);
        }
    }
}
