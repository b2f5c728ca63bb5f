/*
 * Turns an NSX firewall status vendor object into the core FirewallRuntime data object. It looks
 * up the vCenter manager paired with the NSX manager, then builds one version entry for the
 * distributed firewall, one per cluster and one per host in each cluster. It swaps these in for
 * the stored entries and diffs the old set against the new one. Any messages from that diff are
 * added to the caller's list. Only the list-taking map does any work; the no-argument map always
 * throws.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuntime;
import com.pelvanix.model.core.FirewallVersionRuntimeInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.FirewallStatusEntity;
import com.pelvanix.model.vmware.nsx.v4_0.ClusterStatus;
import com.pelvanix.model.vmware.nsx.v4_0.FirewallStatus;
import com.pelvanix.model.vmware.nsx.v4_0.HostStatus;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.firewall.functions.HostFirewallRuntimeComputation;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallStatusMapper extends AbstractModelObjectMapper<FirewallStatusEntity> {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The constructor copies the vendor entity id onto the data object, so it is set even when map
     * later returns early or throws.
     */
    public FirewallStatusMapper(FirewallStatusEntity coreObj, ISession session, int customerId,
                                ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        ((FirewallRuntime) coreObj.getDataObject()).setVendorId(((com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity) coreObj.getVendorObject()).getEntityId());
    }

    @Override
    public void map() {
        // The result of mapping includes recompute messages, and this form has no list to put them
        // in, so it always refuses.
        throw new RuntimeException("Unsupported Operation Exception");
    }

    public void map(List<SelfDescribingMessageDO> sdms) {

        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());


        com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity vendorObj = (com.pelvanix.model.vmware.nsx.v4_0.FirewallStatusEntity) coreObj.getVendorObject();
        FirewallRuntime dataObj = (FirewallRuntime) coreObj.getDataObject();

        dataObj.setName(dataObj.getObjectGuid());

        try {

            Set<FirewallVersionRuntimeInfo> fwStatusList = new HashSet<>();

            FirewallStatus fwStatus = vendorObj.getEntity();

            String nsxManagerId = vendorObj.getManagerId();


            VmwareUtils vmwareUtils = new VmwareUtils(session);
            Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, nsxManagerId);

            // Cluster and host guids are built from the vCenter guid. Without it, mapping stops
            // here, and the data object keeps the version entries from its previous pass.
            if (!vcManagerOptional.isPresent()) {
                logger.warn("Failed to retrieve VC Manager for NSX {}", nsxManagerId);
                return;
            }

            String vcManagerId = vcManagerOptional.get().getObjectGuid();

            // create firewall reference
            Reference fwRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid("NSX_FIREWALL", nsxManagerId), ObjectType.DISTRIBUTED_FIREWALL);

            // Use the firewall reference's model key when none is set yet
            if (null == dataObj.getModelKey()) {
                dataObj.setModelKey(fwRef.getModelKey());
            }

            // The firewall-level entry's guid comes from the NSX manager id, while cluster and
            // host entries below use the vCenter guid.
            FirewallVersionRuntimeInfo status = new FirewallVersionRuntimeInfo(fwRef, fwStatus.getGenerationNumber(), fwStatus.getStatus(), true);
            fwStatusList.add(status);

            // Both the cluster list and its inner status list may be absent; then only the
            // firewall-level entry is recorded.
            if (fwStatus.getClusterList() != null && fwStatus.getClusterList().getClusterStatus() != null) {

                for (ClusterStatus clusterStatus : fwStatus.getClusterList().getClusterStatus()) {

                    // The cluster id is keyed under the vCenter manager, and the raw cluster id
                    // becomes the reference name.
                    Reference clusterRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(clusterStatus.getClusterId(), vcManagerId), ObjectType.CLUSTER);
                    FirewallVersionRuntimeInfo clusterVersionInfo = new FirewallVersionRuntimeInfo(clusterRef, clusterStatus.getGenerationNumber(), clusterStatus.getStatus(), true);
                    clusterRef.setName(clusterStatus.getClusterId());
                    fwStatusList.add(clusterVersionInfo);

                    if (clusterStatus.getHostStatusList() != null && clusterStatus.getHostStatusList().getHostStatus() != null) {
                        for (HostStatus hostStatus : clusterStatus.getHostStatusList().getHostStatus()) {
                            // Host references follow the same rule. Their display name is the host
                            // name rather than the host id.
                            Reference hostRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(hostStatus.getHostId(), vcManagerId), ObjectType.HOST);
                            FirewallVersionRuntimeInfo hostVersionInfo = new FirewallVersionRuntimeInfo(hostRef, hostStatus.getGenerationNumber(), hostStatus.getStatus(), true);
                            hostRef.setName(hostStatus.getHostName());

                            fwStatusList.add(hostVersionInfo);
                        }
                    }
                }
            }

            // The previous entries are copied before being replaced, because the diff below needs
            // both the old and the new sets.
            Set<FirewallVersionRuntimeInfo> oldStatusList = Sets.newHashSet(dataObj.getVersionRuntimeInfos());
            dataObj.setVersionRuntimeInfos(fwStatusList);

            // calculate hosts which have to be recomputed
            List<SelfDescribingMessageDO> hostFirewallTriggerSDMs = new HostFirewallRuntimeComputation()
                    .diffFirewallVersionRuntimeInfos(dataObj.getModelKey(), oldStatusList, fwStatusList, this.getClass().getSimpleName(), session);

            // The diff may return null or empty when no host needs recomputing; only a non-empty
            // result is appended.
            if (NullOrEmpty.isFalse(hostFirewallTriggerSDMs)) {
                sdms.addAll(hostFirewallTriggerSDMs);
            }

            // process the firewall exclusion list
            dataObj.setFirewallExclusions(NSXFirewallUtil.createExclusion(customerId, sessionUtils, nsxManagerId));

        } catch (Exception e) {
            // Runtime exceptions pass through unchanged. Checked ones are wrapped with the
            // firewall guid and the original message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Firewall Status [%s] Error [%s] ", dataObj.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }

    }
}
