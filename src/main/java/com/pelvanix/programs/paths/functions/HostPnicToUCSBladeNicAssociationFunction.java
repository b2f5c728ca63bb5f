/*
 * Pairs host physical-NIC switch ports with blade switch ports by matching lowercased MAC
 * addresses. computePnicsToBladeNicsAssociation loads both port sets asynchronously through
 * switchPortsForDeviceType, zips them, indexes each side by MAC with map, and lets mapPorts append
 * one (host port, blade port) pair for each MAC that occurs exactly once on each side. Devices
 * whose MACs repeat are returned by mapPorts and handed to resolveDuplicateMacs. That method
 * groups them by manager name through managerToEntityMap and reruns mapPorts on ports limited to
 * one UCS manager and the VC managers that UCSVCentreMappingService lists for it. Both passes
 * append into the same results list, which the returned future yields.
 */
package com.pelvanix.programs.paths.functions;

import akka.dispatch.Mapper;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseServerDevice;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.InventoryBasedFetcher;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class HostPnicToUCSBladeNicAssociationFunction {

  public final Logger logger = LoggerFactory.getLogger(getClass());

  private final DataModel dataModel;
  private final ModelGraph modelGraph;
  private final ISession session;
  private final SessionUtils sessionUtils;

  private final ExecutionContext ec;
  private final int customerId;
  /**
   * Supplies the per-customer lists of VC manager names for each UCS manager name, consulted only
   * in the duplicate-resolution pass.
   */
  private final UCSVCentreMappingService ucsVCMappingService;

  public HostPnicToUCSBladeNicAssociationFunction(int customerId, DataModel dataModel, ModelGraph modelGraph, ISession source,
                                                  UCSVCentreMappingService mappingService, ExecutionContext ec) {
    this.dataModel = dataModel;
    this.modelGraph = modelGraph;
    this.session = source;
    this.ec = ec;
    this.customerId = customerId;
    this.ucsVCMappingService = mappingService;
    // Wraps the same session and is used for the batch entity fetches in switchPortsDeviceMap and
    // switchPortsForDeviceType.
    this.sessionUtils = new SessionUtils(session);
  }

  /**
   * Both port lookups are started before zipping, so they can run concurrently, and zip fails if
   * either fails. The surrounding try only covers setup, such as the blocking key lookups inside
   * switchPortsForDeviceType, and wraps checked exceptions in RuntimeException. Exceptions thrown
   * by mapPorts inside the mapper fail the returned future, while those from resolveDuplicateMacs
   * are logged and swallowed.
   */
  public Future<Iterable<Pair<SwitchPort, SwitchPort>>> computePnicsToBladeNicsAssociation() {
    try {
      // Blade ports are reached from server devices along "switchPorts" and host ports from hosts
      // along "pnicSwitchPorts"; the tuple keeps blades on the left and hosts on the right.
      final Future<Iterable<SwitchPort>> bladeNics = switchPortsForDeviceType(ObjectType.CISCO_SERVER_DEVICE, "switchPorts");
      final Future<Iterable<SwitchPort>> hostNics = switchPortsForDeviceType(ObjectType.HOST, "pnicSwitchPorts");
      final Future<Tuple2<Iterable<SwitchPort>, Iterable<SwitchPort>>> zippedF = bladeNics.zip(hostNics);

      return zippedF.map(new Mapper<Tuple2<Iterable<SwitchPort>, Iterable<SwitchPort>>, Iterable<Pair<SwitchPort, SwitchPort>>>() {
        @Override
        public Iterable<Pair<SwitchPort, SwitchPort>> apply(Tuple2<Iterable<SwitchPort>, Iterable<SwitchPort>> nics) {

          final List<Pair<SwitchPort, SwitchPort>> results = new ArrayList<>();
          final Iterable<SwitchPort> bladeSPs = nics._1();
          final Iterable<SwitchPort> hostSPs = nics._2();

          // Keys are lowercased MACs, so a MAC carried by two ports maps to a list of size 2,
          // which mapPorts treats as a duplicate.
          final ListMultimap<String, SwitchPort> hostsMacToSPsMap = map(hostSPs);
          final ListMultimap<String, SwitchPort> bladesMacToSPsMap = map(bladeSPs);

          // mapPorts appends the unambiguous pairs into results and returns the (blade, host)
          // device keys involved in ambiguous MACs; the count logged next covers this first pass
          // only.
          final Pair<Set<ModelKey>, Set<ModelKey>> bladeAndHostsNotMapped = mapPorts(results, bladeSPs, bladesMacToSPsMap, hostsMacToSPsMap);
          logger.info("# of SPs mapped excluding duplicates = {}", results.size());

          final Set<ModelKey> bladesWithDuplicateMacs = bladeAndHostsNotMapped.getLeft();
          final Set<ModelKey> hostsWithDuplicateMacs = bladeAndHostsNotMapped.getRight();

          // With no duplicates the first pass is final and the UCS-VC mapping is never consulted.
          if (bladesWithDuplicateMacs.isEmpty() && hostsWithDuplicateMacs.isEmpty()) {
            logger.info("Successfully mapped all blade ports to host ports");
            return results;
          } else {
            if (!bladesWithDuplicateMacs.isEmpty()) {
              logger.info("Duplicate macs found on blades {}", bladesWithDuplicateMacs);
            }
            if (!hostsWithDuplicateMacs.isEmpty()) {
              logger.info("Duplicate macs found on hosts {}", hostsWithDuplicateMacs);
            }
          }
          logger.info("Trying to resolve blade - host mapping using ucs - vc mappings");

          // If this pass throws, results keeps the first-pass pairs plus any pairs appended before
          // the exception.
          try {
            resolveDuplicateMacs(results, bladeSPs, hostSPs, bladesWithDuplicateMacs, hostsWithDuplicateMacs);
          } catch (Exception ex) {
            logger.error("Failed to resolved duplicate macs", ex);
          }

          logger.info("Total # of SPs mapped {}", results.size());
          return results;
        }
      }, ec);
    } catch (Exception ex) {
      logger.error("Exception occured while mapping pnics to ucs blade nics");
      Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Retries matching within the scope of each UCS manager, so a MAC repeated across managers can
   * become unique inside one scope. Example: MAC aa sits on blade ports under managers U1 and U2
   * and on host ports under V1 and V2; with U1 mapped to [V1], the filtered sets each hold one aa
   * port and mapPorts adds the pair. New pairs go into results in place; devices still ambiguous
   * are only logged.
   */
  private void resolveDuplicateMacs(List<Pair<SwitchPort, SwitchPort>> results, Iterable<SwitchPort> bladeSPs, Iterable<SwitchPort> hostSPs, final Set<ModelKey> bladesWithDuplicateMacs,
                                    Set<ModelKey> hostsWithDuplicateMacs
  ) {
    // Without an entry for the customer, getVCManagersForUCS would return null for every manager,
    // so the pass stops here.
    if (!ucsVCMappingService.isMappingDefinedForCustomer(customerId)) {
      logger.error("No UCS-VC Mapping defined for customer {}, cannot resolve duplicate macs on blades", customerId);
      return;
    }
    // Keys are manager names taken from each device's manager reference; devices with no manager
    // or a failed fetch are left out.
    ListMultimap<String, ModelKey> managerToBlades = managerToEntityMap(bladesWithDuplicateMacs);
    ListMultimap<String, ModelKey> managerToHosts = managerToEntityMap(hostsWithDuplicateMacs);
    Set<ModelKey> unmappedBlades = new HashSet<>();
    Set<ModelKey> unmappedHosts = new HashSet<>();
    // Built once before the loop from the right (blade) side of existing pairs, so it holds the
    // first-pass pairs, not those added for earlier managers in this loop.
    final Set<SwitchPort> pairedBladeSPs = new HashSet<>();
    for (Pair<SwitchPort, SwitchPort> pair : results) {
      pairedBladeSPs.add(pair.getRight());
    }
    for (String ucsmanager : managerToBlades.keySet()) {
      logger.info("Mapping blade ports to host ports for ucs {}", ucsmanager);
      List<String> vcManagers = ucsVCMappingService.getVCManagersForUCS(ucsmanager, customerId);
      logger.info("VCManagers for ucs {} are {}", ucsmanager, vcManagers);
      final List<ModelKey> bladesForManager = managerToBlades.get(ucsmanager);
      List<ModelKey> hostsForVCManager = new ArrayList<>();

      // vcManagers is null when the customer has no entry for this UCS manager; hostsForVCManager
      // then stays empty, and the else branch logs it. A VC name with no duplicate hosts adds
      // nothing, since a Guava multimap returns an empty list for an absent key.
      if (vcManagers != null) {
        for (String vc : vcManagers) {
          hostsForVCManager.addAll(managerToHosts.get(vc));
        }
      }
      if (!(bladesForManager.isEmpty() || hostsForVCManager.isEmpty())) {
        // Iterables.filter returns a lazy view, so the predicate is re-evaluated each time the
        // view is iterated: by the log call, by map and by mapPorts.
        Iterable<SwitchPort> filteredBladeSPs = Iterables.filter(bladeSPs, new Predicate<SwitchPort>() {
          @Override
          public boolean apply(@Nullable SwitchPort input) {
            final Reference device = input.getDevice();
            return device != null && bladesForManager.contains(device.getModelKey()) && !pairedBladeSPs.contains(input);
          }
        });
        Iterable<SwitchPort> filteredHostSPs = Iterables.filter(hostSPs, new Predicate<SwitchPort>() {
          @Override
          public boolean apply(@Nullable SwitchPort input) {
            return (input != null && input.getDevice() != null) && hostsForVCManager.contains(input.getDevice().getModelKey());
          }
        });
        logger.info("Filtered host SPs {}", filteredHostSPs);
        logger.info("Filtered blade SPs {}", filteredBladeSPs);

        // Since only scoped ports are indexed, a count of one on each side now means unique within
        // this UCS manager and its VC managers.
        final Pair<Set<ModelKey>, Set<ModelKey>> unmappedBladeAndHosts = mapPorts(results, filteredBladeSPs, map(filteredBladeSPs), map(filteredHostSPs));

        final Set<ModelKey> duplicateMacBlades = unmappedBladeAndHosts.getLeft();
        final Set<ModelKey> duplicateMacHosts = unmappedBladeAndHosts.getRight();
        if (duplicateMacBlades.isEmpty() && duplicateMacHosts.isEmpty()) {
          logger.info("Successfully mapped all blade ports to host ports for ucs manager {}", ucsmanager);
        }

        if (!duplicateMacBlades.isEmpty()) {
          logger.info("Duplicate macs found on blades {} on ucs {}", duplicateMacBlades, ucsmanager);
          unmappedBlades.addAll(duplicateMacBlades);
        }

        if (!duplicateMacHosts.isEmpty()) {
          logger.info("Duplicate macs found on hosts {} on vc {}", duplicateMacHosts, vcManagers);
          unmappedHosts.addAll(duplicateMacHosts);
        }
      } else {
        logger.error("Blades for ucs manager {} OR hosts for vcManagers {} is empty", ucsmanager, vcManagers);
      }
    }
    if (unmappedBlades.isEmpty() && unmappedHosts.isEmpty()) {
      logger.info("FINAL Successfully resolved duplicate macs on all blades");
    }
    if (!unmappedBlades.isEmpty()) {
      logger.error("FINAL Failed to map blades {}", unmappedBlades);
    }

    if (!unmappedHosts.isEmpty()) {
      logger.error("FINAL Failed to map hosts {}", unmappedHosts);
    }
  }

  /**
   * Used for both blade and host keys. Each get is issued asynchronously, then successfulAsList
   * waits for all; failed fetches come back as null and removeNulls drops them. An exception while
   * waiting is logged and whatever was grouped so far is returned.
   */
  private ListMultimap<String, ModelKey> managerToEntityMap(Set<ModelKey> bladeKeys) {
    ListMultimap<String, ModelKey> managerToBlades = ArrayListMultimap.create();
    List<ListenableFuture<IEntity>> futures = new ArrayList<>();

    for (ModelKey bladeKey : bladeKeys) {
      try {
        futures.add(session.get(bladeKey, BaseCoreEntity.PropertyName._canonical.name()));
      } catch (Exception ex) {
        logger.error("Exception occurred while fetching blade {}", bladeKey);
      }
    }
    try {
      Iterable<IEntity> blades = CommonUtils.removeNulls(Futures.successfulAsList(futures).get());
      for (IEntity blade : blades) {
        Reference manager = blade.getManager();
        if (manager != null) {
          managerToBlades.put(manager.getName(), blade.getModelKey());
        }
      }
    } catch (Exception e) {
      logger.error("Exception occured", e);
    }
    return managerToBlades;
  }

  /**
   * For each blade port with a device and a MAC, the lowercased MAC is looked up in the host
   * index; a MAC no host carries is skipped without logging. When exactly one host port and one
   * blade port carry it, the pair (host, blade) is appended; otherwise the blade's device and each
   * host device sharing the MAC join the returned sets. Example: one blade port and two host ports
   * with MAC bb yield no pair, one blade key and two host keys. bladesMacToSPsMap must be built
   * from bladeSPs, or the blade count is wrong.
   */
  private Pair<Set<ModelKey>, Set<ModelKey>> mapPorts(List<Pair<SwitchPort, SwitchPort>> results, Iterable<SwitchPort> bladeSPs, ListMultimap<String, SwitchPort> bladesMacToSPsMap, ListMultimap<String, SwitchPort> hostsMacToSPsMap) {
    final Set<ModelKey> bladesWithDuplicateMacs = new HashSet<>();
    final Set<ModelKey> hostsWithDuplicateMacs = new HashSet<>();

    for (SwitchPort bladeSP : bladeSPs) {
      if (bladeSP.getDevice() == null) {
        logger.error("Device not yet set in bladeSP {}, ignoring from this run..", bladeSP.getModelKey());
        continue;
      }
      final String macAddress = bladeSP.getPhysicalAddress();
      if (macAddress != null) {
        String macAddressLowerCase = macAddress.toLowerCase();
        if (hostsMacToSPsMap.containsKey(macAddressLowerCase)) {
          List<SwitchPort> hostSwitchPortsWithDuplicateMac = hostsMacToSPsMap.get(macAddressLowerCase);
          List<SwitchPort> bladeSwitchPortsWithDuplicateMac = bladesMacToSPsMap.get(macAddressLowerCase);

          if ((hostSwitchPortsWithDuplicateMac.size() == 1) && (bladeSwitchPortsWithDuplicateMac.size() == 1)) {
            SwitchPort hostSP = hostSwitchPortsWithDuplicateMac.iterator().next();
            Reference switchPortBase = hostSP.getSwitchPortBase();
            logger.info("Mapping host pnic switch port {} to ucs blade switch port {}, previously mapped blade sp {}",
              new Object[]{hostSP.getModelKey(), bladeSP.getModelKey(), switchPortBase == null ? "null" : switchPortBase.getModelKey()});

            // The host port already records this blade port as its base, so both devices are
            // loaded with blocking gets and the pair is added only if they do not yet point at
            // each other. A fetch error propagates unchecked and fails the enclosing future.
            if (switchPortBase != null && switchPortBase.getModelKey().equals(bladeSP.getModelKey())) {
              try {
                final HostData host = (HostData) session.get(hostSP.getDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                final BaseServerDevice blade = (BaseServerDevice) session.get(bladeSP.getDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

                if (!alreadyAssociated(host, blade)) {
                  results.add(Pair.of(hostSP, bladeSP));
                }
                logger.info("Host SP {} is already mapped to Blade SP {} and host {} is mapped to blade {}, excluding from results", hostSP.getModelKey(), bladeSP.getModelKey(), host.getModelKey(), blade.getModelKey());
              } catch (Exception ex) {
                throw Throwables.propagate(ex);
              }
            } else {
              // No recorded base, or a base pointing at another blade port: the pair is added
              // without loading either device.
              results.add(Pair.of(hostSP, bladeSP));
            }
          } else {
            // Host ports without a device are left out of the host set, while the blade device is
            // always recorded here.
            bladesWithDuplicateMacs.add(bladeSP.getDevice().getModelKey());
            for (SwitchPort sp : hostSwitchPortsWithDuplicateMac) {
              Reference device = sp.getDevice();
              if (device != null) {
                hostsWithDuplicateMacs.add(device.getModelKey());
              }
            }
          }
        }
      } else {
        logger.error("MacAddress not set for blade switch port {}", bladeSP.getModelKey());
      }
    }
    return Pair.of(bladesWithDuplicateMacs, hostsWithDuplicateMacs);
  }

  /**
   * Maps each switch port reached along relation from every entity of objectType to the entity
   * owning it, both as canonical references. Keys are awaited synchronously; the entity fetch and
   * graph walk run on ec. The owner is read at index 1 of the current path, captured before next()
   * advances the processor.
   */
  public Future<Map<Reference, Reference>> switchPortsDeviceMap(final ObjectType objectType, final String relation) throws Exception {
    Iterable<ModelKey> modelKeys = session.getAllModelKeys(customerId, objectType, BaseCoreEntity.PropertyName._canonical.name()).get();
    final Future<Iterable<IEntity>> serverDevices = FutureUtils.guavaFutureToAkkaFuture(sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()));

    return serverDevices.map(new Mapper<Iterable<IEntity>, Map<Reference, Reference>>() {
      @Override
      public Map<Reference, Reference> apply(Iterable<IEntity> servers) {
        final Map<Reference, Reference> swithPortToDeviceMap = new HashMap<>();
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
          start(toEntityIds(servers).iterator())
          .rel(relation)
          .build();

        while (processor.hasNext()) {
          List path = processor.getCurrentPath();

          SwitchPort switchPort = (SwitchPort) processor.next().getRawElement();
          IEntity server = (IEntity) ((ModelVertex) path.get(1)).getRawElement();
          swithPortToDeviceMap.put(Reference.createCanonicalRef(switchPort), Reference.createCanonicalRef(server));
        }
        return swithPortToDeviceMap;
      }
    }, ec);
  }

  /**
   * Hosts get their keys from InventoryBasedFetcher, every other type from a blocking session
   * lookup. The fetched entities' key strings start a path traversal along relation, and each
   * reached element is cast to SwitchPort and collected into a HashSet, so a port reached twice
   * appears once.
   */
  private Future<Iterable<SwitchPort>> switchPortsForDeviceType(final ObjectType objectType, final String relation) throws Exception {
    final Iterable<ModelKey> modelKeys;
    if (objectType == ObjectType.HOST) {
      final InventoryBasedFetcher inventoryBasedFetcher = new InventoryBasedFetcher(session, dataModel);
      modelKeys = inventoryBasedFetcher.getAllModelKeys(customerId, objectType);
    } else {
      modelKeys = session.getAllModelKeys(customerId, objectType, BaseCoreEntity.PropertyName._canonical.name()).get();
    }
    final Future<Iterable<IEntity>> serverDevices = FutureUtils.guavaFutureToAkkaFuture(sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()));

    return serverDevices.map(new Mapper<Iterable<IEntity>, Iterable<SwitchPort>>() {
      @Override
      public Iterable<SwitchPort> apply(Iterable<IEntity> servers) {
        final Set<SwitchPort> switchPorts = new HashSet<>();
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(modelGraph).
          start(toEntityIds(servers).iterator())
          .rel(relation)
          .build();

        while (processor.hasNext()) {
          SwitchPort switchPort = (SwitchPort) processor.next().getRawElement();
          switchPorts.add(switchPort);
        }
        return switchPorts;
      }
    }, ec);
  }

  /**
   * Used for both host and blade ports. Ports without a MAC are logged and left out, so they can
   * never match; ports sharing a MAC keep their iteration order under one key.
   */
  private ListMultimap<String, SwitchPort> map(Iterable<SwitchPort> hostSPs) {
    final ListMultimap<String, SwitchPort> macToSPsMap = ArrayListMultimap.create();

    for (SwitchPort sp : hostSPs) {
      if (sp.getPhysicalAddress() != null) {
        final String macAddress = sp.getPhysicalAddress().toLowerCase();
        macToSPsMap.put(macAddress, sp);
      } else {
        logger.error("MacAddress not set for host SP {}", sp.getObjectGuid());
      }
    }
    return macToSPsMap;
  }

  /**
   * The set drops repeated keys, so each device starts the traversal once.
   */
  private static Iterable<String> toEntityIds(Iterable<IEntity> entities) {
    final Set<String> ids = new HashSet<>();

    for (IEntity en : entities) {
      ids.add(en.getModelKey().getKey());
    }
    return ids;
  }

  /**
   * True only when both links exist and each points at the other by model key; a one-sided link
   * counts as not associated.
   */
  private boolean alreadyAssociated(HostData host, BaseServerDevice blade) {
    return (host.getAssociatedBladeServer() != null &&
      blade.getHost() != null &&
      host.getAssociatedBladeServer().getModelKey().equals(blade.getModelKey()) &&
      blade.getHost().getModelKey().equals(host.getModelKey()));
  }
}
