/*
 * Turns one NSX-T cluster node config, stored as JSON in the entity data, into up to two entities.
 * It builds an NSXTController when the node has a controller role, and an NSXTMPNode with its
 * network interfaces when the node has a manager role and the version check passes. Associated
 * key/values may supply Base64 protobuf extras: cluster node info, service statuses and node
 * interfaces. Unknown keys are ignored and any of the three may be absent. The controller branch
 * runs first and may look up the appliance VM by IP; the manager branch then reuses that result
 * instead of searching again. Any exception is rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.nsx.model.ClusterNodeConfig;
import com.vmware.nsx.model.ControllerClusterRoleConfig;
import com.vmware.nsx.model.ManagementClusterRoleConfig;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.NSXTClusterNodeInfo;
import com.pelvanix.dp.nsxt.NSXTMPServiceStatuses;
import com.pelvanix.dp.nsxt.NSXTNodeInterfaces;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTController;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPService;
import com.pelvanix.programs.store.vmware.NSXProgramUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class NSXTClusterNodeStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    /**
     * Rebuilt at the start of every transform for the current customer; storeNics relies on it, so
     * it must run only after transform has set it.
     */
    private NetworkInterfaceHelper networkInterfaceHelper;

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {

        List<IEntity> ret = new ArrayList<>();

        NSXTEntity nsxtEntity = (NSXTEntity) newObj.getVendorObject();
        NSXTHelper nsxtHelper = new NSXTHelper();

        logger.debug("Starting transform for NSXT Cluster Node {} customerId {}", nsxtEntity.getEntityId(), customerId);

        try {
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
            ClusterNodeConfig vendorObj = mapper.readValue(nsxtEntity.getEntityData(), ClusterNodeConfig.class);
            networkInterfaceHelper =
                    new NetworkInterfaceHelper(sessionUtils, session, configStore, mapper, customerId);

            List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();

            Reference managerRef = getManagerRef(newObj, customerId);

            NSXTClusterNodeInfo clusterNodeInfo = null;
            NSXTNodeInterfaces interfaceList = null;
            NSXTMPServiceStatuses serviceStatusList = null;

            // The three checks are independent; if a key repeats, the later value overwrites the
            // earlier one.
            for (KeyValue kv : CollectionUtils.emptyIfNull(kvs)) {
                String key = kv.getKey();
                String value = kv.getValue();
                if ("cluster_node_info".equals(key)) {
                    // A bad cluster node info payload yields null and processing continues,
                    // whereas a bad services or interfaces payload throws and aborts the whole
                    // transform.
                    clusterNodeInfo = getClusterNodeInfo(value, managerId);
                }
                if ("node_services_info".equals(key)) {
                    serviceStatusList = NSXTMPServiceStatuses.parseFrom(Base64.getDecoder().decode(value));
                }
                if ("node_interfaces".equals(key)) {
                    interfaceList = NSXTNodeInterfaces.parseFrom(Base64.getDecoder().decode(value));
                }
            }

            NSXTClusterNodeStoreUtil statusStoreUtil = new NSXTClusterNodeStoreUtil(sessionUtils, session, currentTime);

            ControllerClusterRoleConfig cntrlRole = vendorObj.getControllerRole();
            VirtualMachineData applianceVm = null;
            // Records whether a VM lookup already ran, even one that found nothing, so the manager
            // branch does not search a second time.
            boolean isVmSearched = false;

            if (cntrlRole != null) {

                String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_CONTROLLER, vendorObj.getId(), managerId);
                NSXTController cn = (NSXTController) sessionUtils
                        .getOrCreateObject(customerId, guid, ObjectType.NSXT_CONTROLLER,
                                BaseCoreEntity.PropertyName._canonical.name());
                cn.setManager(managerRef);
                cn.setName(vendorObj.getDisplayName());
                cn.setVendorId(vendorObj.getId());
                ModelKey cnMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.NSXT_CONTROLLER);
                cn.setModelKey(cnMk);

                // The status is mapped before the node is updated, and both receive
                // clusterNodeInfo, which may be null when the key was missing or failed to parse.
                statusStoreUtil.mapControllerNodeStatus(cn, clusterNodeInfo, false, sdms);
                statusStoreUtil.updateControllerNode(cn, clusterNodeInfo, sdms, customerId);

                // If no IP set, set IP and link
                if (cn.getIpAddress() == null) {
                    // The address comes from the control-plane listen address and is stored below
                    // as a /32 host address.
                    String ipAddress = vendorObj.getControllerRole().getControlPlaneListenAddr().getIpAddress();
                    // When the address is null or empty, no VM search runs and isVmSearched stays
                    // false, so the manager branch may still search by its own IP.
                    if (NullOrEmpty.isFalse(ipAddress)) {
                        cn.setIpAddress(IpAddress.create(ipAddress, 32));
                        applianceVm = NSXProgramUtils
                                .getManagementVmByIPsForNSXTEntity(customerId, cn.getModelKey().getKey(),
                                        Lists.newArrayList(ipAddress), configStore, currentTime,
                                        sessionUtils);
                        isVmSearched = true;
                        NSXProgramUtils
                                .updateDeviceAndAddGenericRefSdms(customerId, sdms, cn, applianceVm, session,
                                        logger);
                        NSXProgramUtils
                                .addGenericRefSdmToAddDeviceRefToPnic(applianceVm, cn.getModelKey(), customerId,
                                        session, sdms);
                    }

                }
                if (cn.getName().equals(cn.getVendorId()) && cn.getIpAddress() != null) {
                    cn.setName(cn.getIpAddress().getIpAddress());
                }
                ret.add(cn);
            }

            ManagementClusterRoleConfig mgmtClusterRoleConfig = vendorObj.getManagerRole();
            // The version check runs only when a manager role exists, because && short-circuits.
            if (mgmtClusterRoleConfig != null && statusStoreUtil
                    .isNsxtFlashOnwards(clusterNodeInfo, managerRef, nsxtHelper)) {

                String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_MP_NODE, vendorObj.getId(), managerId);
                NSXTMPNode nsxtMpNode = (NSXTMPNode) sessionUtils
                        .getOrCreateObject(customerId, guid, ObjectType.NSXT_MP_NODE,
                                BaseCoreEntity.PropertyName._canonical.name());
                nsxtMpNode.setManager(managerRef);
                nsxtMpNode.setName(vendorObj.getDisplayName());
                nsxtMpNode.setVendorId(vendorObj.getId());
                ModelKey mpMk = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.NSXT_MP_NODE);
                nsxtMpNode.setModelKey(mpMk);

                // ret is passed in, so this call may add entities of its own before the MP node is
                // appended.
                statusStoreUtil.mapManagerNodeStatus(nsxtMpNode, clusterNodeInfo, sdms, customerId, ret);

                if (nsxtMpNode.getIpAddress() != null) {
                    // If the controller branch already searched, its result is reused, even when
                    // that result is null.
                    if (!isVmSearched) {
                        applianceVm = NSXProgramUtils
                                .getManagementVmByIPsForNSXTEntity(customerId, nsxtMpNode.getModelKey().getKey(),
                                        Lists.newArrayList(nsxtMpNode.getIpAddress().getIpAddress()), configStore,
                                        currentTime, sessionUtils);
                    }

                    // Runs only when the MP node has an IP, whether or not a VM was found.
                    NSXProgramUtils
                            .updateDeviceAndAddGenericRefSdms(customerId, sdms, nsxtMpNode, applianceVm, session,
                                    logger);
                }

                if (interfaceList != null) {
                    storeNics(interfaceList, nsxtMpNode, ret);
                }

                if (serviceStatusList != null) {
                    // Replaces the node's service set with the set built from the reported
                    // statuses.
                    Set<NSXTMPService> set = statusStoreUtil.processServicesStatus(nsxtMpNode, serviceStatusList, sdms);
                    nsxtMpNode.setServices(set);
                }

                // The MP node is appended after its interfaces, which storeNics adds earlier.
                ret.add(nsxtMpNode);
            }

        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return ret;

    }

    /**
     * Builds one generic interface from each vNIC's JSON, attached to the MP node and its manager.
     * A vNIC that fails to convert is logged and skipped, so one bad entry does not stop the rest.
     * The successful interfaces go into ret, and the node's nic set becomes their canonical
     * references. Collecting into Sets merges interfaces that compare equal.
     */
    private void storeNics(NSXTNodeInterfaces interfaceList, NSXTMPNode nsxtMpNode, List<IEntity> ret) {

        Set<GenericNetworkInterface> gnics = interfaceList.getVnicList().stream()
                .map(gnic -> {
                    try {
                        return networkInterfaceHelper
                                .createGnicObject(gnic.getInterfaceJson(), nsxtMpNode.getVendorId(),
                                        nsxtMpNode.getName(), Reference.createCanonicalRef(nsxtMpNode),
                                        nsxtMpNode.getManager());
                    } catch (Exception e) {
                        logger.error("Failed to create gnic for {} on MP node {}", gnic.getInterfaceJson(),
                                nsxtMpNode.getModelKey());
                        // Null marks a failed conversion and is removed by the filter that
                        // follows.
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toSet());

        ret.addAll(gnics);
        nsxtMpNode.setNics(gnics.stream().map(Reference::createCanonicalRef).collect(Collectors.toSet()));

    }

    /**
     * Returns null instead of throwing when the protobuf is invalid, logging only the manager id,
     * so the caller goes on with no cluster node info.
     */
    private NSXTClusterNodeInfo getClusterNodeInfo(String value, String managerId) {
        try {
            return NSXTClusterNodeInfo.parseFrom(Base64.getDecoder().decode(value));
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to parse cluster node info for {}", managerId);
        }

        return null;
    }

}
