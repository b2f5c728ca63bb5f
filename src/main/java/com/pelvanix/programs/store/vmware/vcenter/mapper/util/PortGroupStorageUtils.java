package com.pelvanix.programs.store.vmware.vcenter.mapper.util;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBase;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to handle mapping of vnics and vmknics to port groups.
 */
public final class PortGroupStorageUtils {

    public static final Logger logger = LoggerFactory.getLogger(PortGroupStorageUtils.class);

    private final ISession session;
    private final SessionUtils sessionUtils;


    public PortGroupStorageUtils(@Nonnull ISession session) {
        Preconditions.checkNotNull(session, "ISession");
        this.session = session;
        this.sessionUtils = new SessionUtils(this.session);
    }

    /**
     * Associate {@link PortgroupBase} with the vmknics of a host
     *
     * @param customerID      customer id
     * @param pg              Port group to be associated
     * @param pgGuids         Guids for port group
     * @param hostGuid        Guid for host whose vmknics are checked
     * @throws Exception      throws exceptions in case of failure
     */
    public final void processVmknics(int customerID, @Nonnull PortgroupBase pg, @Nonnull List<String> pgGuids, @Nonnull String hostGuid) throws Exception {
        Preconditions.checkNotNull(pg, "PortgroupBase");
        Preconditions.checkNotNull(pgGuids, "pgGuids");
        Preconditions.checkNotNull(hostGuid, "hostGuid");
        // A null result means the host is not stored yet. The method then returns without touching
        // the port group, so nothing is added for its vmknics.
        HostData hostData = (HostData) sessionUtils.get(customerID, hostGuid, ObjectType.HOST, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hostData == null) {
            logger.info("Host for {} not arrived yet", hostGuid);
            return;
        }
        Set<Reference> virtualNics = hostData.getVmknics();
        for (Reference nicRef : virtualNics) {
            // false marks these nics as vmknics, so any match is added through addVmknic as a
            // VMKNIC reference.
            setNicInPg(customerID, pg, pgGuids, nicRef, false);
        }
    }


    /**
     * Associate {@link PortgroupBase} with vnic
     *
     * @param customerID       customer id
     * @param pg               Port group associated
     * @param vmGuid           Guid of the VM whose vnics are checked
     * @throws Exception       throws exceptions in case of failure
     */
    public final void processVnics(int customerID, @Nonnull PortgroupBase pg, @Nonnull String vmGuid) throws Exception {
        Preconditions.checkNotNull(pg, "PortgroupBase");
        Preconditions.checkNotNull(vmGuid, "vmGuid");
        VirtualMachineData vm = (VirtualMachineData) sessionUtils.get(customerID, vmGuid, ObjectType.VM, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vm == null) {
            logger.info("VM for {} not arrived yet", vmGuid);
            return;
        }
        Set<Reference> virtualNics = vm.getVnics();
        for (Reference nicRef : virtualNics) {
            // The guid depends only on the port group, so every pass of the loop builds the same
            // value.
            String objectGuid = pg.getObjectGuid();
            // For a distributed port group, the guid matched against the nic is rebuilt. It is the
            // port key with its prefix, under the manager id taken from the port group's own guid.
            // A standard port group is matched by its object guid as is.
            if(pg instanceof DistributedVirtualPortgroupData) {
                String portgroupGuid = VMwareModelUtils.getObjectGuid(VMwareModelUtils.appendPortKeyPrefix(pg.getKey()),
                        VMwareModelUtils.getManagerIdFromObjectGuid(objectGuid));
                setNicInPg(customerID, pg, Arrays.asList(portgroupGuid), nicRef, true);
            } else {
                setNicInPg(customerID, pg, Arrays.asList(objectGuid), nicRef, true);
            }
        }
    }

    private void setNicInPg(int customerID, @Nonnull PortgroupBase pg, @Nonnull List<String> pgGuids, @Nonnull Reference nicRef, @Nonnull boolean vnicType)
            throws Exception {
        // A nic that is not stored yet is logged and skipped, so the caller's loop still handles
        // the remaining nics.
        VirtualNic vnic = (VirtualNic) session.get(nicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vnic == null) {
            logger.info("Vnic for {} not arrived yet", nicRef);
            return;
        }

        // Pick the port group reference matching the nic's port group type
        Reference vnicPgRef =
                vnic.isStandardPortgroupType() ? vnic.getStandardPortgroup() : vnic.getDistributedVirtualPortgroup();
        // A nic is added only when it has a port group reference of its own type and that guid is
        // in pgGuids. Nics on other port groups, or with no reference, are skipped without
        // logging.
        if (vnicPgRef != null && pgGuids.contains(vnicPgRef.getObjectGuid())) {
            // vnicType chooses both the object type of the new reference and the list it goes
            // into. true gives a VNIC added with addVnic; false gives a VMKNIC added with
            // addVmknic.
            Reference ref =
                    sessionUtils.createRef(customerID, vnic.getObjectGuid(), vnicType ? ObjectType.VNIC : ObjectType.VMKNIC);
            if (vnicType) {
                pg.addVnic(ref);
            } else {
                pg.addVmknic(ref);
            }
        }
    }
}
