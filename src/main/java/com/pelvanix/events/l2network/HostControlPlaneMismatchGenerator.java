/*
 * Finds layer-2 networks (VXLANs) whose hosts under the same NSX manager report different
 * controllers, and emits a HostNetworkControlPlaneMismatchEvent for each one. generate groups host
 * keys by manager and fetches runtime data for all hosts at once. It also fetches canonical data
 * to find hosts without VMs. Then, per manager, processEvents maps each VXLAN to the distinct
 * controllers its hosts report. Hosts without VMs are excluded at each step. All reads use an
 * EntitySource fixed at the given time, and that time is also the event timestamp.
 */
package com.pelvanix.events.l2network;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NetworkControlPlane;
import com.pelvanix.model.core.OneToManyAssociation;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.HostNetworkControlPlaneMismatchEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.layer2.Layer2ManagementDomain;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

public class HostControlPlaneMismatchGenerator {
  private final Logger logger;
  private final int customerId;
  /**
   * Serves as the snapshot time for every entity read and as each event's timestamp.
   */
  private final long time;
  private final ConfigStore configStore;
  /**
   * Each entry is cast to NSXManager in generate, so any other entity type throws
   * ClassCastException.
   */
  Iterable<IEntity> managers;

  public HostControlPlaneMismatchGenerator(long time, int customerId, ConfigStore configStore,
      Logger logger, Iterable<IEntity> managers) {
    // The config store and logger are checked for null, but the managers are not.
    Preconditions.checkNotNull(configStore, "config store");
    Preconditions.checkNotNull(logger, "logger");
    this.customerId = customerId;
    this.time = time;
    this.configStore = configStore;
    this.logger = logger;
    this.managers = managers;
  }

  public Set<IEvent> generate() throws Exception {

    Set<IEvent> events = new HashSet<>();

    EntitySource source = new EntitySource(time, configStore);

    // Fetch all hosts with runtime info and group them by nsx manager

    Multimap<ModelKey, ModelKey> managerHosts = HashMultimap.create();

    for (IEntity entity : managers) {

      NSXManager nsxManager = (NSXManager) entity;
      for (Reference reference : nsxManager.getHosts()) {
        // HashMultimap keeps each (manager, host) pair once. A host listed by two managers is kept
        // under both.
        managerHosts.put(nsxManager.getModelKey(), reference.getModelKey());
      }
    }

    // The host keys are deduplicated across managers, so each host's runtime is fetched once.
    Iterable<IEntity> allHosts = fetchAll(
        Sets.newHashSet(managerHosts.values()), source,
        BaseCoreEntity.PropertyName._runtime.name());

    logger.debug("Hosts ## {}", Iterables.size(allHosts));

    // Maps.uniqueIndex throws IllegalArgumentException if two fetched entities share a model key.
    Map<ModelKey, IEntity> hostMap = modelKeyEntityMap(allHosts);

    // Despite its name, the method returns the set of hosts that have no VMs. It is computed once
    // over every manager's hosts.
    Set<ModelKey> noVmsOnHostsSet = getHost2VmPresentMap(
        Sets.newHashSet(managerHosts.values()), source);

    for (ModelKey manager : managerHosts.keySet()) {

      logger.debug("Processing manager {}", manager);
      Collection<ModelKey> hostKeys = managerHosts.get(manager);
      // Hosts whose runtime fetch failed are not in hostMap and are left out of this manager's
      // check.
      Set<HostRuntime> hostForMgr = getObjects(hostKeys, hostMap);

      processEvents(hostForMgr, manager, events, noVmsOnHostsSet);
    }
    logger.info("Total Events {}", events.size());
    return events;
  }

  /** Returns set of hosts without VMs */
  private Set<ModelKey> getHost2VmPresentMap(Set<ModelKey> modelKeys, IEntitySource source)
      throws Exception {
    Set<ModelKey> noVmsOnHostsSet = new HashSet<>();
    Iterable<IEntity> allHostCanonical = fetchAll(modelKeys, source,
        BaseCoreEntity.PropertyName._canonical.name());
    for (IEntity host : allHostCanonical) {

      if (((HostData) host).getVirtualMachines().size() == 0) {
         noVmsOnHostsSet.add(host.getModelKey());
      }
    }

    return noVmsOnHostsSet;
  }

