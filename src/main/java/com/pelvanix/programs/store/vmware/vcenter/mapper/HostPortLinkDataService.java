/*
 * Keeps host-port link records in step with a VM's vnics; each record is keyed by a host
 * management IP and a connected virtual port key and holds the set of vnic model keys attached to
 * that port. updateHostPortLinkData matches the new and old vnic lists by model key and sorts each
 * vnic into an add or a delete entry. prepareHostPortVnicDeleteSet adds deletions for vnics that
 * were switched off, removed, moved to another port or migrated to another host.
 * processHostPortVnics then applies every add before any delete. When a record ends up with more
 * than one vnic, the ipfix-sourced IPs are detached from each of those vnics. All reads and writes
 * go through the session passed to the constructor.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.VirtualPort;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.HostPortLinkData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.eip.EndpointIpEntityService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostPortLinkDataService {

    public static final Logger logger = LoggerFactory.getLogger(HostPortLinkDataService.class);

    private final ISession session;
    private final SessionUtils sessionUtils;
    private final DebugContext debugContext;
    private final EndpointIpEntityService endpointIpEntityService;
    private final DomainUniqueIdService domainUniqueIdService;

    public HostPortLinkDataService(int customerId, ISession session, DomainUniqueIdService domainUniqueIdService) {
        this.session = session;
        this.domainUniqueIdService = domainUniqueIdService;
        this.sessionUtils = new SessionUtils(session);
        this.endpointIpEntityService = new EndpointIpEntityService(customerId, session,domainUniqueIdService);
        // Named after this class and passed to every store and delete this service issues.
        this.debugContext = DebugContext.create(this.getClass().getName());
    }

    /**
     * hostManagementIp is the host the vnics are on now; old host IPs are looked up separately for
     * the delete side. When isVMPoweredOn is false, every vnic with a virtual port becomes a
     * delete entry and none becomes an add. Either list may be null or empty, which is read as no
     * vnics.
     */
    public void updateHostPortLinkData(int customerId, String hostManagementIp, List<Vnic> newVnics, List<Vnic> oldVnics,  boolean isVMPoweredOn) throws Exception {

        Set<HostPortVnic> addHostPortVnics = new HashSet<>();
        Set<HostPortVnic> deleteHostPortVnics = new HashSet<>();

        Map<ModelKey, Vnic> newVnicsMap = getVnicMap(newVnics);
        Map<ModelKey, Vnic> oldVnicsMap = getVnicMap(oldVnics);

        for (Map.Entry<ModelKey, Vnic> entry : newVnicsMap.entrySet()) {

            Vnic oldVnic = oldVnicsMap.get(entry.getKey());
            // A vnic without a virtual port has no port key to build a record guid from, so it is
            // neither added nor deleted here.
            if (entry.getValue().getVirtualPort() == null) {
                logger.info("Virtual port is null for  vnic {}", entry.getValue().getModelKey());
                continue;
            }
            // A vnic that is new, or whose old copy had no port, always goes on to classification;
            // otherwise it is skipped only when shouldCreateHostPort reports it unchanged with a
            // record already stored.
            if (oldVnic != null && oldVnic.getVirtualPort() != null && !shouldCreateHostPort(customerId, hostManagementIp, entry.getValue(), oldVnic)) {
                continue;
            }

            Pair<Boolean, HostPortVnic> hostPortVnicPair = getHostPortLinkForAddOrDelete(customerId, hostManagementIp, entry.getValue(), isVMPoweredOn);
            if (hostPortVnicPair == null) {
                logger.info("No need to create or delete VNIC {}", entry.getValue().getModelKey());
                continue;
            }
            if (hostPortVnicPair.getLeft()) {
                addHostPortVnics.add(hostPortVnicPair.getRight());
            } else {
                deleteHostPortVnics.add(hostPortVnicPair.getRight());
            }
        }

        // Merged into a set, so an entry with the same host IP, port key and vnic that comes from
        // both passes is deleted once.
        deleteHostPortVnics.addAll(prepareHostPortVnicDeleteSet(hostManagementIp, newVnicsMap, oldVnicsMap, isVMPoweredOn));
        processHostPortVnics(customerId, addHostPortVnics, deleteHostPortVnics, newVnicsMap);
    }

    /**
     * Adds run first, so a record that gains one vnic and loses another in the same update is
     * never deleted on the way.
     */
    private void processHostPortVnics(int customerId, Set<HostPortVnic> addHostPortVnics, Set<HostPortVnic> deleteHostPortVnics, Map<ModelKey, Vnic> newVnics) throws Exception {

        logger.info("Set of HostPortVnic {} to create HostPortLinkData", addHostPortVnics);
        for (HostPortVnic hostPortVnic : addHostPortVnics) {
            createUpdateHostPortVnic(customerId, hostPortVnic, newVnics);
        }

        logger.info("Set of HostPortVnic {} to delete HostPortLinkData", deleteHostPortVnics);
        for (HostPortVnic hostPortVnic : deleteHostPortVnics) {
            delete(customerId, hostPortVnic.hostmanagementIp, hostPortVnic.vnicModelKey, hostPortVnic.portKey);
        }
    }

    /**
     * Gets or creates the record whose guid is derived from the entry's host IP and port key, adds
     * the vnic key to its set, sets the host IP and port key, and stores it. Adding a vnic already
     * in the set leaves the set unchanged.
     */
    private void createUpdateHostPortVnic(int customerId, HostPortVnic hostPortVnic, Map<ModelKey, Vnic> newVnics) throws Exception {
        String hostLinkGuid = HostPortLinkData.getHostPorkLinkGuid(hostPortVnic.hostmanagementIp, hostPortVnic.portKey);
        HostPortLinkData hostPortLinkData = (HostPortLinkData) sessionUtils.getOrCreateObject(customerId, hostLinkGuid, ObjectType.HOST_PORT_LINK, BaseCoreEntity.PropertyName._canonical.name());
        Set<ModelKey> vnics = hostPortLinkData.getVnics();
        vnics.add(hostPortVnic.vnicModelKey);
        hostPortLinkData.setHostManagementIP(hostPortVnic.hostmanagementIp);
        hostPortLinkData.setPortKey(hostPortVnic.portKey);
        logger.info("Update HostPortVnic {} in Host port Link Data guid {}", hostPortVnic, hostLinkGuid);
        // More than one vnic on one host port makes the port shared. Example: a record holding {A}
        // that now gets B has size 2, so ipfix IPs are detached from both A and B, with A read
        // from the store if it is not in the new list.
        if (vnics.size() > 1) {
            logger.info("Vnics size {} is greater than {} for HostPortLinkData {} , so detach the ips assigned by ipfix", vnics.size(), 1, hostPortLinkData.getModelKey());
            for (ModelKey vnicModelKey : vnics) {
                detachIpfixIps(vnicModelKey, newVnics);
            }
        }
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hostPortLinkData, debugContext);
    }

    /**
     * For each ipfix-sourced IP of the vnic, this ensures a reference to the endpoint IP entity
     * exists, using a guid built from the IP and the nic's IP domain, removes the IP from the
     * vnic, stores the vnic, and removes the nic from that entity in the nic's domain. A vnic that
     * cannot be resolved is left alone.
     */
    private void detachIpfixIps(ModelKey vnicMk, Map<ModelKey, Vnic> newVnics) throws Exception {
        Vnic vnic = getVnic(vnicMk, newVnics);
        Layer3DomainUtils layer3DomainUtils = new Layer3DomainUtils(vnicMk.getCustomerId(), session, domainUniqueIdService);
        if (vnic != null) {
            for (IpAddress ipAddress : vnic.getIpAddresses()) {
                if (ipAddress.getSource() == IpAddress.IpAddressSource.ipfix) {
                    final int cid = vnicMk.getCustomerId();
                    final String ip_entity_guid = GuidUtils.getIPEntityGuid(ipAddress, layer3DomainUtils.getIpDomainForNic(vnicMk).getObjectId());
                    sessionUtils.createRef(cid, ip_entity_guid, ObjectType.ENDPOINT_IP_ENTITY);
                    vnic.removeIpAddress(ipAddress);
                    session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), vnic, debugContext);
                    ModelKey domain = endpointIpEntityService.getNicDomain(vnicMk);
                    endpointIpEntityService.removeNic(cid, domain, vnic.getModelKey(), ipAddress);
                }
            }
        }

    }

    /**
     * Prefers the copy from the new vnic list and falls back to the stored object. A read failure
     * is logged and turned into null, so the caller skips that vnic instead of failing the update.
     */
    private Vnic getVnic(ModelKey modelKey, Map<ModelKey, Vnic> newVnics) {

        if (newVnics.get(modelKey) != null) {
            return newVnics.get(modelKey);
        }

        try {
            return (Vnic) session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception e) {
            logger.error(String.format("error while fetching nic %s", modelKey), e);
        }
        return null;
    }

    /**
     * Returns false only when the vnic is unchanged and a record already exists for the current
     * host IP and the vnic's port; any change, or a missing record, returns true. An unchanged
     * vnic whose record was lost is therefore added again.
     */
    private boolean shouldCreateHostPort(int customerId, @Nonnull String hostManagementIp, @Nonnull Vnic newVnic, @Nonnull Vnic oldVnic) throws Exception {
        if (isVnicUnchanged(newVnic, oldVnic)) {
            final String hostLinkGuid = HostPortLinkData.getHostPorkLinkGuid(hostManagementIp, newVnic.getVirtualPort().getConnectedVirtualPort());
            HostPortLinkData hostPortLinkData = (HostPortLinkData) sessionUtils.get(customerId, hostLinkGuid, ObjectType.HOST_PORT_LINK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hostPortLinkData != null) {
                logger.info("Host port link data {} exist for vnic {} at time {}", hostLinkGuid, newVnic.getModelKey(), session.getSessionInitTime());
                return false;
            }
        }
        return true;
    }

    /*
     Vnic is unchanged when the virtual ports of both vnics are equal and, if both have an IPv4 address,
     the addresses and their sources are equal
     */
    private boolean isVnicUnchanged(@Nonnull Vnic newVnic, @Nonnull Vnic oldVnic) {
        if (!newVnic.getVirtualPort().equals(oldVnic.getVirtualPort())) {
            return false;
        }
        // When either side has no IPv4 address, only the ports are compared, so a vnic that gains
        // or loses its IPv4 address still counts as unchanged.
        if (oldVnic.getIPv4Address() != null && newVnic.getIPv4Address() != null) {
            return newVnic.getIPv4Address().equals(oldVnic.getIPv4Address()) && newVnic.getIPv4Address().getSource() == oldVnic.getIPv4Address().getSource();
        } else {
            return true;
        }

    }

    /**
     * Each delete entry uses the host IP the vnic had before this update and the old port key,
     * because that is the key of the record that has to lose the vnic. The four events are tested
     * in order and the first match wins. An old vnic that is still present on the same port and
     * host yields no entry.
     */
    private Set<HostPortVnic> prepareHostPortVnicDeleteSet(@Nonnull String hostManagementIp, @Nonnull Map<ModelKey, Vnic> newVnicModelKeyMap, @Nonnull Map<ModelKey, Vnic> oldVnicModelKeyMap, boolean isVMPoweredOn) throws Exception {

        Set<HostPortVnic> deleteHostPortVnics = Sets.newHashSet();
        Set<ModelKey> newVnicModelKeys = newVnicModelKeyMap.keySet();
        for (Map.Entry<ModelKey, Vnic> entry : oldVnicModelKeyMap.entrySet()) {

            if (entry.getValue().getVirtualPort() == null) {
                logger.info("Virtual port is null for vnic {}", entry.getValue().getModelKey());
                continue;
            }

            ModelKey oldVnicModelKey = entry.getKey();
            // Reading at one tick before this session's init time shows the state from before the
            // current change, so a migrated vnic still resolves to the host it left.
            IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(session.getConfigStore(), session.getSessionInitTime() - 1);
            VmwareUtils vmwareUtils = new VmwareUtils(sessionAtOldTime);
            String oldHostManagementIp = vmwareUtils.getHostManagementIpForVnic(entry.getValue().getModelKey());
            // With no earlier host IP there is no record key to delete from, so the vnic is
            // skipped.
            if (NullOrEmpty.isTrue(oldHostManagementIp)) {
                logger.info("Unable to find host management ip for vnic {} at time {}", entry.getValue(), sessionAtOldTime.getSessionInitTime());
                continue;
            }
            Vnic oldVnic = entry.getValue();
            String portKey = oldVnic.getVirtualPort().getConnectedVirtualPort();
            // Event : POWERED SWITCH OFF
            if (!isVMPoweredOn) {
                logger.info("VM of vnic {} is switched off, so add in delete list", oldVnic.getModelKey());
                deleteHostPortVnics.add(new HostPortVnic(oldHostManagementIp, portKey, oldVnic.getModelKey()));
            }
            // Event : DELETED
            else if (!newVnicModelKeys.contains(oldVnicModelKey)) {
                logger.info("Old vnic {} entry is not present in new vnic map,so mark it for deletion", oldVnic.getModelKey());
                deleteHostPortVnics.add(new HostPortVnic(oldHostManagementIp, portKey, oldVnic.getModelKey()));
            }
            // Event : PORT KEY CHANGED
            else if (!oldVnic.getVirtualPort().equals(newVnicModelKeyMap.get(oldVnicModelKey).getVirtualPort())) {
                logger.info("port key {} of old vnic {} is changed, so mark it for deletion", oldVnic.getVirtualPort().getConnectedVirtualPort(), oldVnic.getModelKey());
                deleteHostPortVnics.add(new HostPortVnic(oldHostManagementIp, portKey, oldVnic.getModelKey()));
            }
            // Event : MIGRATO
            else if (!hostManagementIp.equals(oldHostManagementIp)) {
                logger.info("Host management ip of vnic {} is changed from {} to {}, so mark old vnic object for deletion", oldVnic.getModelKey(), oldHostManagementIp, hostManagementIp);
                deleteHostPortVnics.add(new HostPortVnic(oldHostManagementIp, portKey, oldVnic.getModelKey()));
            }
        }
        return deleteHostPortVnics;
    }

    /**
     * Left TRUE means add or update the record and FALSE means remove the vnic from it. A
     * powered-off VM always gives delete. With the VM on, no IPv4 address or an ipfix-sourced one
     * gives add, and any other source gives delete. Example: an IPv4 with source ipfix on a
     * running VM returns (TRUE, entry). Null comes back only for a non-ipfix IP with a null
     * virtual port, and the caller logs it and moves on.
     */
    private Pair<Boolean, HostPortVnic> getHostPortLinkForAddOrDelete(int customerId, String hostManagementIp, Vnic newVnic, boolean isVMPoweredOn) {
        VirtualPort virtualPort = newVnic.getVirtualPort();
        logger.debug("Add VNIC {} in Hort Port Link data for given virtual port {} for customerId {}", newVnic.getModelKey(), virtualPort, customerId);
        IpV4Address ipAddress = newVnic.getIPv4Address();
        if (!isVMPoweredOn) {
            logger.info("Add host management ip {}, port Key {} and vnic {} in delete list as VM is powered off", hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey());
            return Pair.of(Boolean.FALSE, new HostPortVnic(hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey()));
        } else if (ipAddress == null || ipAddress.getSource() == IpAddress.IpAddressSource.ipfix) {
            logger.info("Added Host management IP {}, port key {} and Vnic modelKey {} to create or update", hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey());
            return Pair.of(Boolean.TRUE, new HostPortVnic(hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey()));
        } else if (virtualPort != null) {
            logger.info("Added Host management IP {}, port key {} and Vnic modelKey {} to delete as it's ip source is changed to {}", hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey(), ipAddress.getSource());
            return Pair.of(Boolean.FALSE, new HostPortVnic(hostManagementIp, virtualPort.getConnectedVirtualPort(), newVnic.getModelKey()));
        }
        return null;
    }

    /**
     * Null or empty input gives an empty map, which the caller reads as no vnics. If two vnics
     * share a model key, the later one in the list wins.
     */
    private Map<ModelKey, Vnic> getVnicMap(List<Vnic> vnics) {
        Map<ModelKey, Vnic> map = new HashMap<>();
        if (NullOrEmpty.isTrue(vnics)) {
            logger.info("List of vnics is null");
            return map;
        }
        for (Vnic vnic : vnics) {
            map.put(vnic.getModelKey(), vnic);
        }
        return map;
    }

    /**
     * The record is found by the guid built from hostManagementIp and portKey; if none exists,
     * nothing happens. Example: a record holding {A, B} becomes {B} and is stored when A is
     * removed, and is deleted when B is then removed. A record whose vnic set is already empty is
     * deleted as well.
     */
    public void delete(int customerId, @Nonnull String hostManagementIp, @Nonnull ModelKey modelKey, @Nonnull String portKey) throws Exception {
        Preconditions.checkNotNull(hostManagementIp, "hostManagementIp");
        Preconditions.checkNotNull(modelKey, "modelKey");
        Preconditions.checkNotNull(portKey, "portKey");
        logger.debug("Delete Host Port Link data for customerId {} VNIC {}, host management ip {}", customerId, modelKey, hostManagementIp);

        final String hostLinkGuid = HostPortLinkData.getHostPorkLinkGuid(hostManagementIp, portKey);
        HostPortLinkData hostPortLinkData = (HostPortLinkData) sessionUtils.get(customerId, hostLinkGuid, ObjectType.HOST_PORT_LINK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hostPortLinkData == null) {
            logger.info("No host port link data found for customerId {} and guid {}", customerId, hostLinkGuid);
            return;
        }
        Set<ModelKey> vnics = hostPortLinkData.getVnics();
        if (NullOrEmpty.isFalse(vnics)) {
            vnics.remove(modelKey);
            logger.info("Deleted VNIC {} from Host Port Link Data {}", modelKey, hostPortLinkData.getModelKey());
        }
        if (NullOrEmpty.isTrue(vnics)) {
            session.delete(hostPortLinkData, BaseCoreEntity.PropertyName._canonical.name(), debugContext);
            logger.info("Vnics set is empty in Host Port Link Data {}, hence deleting this object", hostPortLinkData.getModelKey().getKey());
        } else {
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hostPortLinkData, debugContext);
            logger.info("Size of vnics {} in Host Port Link Data {}, updating this object in DB", vnics.size(), hostPortLinkData.getModelKey().getKey());
        }
    }

    /**
     * Identifies one vnic on one host port. equals and hashCode cover all three fields,
     * null-tolerant, so the add and delete HashSets drop exact duplicates.
     */
    private static class HostPortVnic {
        private final ModelKey vnicModelKey;
        private final String hostmanagementIp;
        private final String portKey;

        private HostPortVnic(String hostmanagementIp, String portKey, ModelKey vnicModelKey) {
            this.hostmanagementIp = hostmanagementIp;
            this.portKey = portKey;
            this.vnicModelKey = vnicModelKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HostPortVnic that = (HostPortVnic) o;

            if (vnicModelKey != null ? !vnicModelKey.equals(that.vnicModelKey) : that.vnicModelKey != null)
                return false;
            if (hostmanagementIp != null ? !hostmanagementIp.equals(that.hostmanagementIp) : that.hostmanagementIp != null)
                return false;
            return portKey != null ? portKey.equals(that.portKey) : that.portKey == null;

        }

        @Override
        public int hashCode() {
            int result = vnicModelKey != null ? vnicModelKey.hashCode() : 0;
            result = 31 * result + (hostmanagementIp != null ? hostmanagementIp.hashCode() : 0);
            result = 31 * result + (portKey != null ? portKey.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "HostPortVnic{" +
                    "vnicModelKey=" + vnicModelKey +
                    ", hostmanagementIp='" + hostmanagementIp + '\'' +
                    ", portKey='" + portKey + '\'' +
                    '}';
        }
    }
}
