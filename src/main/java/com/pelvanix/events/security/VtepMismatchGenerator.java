/*
 * Finds VTEP inconsistencies inside vSphere clusters that NSX managers manage, and reports each
 * one as a problem event. generate() reads each manager's host and cluster references, fetches
 * those hosts at the snapshot time and keeps the available hosts that belong to a cluster. It then
 * fetches the vmknics of those hosts and keeps only the VTEP ones. Two passes run over the same
 * cluster-to-host and host-to-VTEP maps. The first raises a count mismatch when hosts in one
 * cluster carry different numbers of VTEPs. The second raises a subnet mismatch when VTEPs on one
 * layer-2 network in a cluster fall into more than one CIDR. Both passes add to one event set,
 * which generate() returns.
 */
package com.pelvanix.events.security;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.GroupCount;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SubnetHostGroupCount;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.events.VtepCountMismatchEvent;
import com.pelvanix.model.core.events.VtepSubnetMismatchEvent;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmknicType;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

public class VtepMismatchGenerator {

    private final Logger logger;

    private final int customerId;

    /**
     * Snapshot time in milliseconds, used as the read time for EntitySource and as the timestamp
     * of every event raised.
     */
    private final long time;

    private final ConfigStore configStore;

    /**
     * Each element is cast to NSXManager in generate(), so any other entity type fails there with
     * ClassCastException; unlike the other arguments this one is not null-checked.
     */
    private final Iterable<IEntity> managers;

    public VtepMismatchGenerator(long time, int customerId, ConfigStore configStore, Logger logger,
                                 Iterable<IEntity> managers) {
        Preconditions.checkNotNull(configStore, "config store");
        Preconditions.checkNotNull(logger, "logger");
        this.customerId = customerId;
        this.time = time;
        this.configStore = configStore;
        this.logger = logger;
        this.managers = managers;
    }

    /**
     * Builds the key maps in stages and then runs the count pass and the subnet pass; an exception
     * from a fetch propagates out and no events are returned.
     */
    public Set<IEvent> generate() throws Exception {
        Set<IEvent> events = new HashSet<>();

        EntitySource source = new EntitySource(time, configStore);
        // If two managers list the same cluster, the manager iterated last overwrites the earlier
        // entry, so each cluster maps to exactly one manager.
        Map<ModelKey, ModelKey> clusterManagers = new HashMap<>();

        Multimap<ModelKey, ModelKey> managerHosts = HashMultimap.create();
        Multimap<ModelKey, ModelKey> hostManagers = HashMultimap.create();
        for (IEntity entity : managers) {
            NSXManager nsxManager = (NSXManager) entity;
            for (Reference reference : nsxManager.getHosts()) {
                managerHosts.put(nsxManager.getModelKey(), reference.getModelKey());
                hostManagers.put(reference.getModelKey(), nsxManager.getModelKey());
            }

            for (Reference reference : nsxManager.getClusters()) {
                clusterManagers.put(reference.getModelKey(), nsxManager.getModelKey());
            }

        }

        // The set removes hosts that several managers reference, so each host is fetched once.
        Iterable<IEntity> hosts = fetchAll(Sets.newHashSet(managerHosts.values()), source);
        logger.debug("Hosts ## {}", Iterables.size(hosts));

        Multimap<ModelKey, ModelKey> hostVmknics = HashMultimap.create();
        Multimap<ModelKey, ModelKey> clusterHosts = HashMultimap.create();
        Multimap<ModelKey, ModelKey> hostClusters = HashMultimap.create();

        for (IEntity entity : hosts) {
            HostData host = (HostData) entity;
            Reference clusterRef = host.getCluster();
            // The cluster check runs before the availability check; a host skipped by either is
            // absent from clusterHosts, so neither mismatch pass ever sees it.
            if (clusterRef == null) {
                logger.info("No Cluster found for Host {} at time {}", host.getModelKey().getKey(), time);
                continue;//No vSphere cluster.
            }
            if (!host.available()) {
                logger.info("Host is either in maintenance mode {} or not connected {}", host.getMaintenanceMode(), host.getConnectionState());
                continue;//No analysis is performed on hosts that are not connected or in maintenance mode.
            }

            logger.info("Cluster {} Host {} {} # VMKNICs {}", host.getCluster().getModelKey(), host.getModelKey().getKey(),
                    host.getName(), host.getVmknics().size());
            logger.info("----------");
            clusterHosts.put(host.getCluster().getModelKey(), host.getModelKey());
            hostClusters.put(host.getModelKey(), host.getCluster().getModelKey());

            for (Reference reference : host.getVmknics()) {
                logger.debug("HOST {} {} VMKNIC {}", entity.getModelKey(), entity.getName(), reference.getModelKey());
                hostVmknics.put(host.getModelKey(), reference.getModelKey());
            }
        }

        // Only vmknics of hosts that passed both checks are fetched, so VTEPs on unavailable or
        // cluster-less hosts are never counted.
        Iterable<IEntity> vmknics = fetchAll(Sets.newHashSet(hostVmknics.values()), source);
        // Iterables.filter returns a lazy view, so the predicate runs again for the size log, the
        // index map and the loop below.
        Iterable<IEntity> vteps = Iterables.filter(vmknics, new Predicate<IEntity>() {
            @Override
            public boolean apply(IEntity input) {
                return ((Vmknic) input).getNicType() == VmknicType.VTEP;
            }
        });

        logger.debug("VTEPS ## {}", Iterables.size(vteps));
        // Maps.uniqueIndex throws IllegalArgumentException if two entities share a model key; the
        // fetched keys come from a set.
        Map<ModelKey, IEntity> vtepMap = modelKeyEntityMap(vteps);

        Multimap<ModelKey, ModelKey> hostVteps = HashMultimap.create();
        Multimap<ModelKey, ModelKey> vtepHosts = HashMultimap.create();
        for (IEntity entity : vteps) {
            Vmknic vmknic = (Vmknic) entity;
            // Keyed by the VTEP's own server reference rather than by the host that listed it; a
            // host with no VTEPs has no entry here.
            hostVteps.put(vmknic.getServer().getModelKey(), vmknic.getModelKey());
            vtepHosts.put(vmknic.getModelKey(), vmknic.getServer().getModelKey());
        }

        // Both passes only read the maps built above and append to events, so their order does not
        // change the result.
        processVtepCountEvents(clusterManagers, clusterHosts, hostVteps, events);
        processVtepSubnetEvents(clusterManagers, clusterHosts, hostVteps, vtepMap, events);

        logger.info("Total Events {}", events.size());
        return events;
    }