  private void processEvents(Set<HostRuntime> hostRuntimes,
      ModelKey manager, Set<IEvent> events, Set<ModelKey> noVmsOnHostsSet) throws Exception {

    // Maps each VXLAN to the distinct controllers seen by this manager's hosts. Because the
    // multimap is a set, hosts reporting C1 and C1 give a size of 1 and no event, while C1 and C2
    // give a size of 2 and an event.
    Multimap<Reference, Reference> vxlanControllers = HashMultimap.create();
    // Maps each controller to the (VXLAN, host) pairs across all VXLANs. getHosts later filters
    // this by VXLAN.
    Multimap<Reference, Pair<Reference, Reference>> controllerVxlanHosts = HashMultimap.create();

    for (HostRuntime host : hostRuntimes) {

      // Ignore hosts with no VMs
      if (noVmsOnHostsSet.contains(host.getModelKey())) {
        continue;
      }

      Set<NetworkControlPlane> networkControlPlane = host.getNetworkControlPlane();

      for (NetworkControlPlane controlPlane : networkControlPlane) {

        // An entry missing its network, controller or server is ignored in both maps.
        if (controlPlane.getLayer2Network() == null ||
            controlPlane.getController() == null ||
            controlPlane.getServer() == null) {
          continue;
        }

        vxlanControllers.put(controlPlane.getLayer2Network(), controlPlane.getController());

        controllerVxlanHosts.put(controlPlane.getController(),
            Pair.of(controlPlane.getLayer2Network(), controlPlane.getServer()));
      }
    }

    for (Reference vxlan : vxlanControllers.keySet()) {

      Collection<Reference> controllers = vxlanControllers.get(vxlan);
      if (controllers.size() > 1) {
        logger.info("Event for vxlan {} controllers {}", vxlan.getModelKey(), controllers.size());
        events.add(createEvent(vxlan, controllers, controllerVxlanHosts, manager, noVmsOnHostsSet));
      }
    }
  }

  private IEvent createEvent(Reference vxlan, Collection<Reference> controllers,
      Multimap<Reference, Pair<Reference, Reference>> controllerVxlanHosts, ModelKey manager,
      Set<ModelKey> noVmsOnHostsSet)
      throws Exception {
    HostNetworkControlPlaneMismatchEvent event = new HostNetworkControlPlaneMismatchEvent();

    // A random GUID is assigned, so regenerating the same mismatch gives a new event id.
    event.setObjectGuid(UUID.randomUUID().toString());
    event.setSourceId(this.getClass().getSimpleName());

    String msg = String.format("Network Control Plane Mismatch Event " +
        "VXLAN [%s]- controllers [%s]",
        vxlan.getModelKey(), controllers.size());

    logger.info(msg);

    event.setEventType(ObjectType.PROBLEM);
    event.setTimestampInMs(time);

    Set<Reference> related = new HashSet<>();
    Reference managerRef = new Reference(manager);
    related.add(managerRef);
    event.setNsxManager(managerRef);
    // The manager reference serves as the NSX manager, the manager and a related entity.
    event.setManager(managerRef);

    event.setLayer2Network(vxlan);

    EntitySource entitySource = new EntitySource(time, configStore);
    // A second EntitySource at the same time, fetched without a property name.
    Layer2Network entity = (Layer2Network) entitySource.get(vxlan.getModelKey()).get();

    if (entity != null) {
      String networkId = entity.getBackingNetwork().getNetworkId();
      logger.debug("Setting network id {}", networkId);
      // A network id that is not numeric makes Integer.parseInt throw NumberFormatException, which
      // propagates out of generate.
      event.setNetworkId(Integer.parseInt(networkId));

      Set<Reference> layer2ManagementDomains = entity.getLayer2ManagementDomains();

      // Only the first management domain returned by the set's iterator is used to find the
      // primary controller.
      if (layer2ManagementDomains.size() > 0) {
        Reference managementDomainRef = layer2ManagementDomains.iterator().next();
        logger.debug("Attempting to set Primary Controller for " +
            "VXLAN {} {} VXLAN mgmt domain {}", new Object[]{networkId,
            entity.getModelKey(), managementDomainRef.getModelKey()});

        Layer2ManagementDomain managementDomain = (Layer2ManagementDomain) entitySource
            .get(managementDomainRef.getModelKey()).get();

        if (managementDomain != null && managementDomain.getController() != null) {
          logger.debug("Setting Primary Controller {} for " +
              "VXLAN {} {} VXLAN mgmt domain {}", new Object[]{managementDomain
              .getController().getModelKey(), networkId,
              entity.getModelKey(), managementDomainRef.getModelKey()});

          // The primary controller is set only when the domain and its controller both resolve.
          // Otherwise it stays null.
          event.setPrimaryController(managementDomain.getController());
        } else {
          logger.warn("Management Domain or its controller not found for " +
            "VXLAN {} mgmt domain {}", entity.getModelKey(),
              managementDomainRef.getModelKey());
        }
      }
    }

    related.add(vxlan);

    Set<OneToManyAssociation> controllerHosts = new HashSet<>();

    for (Reference controller : controllers) {
      OneToManyAssociation association = new OneToManyAssociation();
      association.setFrom(controller);
      related.add(controller);

      Set<Reference> hosts = getHosts(controller, vxlan, controllerVxlanHosts, noVmsOnHostsSet);

      logger.info("For controller {} # of hosts {}", controller, hosts.size());

      // With no primary controller, no hosts become related. For example, with primary C1 and a
      // second controller C2, only C2's hosts are added.
      for (Reference host : hosts) {
        // only hosts of controllers other than the primary one are marked as related
        if (event.getPrimaryController() != null &&
            !event.getPrimaryController().getModelKey().equals(controller.getModelKey())) {
          related.add(host);
        }

        // Every host goes into the controller's association, whether or not it was marked related.
        association.addTo(host);
      }

      controllerHosts.add(association);
    }

    event.setControllerHosts(controllerHosts);

    // The VXLAN is the single anchor. The related entities hold the manager, the VXLAN, every
    // controller and the non-primary hosts.
    event.addAnchorEntity(vxlan);
    event.setRelatedEntities(related);

    return event;
  }

  /**
   * Returns the hosts that reported this controller for this VXLAN, compared by model key, leaving
   * out hosts without VMs.
   */
  private Set<Reference> getHosts(Reference controller, Reference vxlan,
      Multimap<Reference, Pair<Reference, Reference>> controllerVxlanHosts,
      Set<ModelKey> noVmsOnHostsSet) {

    logger.debug("Getting hosts for controller {} vxlan {}",
        controller.getModelKey(), vxlan.getModelKey());

    Collection<Pair<Reference, Reference>> vxlanHosts = controllerVxlanHosts.get(controller);
    Set<Reference> hosts = new HashSet<>();

    for (Pair<Reference, Reference> pair : vxlanHosts) {

      if (pair.getLeft().getModelKey().equals(vxlan.getModelKey())) {

        logger.debug("##### Adding host {} for controller {}", pair.getRight(), controller);
        ModelKey hostmk = pair.getRight().getModelKey();

        if(!noVmsOnHostsSet.contains(hostmk)) {
          hosts.add(pair.getRight());
        }
      }
    }

    return hosts;
  }

  /**
   * Looks up each key in the runtime map and casts it to HostRuntime. Keys with no fetched entity
   * are skipped.
   */
  private Set<HostRuntime> getObjects(Collection<ModelKey> hostKeys, Map<ModelKey, IEntity> hostMap) {
    Set<HostRuntime> hostRuntimes = new HashSet<>();

    for (ModelKey modelKey : hostKeys) {
      IEntity entity = hostMap.get(modelKey);

      if (entity != null) {
        hostRuntimes.add((HostRuntime)entity);
      }
    }

    return hostRuntimes;
  }

  /**
   * Starts every lookup before waiting on any. successfulAsList puts null in place of failed
   * lookups, and get() blocks until all finish. The result then passes through
   * CommonUtils.removeNulls.
   */
  private Iterable<IEntity> fetchAll(Set<ModelKey> modelKeys, IEntitySource source, String property)
      throws Exception {

    List<ListenableFuture<IEntity>> futures = new ArrayList<>();

    for (ModelKey key : modelKeys) {
      futures.add(source.get(key, property));
    }

    return CommonUtils.removeNulls(Futures.successfulAsList(futures).get());
  }

  /**
   * Indexes the entities by model key. Guava throws on duplicate keys rather than keeping one of
   * them.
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