    /**
     * For each cluster, maps VTEP count to the number of hosts with that count and raises one
     * event if more than one count appears. Example: hosts A and B with 2 VTEPs and C with 1 give
     * {2=2, 1=1}, size 2, so the event carries group counts "2"->2 and "1"->1.
     */
    private void processVtepCountEvents(
            Map<ModelKey, ModelKey> clusterManagers,
            Multimap<ModelKey, ModelKey> clusterHosts,
            Multimap<ModelKey, ModelKey> hostVteps, Set<IEvent> events){

        for (ModelKey clusterKey : clusterHosts.keySet()) {
            // Null when no manager's cluster list contains this cluster; the value is then used as
            // is for logging and for the manager reference.
            ModelKey managerModelKey = clusterManagers.get(clusterKey);

            Collection<ModelKey> hostKeys = clusterHosts.get(clusterKey);
            logger.debug("Processing cluster {} manager {} hosts {}", clusterKey, managerModelKey, hostKeys.size());
            Map<Integer,Integer> vtepCountHostCount = new HashMap<>();

            for (ModelKey hostKey : hostKeys) {
                // Multimap.get returns an empty collection for a host without VTEPs, so that host
                // is counted under the key 0.
                Collection<ModelKey> vtepKeys = hostVteps.get(hostKey);
                logger.info("Processing cluster {} manager {} host {} vteps {}", clusterKey, managerModelKey, hostKey, vtepKeys.size());
                Integer hostCount = vtepCountHostCount.get(vtepKeys.size());

                if(hostCount == null){
                    vtepCountHostCount.put(vtepKeys.size(),1);
                }else{
                    vtepCountHostCount.put(vtepKeys.size(),hostCount+1);
                }
            }

            logger.debug("Processing cluster {} manager {} Group Count {}", clusterKey, managerModelKey, vtepCountHostCount);
            // One distinct count means every host in the cluster agrees, so no event is raised.
            if(vtepCountHostCount.size() > 1){
                logger.info("Raising count mismatch event cluster {} manager {} Group Count {}", clusterKey, managerModelKey, vtepCountHostCount);
                Set<GroupCount> groupCounts = new HashSet<>();
                for(Integer vtepCount:vtepCountHostCount.keySet()){
                    Integer hostCount = vtepCountHostCount.get(vtepCount);
                    GroupCount groupCount = new GroupCount();
                    // The group name is the VTEP count written as a string, and the count is the
                    // number of hosts having it.
                    groupCount.setName(""+vtepCount);
                    groupCount.setCount(hostCount);
                    groupCounts.add(groupCount);
                }

                Reference cluster = new Reference(clusterKey);
                Reference nsxManager = new Reference(managerModelKey);

                VtepCountMismatchEvent event = new VtepCountMismatchEvent();
                event.setObjectGuid(UUID.randomUUID().toString());
                event.setSourceId(getClass().getSimpleName());
                String title = String.format("VTEP Count Mismatch Event [%s]- [%s]", cluster.getModelKey(), groupCounts);
                event.setEventType(ObjectType.PROBLEM);
                event.setTimestampInMs(time);
                event.setNsxManager(nsxManager);
                // The same manager reference fills both the NSX manager and the generic manager
                // field.
                event.setManager(nsxManager);
                event.setCluster(cluster);
                event.setVtepCountHostCounts(groupCounts);

                // The cluster is both the anchor and a related entity; the manager is related
                // only.
                event.addAnchorEntity(cluster);
                event.addRelatedEntity(cluster);
                event.addRelatedEntity(nsxManager);

                events.add(event);
            }
        }
    }
    /**
     * Within each cluster, groups VTEPs by layer-2 network and raises one event per network whose
     * VTEPs span more than one CIDR string. The counts are per VTEP, not per host. Example: on one
     * network, two VTEPs yielding CIDR string P and one yielding Q give {P=2, Q=1}, so an event is
     * raised.
     */
    private void processVtepSubnetEvents(
            Map<ModelKey, ModelKey> clusterManagers,
            Multimap<ModelKey, ModelKey> clusterHosts,
            Multimap<ModelKey, ModelKey> hostVteps,
            Map<ModelKey, IEntity> vtepMap, Set<IEvent> events){
        Map<ModelKey,ModelKey> vtepL2Map = new HashMap<>();
        for(IEntity entity:vtepMap.values()){
            Vmknic vmknic = (Vmknic)entity;
            Reference l2 = vmknic.getLayer2Network();
            // VTEPs without a layer-2 network are left out of this map, so they never take part in
            // the subnet check.
            if(l2 != null)
            vtepL2Map.put(entity.getModelKey(),l2.getModelKey());
        }
        for (ModelKey clusterKey : clusterHosts.keySet()) {
            ModelKey managerModelKey = clusterManagers.get(clusterKey);

            Collection<ModelKey> hostKeys = clusterHosts.get(clusterKey);
            logger.debug("Subnet : Processing cluster {} manager {} hosts {}", clusterKey, managerModelKey, hostKeys.size());
            Multimap<ModelKey,ModelKey> clusterl2VtepMap = HashMultimap.create();
            for (ModelKey hostKey : hostKeys) {
                Collection<ModelKey> hostVtepKeys = hostVteps.get(hostKey);
                logger.info("Subnet : Processing cluster {} manager {} host {} vteps {}", clusterKey, managerModelKey, hostKey, hostVtepKeys.size());
                for(ModelKey vtepKey:hostVtepKeys){
                   ModelKey l2Key =  vtepL2Map.get(vtepKey);
                    // A null result means the VTEP has no layer-2 network, and it is skipped.
                    if(l2Key != null){
                        clusterl2VtepMap.put(l2Key,vtepKey);
                    }
                }
            }
            for(ModelKey l2Key:clusterl2VtepMap.keySet()){
                Collection<ModelKey> vtepKeys = clusterl2VtepMap.get(l2Key);
                logger.info("Subnet : Processing cluster {} l2 {} manager {} VTEP Keys {}", clusterKey, l2Key, managerModelKey, vtepKeys.size());
                Map<String,Integer> subnetHostCount = new HashMap<>();
                Multimap<String,ModelKey> subnetL2 = HashMultimap.create();
                for (ModelKey vtepKey : vtepKeys) {
                    // Every key here was grouped from vtepL2Map, which was built from vtepMap's
                    // entries, so this lookup finds the VTEP.
                    Vmknic vmknic = (Vmknic)vtepMap.get(vtepKey);
                    IpV4Address ip = vmknic.getIPv4Address();
                    // The CIDR string joins the IP object's network address and prefix length with
                    // a slash; VTEPs that produce equal strings fall into the same group.
                    String cidr = ip.getNetworkAddress()+"/"+ip.getPrefixLength();
                    if(vmknic.getLayer2Network() != null){
                        // The multimap is a set per CIDR, so repeated layer-2 keys collapse to one
                        // underlay reference for each CIDR.
                        subnetL2.put(cidr,vmknic.getLayer2Network().getModelKey());
                    }
                    Integer hostCount = subnetHostCount.get(cidr);

                    if(hostCount == null){
                        subnetHostCount.put(cidr,1);
                    }else{
                        subnetHostCount.put(cidr,hostCount+1);
                    }
                }

                logger.debug("Subnet : Processing cluster {} l2 {} manager {} Group Count {}", clusterKey, l2Key, managerModelKey, subnetHostCount);
                // One CIDR on this layer-2 network is consistent; several CIDRs give one event for
                // this (cluster, layer-2) pair.
                if(subnetHostCount.size() > 1){
                    logger.info("Subnet : Raising subnet mismatch event cluster {} l2 {} manager {} Group Count {}", clusterKey, l2Key, managerModelKey, subnetHostCount);
                    Set<SubnetHostGroupCount> groupCounts = new HashSet<>();
                    for(String _cidr:subnetHostCount.keySet()){
                        Integer count = subnetHostCount.get(_cidr);
                        SubnetHostGroupCount groupCount = new SubnetHostGroupCount();
                        groupCount.setName(""+_cidr);
                        groupCount.setCount(count);
                        groupCounts.add(groupCount);
                        Collection<ModelKey> underlayL2Keys = subnetL2.get(_cidr);
                        for(ModelKey underlayL2:underlayL2Keys){
                            logger.info("Setting subnet {} Underlay VLAN {}", _cidr, underlayL2.getKey());
                            // Attaches every layer-2 network seen with this CIDR as an underlay
                            // network of the group.
                            groupCount.addUnderlayNetwork(new Reference(underlayL2));
                        }

                    }
                    Reference cluster = new Reference(clusterKey);
                    Reference nsxManager = new Reference(managerModelKey);

                    VtepSubnetMismatchEvent event = new VtepSubnetMismatchEvent();
                    event.setObjectGuid(UUID.randomUUID().toString());
                    event.setSourceId(getClass().getSimpleName());
                    String title = String.format("VTEP Subnet Mismatch Event [%s]- [%s]", cluster.getModelKey(), groupCounts);
                    event.setEventType(ObjectType.PROBLEM);
                    event.setTimestampInMs(time);
                    event.setNsxManager(nsxManager);
                    event.setManager(nsxManager);
                    event.setCluster(cluster);
                    event.setVtepSubnetHostCounts(groupCounts);

                    event.addAnchorEntity(cluster);
                    event.addRelatedEntity(cluster);
                    event.addRelatedEntity(nsxManager);

                    events.add(event);
                }
            }

        }

    }
    /**
     * Starts every lookup before waiting on any, then blocks until all have finished.
     * successfulAsList yields null for a failed lookup instead of failing the whole batch, and the
     * list then passes through CommonUtils.removeNulls. An empty key set gives an empty result.
     */
    private Iterable<IEntity> fetchAll(Set<ModelKey> modelKeys, IEntitySource source) throws Exception {
        List<ListenableFuture<IEntity>> futures = new ArrayList<ListenableFuture<IEntity>>();
        for (ModelKey key : modelKeys) {
            futures.add(source.get(key));
        }
        return CommonUtils.removeNulls(Futures.successfulAsList(futures).get());


    }

    /**
     * Indexes entities by model key into an immutable map; Maps.uniqueIndex throws on duplicate
     * keys.
     */
    private ImmutableMap<ModelKey, IEntity> modelKeyEntityMap(Iterable<IEntity> entities) {
        return Maps.uniqueIndex(entities, new Function<IEntity, ModelKey>() {
            @Override
            public ModelKey apply(IEntity input) {
                return input.getModelKey();
            }
        });
    }


}
