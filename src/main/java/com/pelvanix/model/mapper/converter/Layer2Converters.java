/*
 * Derives display properties of a layer-2 network: a shortened VLAN name, and counts and reference
 * lists of related VMs, hosts, switches, portgroups, VTEP interfaces, underlay VLANs, underlay
 * subnets and controllers. Each nested class implements PropertyConverter and keeps no state
 * between calls apart from one logger, so every call builds its own ModelGraph traversal or
 * InventoryLookupService from the session and schema it is given. The traversal converters drain a
 * PathProcessorBuilder processor until hasNext is false. The lookup converters run an asynchronous
 * inventory query on the executor named by INVENTORY_EXECUTOR_NAME and block on it for up to
 * DEFAULT_TIMEOUT. Most converters rethrow runtime exceptions unchanged and wrap checked ones in a
 * RuntimeException whose message names what failed.
 */
package com.pelvanix.model.mapper.converter;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VxlanLayer2Network;
import com.pelvanix.model.core.system.IInventoryLookupService;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.vmware.nsx.core.VxlanLayer2ManagementDomain;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.HostVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * a collection of specific layer2 converters.
 */
public class Layer2Converters {
  /**
   * Name passed to getFixedSizeExecutor by every converter here that builds an
   * InventoryLookupService; the inventory queries run on the executor returned for this name while
   * the calling thread waits.
   */
  public static final String INVENTORY_EXECUTOR_NAME = "sdm-graph-large-exec";
  /**
   * Upper bound for every Await.result in this class; if a lookup future is not done within 10
   * minutes Await throws a TimeoutException, which is checked and so is wrapped in a
   * RuntimeException by the converter's catch block.
   */
  public static final FiniteDuration DEFAULT_TIMEOUT = Duration.create(10, TimeUnit.MINUTES);

  /**
   * a converter for a vlan name -> prefix removal
   */
  public static class VlanNameConverter implements PropertyConverter<String, String> {
    @Override
    public String convert(IReadSession session, Schema sourceSchema, String name,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      // Null names and names without the prefix are returned unchanged; otherwise the prefix plus
      // one following separator character are cut off, e.g. "default-layer2-fabric-vlan10": the
      // prefix is 21 characters, so substring(22) gives "vlan10".
      return (name != null && name.startsWith("default-layer2-fabric")) ?
          name.substring("default-layer2-fabric".length() + 1)
          : name;
    }
  }

  /**
   * a converter for a layer2 num virtual machines
   */
  public static class Layer2VirtualMachineConverter implements PropertyConverter<Layer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        VMToVMTopologyUtils vmToVMTopologyUtils = new VMToVMTopologyUtils();
        // Follows the relation path from the network's model key through its vnics to their
        // virtual machines, using a graph view over this session and schema; the result is a Set,
        // so the count is over distinct references.
        Set<Reference> vms = vmToVMTopologyUtils.traverseRelation(l2.getModelKey(),
            "vnics->virtualMachine", new ModelGraph(session, sourceSchema));
        return vms.size();
      } catch (Exception e) {
        String msg = String.format("Error in getting l2 vms [%s]", e.getMessage());
        // Runtime exceptions leave here with their original type; only checked exceptions reach
        // the next line and get wrapped with a message that keeps the cause.
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * a converter for a layer2 num hosts in the network
   */
  public static class Layer2NumHostConverter implements PropertyConverter<Layer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        // Starts the walk at the network's key, follows the "->"-separated path to hosts and
        // applies uniq before build; the processor is then consumed in full.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches->host")
            .uniq()
            .build();
        // The collected references are used only for their size; a vertex whose raw element is not
        // a Reference would raise ClassCastException, which is rethrown unchanged.
        List<Reference> hosts = new ArrayList<>();
        while (processor.hasNext()) {
          Vertex v = processor.next();
          hosts.add((Reference) v.getRawElement());
        }
        return hosts.size();
      } catch (Exception e) {
        String msg = String.format("Error in getting l2 hosts [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * a converter for a layer2 list of hosts in the network
   */
  public static class Layer2HostConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> hostRefs = new ArrayList<>();
        // Unlike the host count converter, the path here is written with "." and the raw elements
        // are read as HostData, so each host's key and name are available for the reference.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches.host")
            .uniq()
            .build();
        List<HostData> hosts = new ArrayList<>();
        while (processor.hasNext()) {
          Vertex v = processor.next();
          hosts.add((HostData) v.getRawElement());
        }
        // Maps each host to a ReferenceDO of its model key and name, keeping traversal order; with
        // no hosts the result is an empty list, not null.
        hostRefs.addAll(hosts.stream()
            .map(hostData -> Reference.toReferenceDO(hostData.getModelKey().getKey(), hostData.getName()))
            .collect(Collectors.toList()));
        return hostRefs;
      } catch (Exception e) {
        String msg = String.format("Error in getting l2 vms [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> VTEPs IP address size
   */
  public static class Layer2NumVtepConverter implements PropertyConverter<VxlanLayer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      // A new lookup service is built on each call; the inventory query runs on the named
      // fixed-size executor while this thread blocks on the future.
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        Future<Iterable<Vmknic>> future = inventoryLookupService.getVtepsInL2(l2);
        // Await.result blocks up to DEFAULT_TIMEOUT, and removeNulls drops null entries first, so
        // the size counts only non-null VTEP interfaces.
        Iterable<Vmknic> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        return Iterables.size(result);
      } catch (Exception e) {
        String msg = String.format("Error in getting vteps [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> VTEPs IP addresses
   */
  public static class Layer2VtepConverter implements PropertyConverter<VxlanLayer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        Future<Iterable<Vmknic>> future = inventoryLookupService.getVtepsInL2(l2);
        Iterable<Vmknic> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        for (Vmknic obj : result) {
          String id = obj.getVendorId();
          final Set<IpAddress> ips = obj.getIpAddresses();
          for (IpAddress ip : ips) {
            if (IpAddress.isIpV4(ip.getIpAddress())) {
              id = ip.getIpAddress();
              break;
            }
          }
          // The model key always comes from the interface itself, so only the display name depends
          // on which address was found.
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(obj.getModelKey().getKey())
              .setName(id)
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting vteps [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> underlay vlans size
   */
  public static class Layer2NumUnderlayConverter implements PropertyConverter<VxlanLayer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        // Same blocking pattern as the VTEP lookups, but the query returns the underlay VLAN
        // networks carrying this VXLAN network; null entries are removed before counting.
        Future<Iterable<Layer2Network>> future = inventoryLookupService.getUnderlayVlansForL2(l2);
        Iterable<Layer2Network> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        return Iterables.size(result);
      } catch (Exception e) {
        String msg = String.format("Error in getting underlays [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> underlay vlans
   */
  public static class Layer2UnderlayConverter implements PropertyConverter<VxlanLayer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        Future<Iterable<Layer2Network>> future = inventoryLookupService.getUnderlayVlansForL2(l2);
        Iterable<Layer2Network> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        for (Layer2Network vlan : result) {
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(vlan.getModelKey().getKey())
              .setName(vlan.getBackingNetwork() == null ? "" : vlan.getBackingNetwork().getNetworkId())
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting underlays [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> underlay subnets count
   */
  public static class Layer2NumUnderlaySubnetConverter implements PropertyConverter<VxlanLayer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        // A HashSet collects the network strings, so VTEPs whose IPv4 addresses give the same
        // string from getNetworkAddressCidr count as one subnet.
        Set<String> retVal = new HashSet<>();
        Future<Iterable<Vmknic>> future = inventoryLookupService.getVtepsInL2(l2);
        Iterable<Vmknic> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        // An empty lookup result skips the loop and the method returns 0; non-IPv4 addresses are
        // filtered out before the network string is computed.
        if (NullOrEmpty.isFalse(result)) {
          for (Vmknic obj : result) {
            obj.getIpAddresses().stream()
                .filter(ip -> IpAddress.isIpV4(ip.getIpAddress()))
                .forEach(ip -> {
                  String network = IpAddress.getNetworkAddressCidr(ip);
                  retVal.add(network);
                });
          }
        }
        return retVal.size();
      } catch (Exception e) {
        String msg = String.format("Error in getting underlay subnets [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter form vxlan network -> underlay subnets
   */
  public static class Layer2UnderlaySubnetConverter implements PropertyConverter<VxlanLayer2Network, Set<String>> {
    @Override
    public Set<String> convert(IReadSession session, Schema sourceSchema, VxlanLayer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        // Builds the set exactly as the count converter above does, so for the same data that
        // converter's result equals this set's size.
        Set<String> retVal = new HashSet<>();
        Future<Iterable<Vmknic>> future = inventoryLookupService.getVtepsInL2(l2);
        Iterable<Vmknic> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        if (NullOrEmpty.isFalse(result)) {
          for (Vmknic obj : result) {
            obj.getIpAddresses().stream()
                .filter(ip -> IpAddress.isIpV4(ip.getIpAddress()))
                .forEach(ip -> {
                  String network = IpAddress.getNetworkAddressCidr(ip);
                  retVal.add(network);
                });
          }
        }
        // Returns the set itself, so its iteration order is whatever the HashSet gives, not the
        // order of the VTEPs.
        return retVal;
      } catch (Exception e) {
        String msg = String.format("Error in getting underlay subnets [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> dvs count
   */
  public static class Layer2NumDvsConverter implements PropertyConverter<Layer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        // Asks the inventory for the distributed virtual switches in this network and counts the
        // non-null results after waiting up to DEFAULT_TIMEOUT.
        Future<Iterable<DistributedVirtualSwitchData>> future = inventoryLookupService.getDvsInL2(l2);
        Iterable<DistributedVirtualSwitchData> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        return Iterables.size(result);
      } catch (Exception e) {
        String msg = String.format("Error in getting dvs [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> dvs
   */
  public static class Layer2DvsConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Same query as the dvs count converter, so for the same data the list length matches that
        // count; each switch becomes a ReferenceDO of its key and name.
        Future<Iterable<DistributedVirtualSwitchData>> future = inventoryLookupService.getDvsInL2(l2);
        Iterable<DistributedVirtualSwitchData> result = CommonUtils.removeNulls(Await.result(future, DEFAULT_TIMEOUT));
        for (DistributedVirtualSwitchData obj : result) {
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(obj.getModelKey().getKey())
              .setName(obj.getName())
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting dvs [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> dvpg count, taken from the dvs in the network
   */
  public static class Layer2NumDvpgConverter implements PropertyConverter<Layer2Network, Integer> {
    @Override
    public Integer convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      IInventoryLookupService inventoryLookupService = new InventoryLookupService(session, sourceSchema,
          PelvanixExecutors.instance().getFixedSizeExecutor(INVENTORY_EXECUTOR_NAME));
      try {
        // Counts by draining the processor without reading the vertices, using the same path as
        // Layer2DvpgConverter so both agree on the same graph.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches.distributedVirtualPortgroup")
            .uniq()
            .build();
        int count = 0;
        while (processor.hasNext()) {
          processor.next();
          count++;
        }
        return count;
      } catch (Exception e) {
        // Guava's propagate rethrows runtime exceptions and errors as they are and wraps checked
        // ones in a plain RuntimeException, with no converter-specific message.
        throw com.google.common.base.Throwables.propagate(e);
      }
    }
  }

  /**
   * A converter for Layer2 -> dvpg
   */
  public static class Layer2DvpgConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Walks from the network's key through its device layer-2 switches to their distributed
        // virtual portgroups, applying uniq before build.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches.distributedVirtualPortgroup")
            .uniq()
            .build();
        // Vertices are collected first and mapped afterwards; a raw element that is not a
        // DistributedVirtualPortgroupData raises ClassCastException, which the catch rethrows
        // unchanged.
        List<DistributedVirtualPortgroupData> dvpgs = new ArrayList<>();
        while (processor.hasNext()) {
          Vertex v = processor.next();
          dvpgs.add((DistributedVirtualPortgroupData) v.getRawElement());
        }
        for (DistributedVirtualPortgroupData obj : dvpgs) {
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(obj.getModelKey().getKey())
              .setName(obj.getName())
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting dvpg [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> stdpg
   */
  public static class Layer2StdpgConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Same traversal pattern as the dvpg converter, but ending at standard portgroups; the raw
        // elements are cast to StandardPortgroupData.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches.standardPortgroup")
            .uniq()
            .build();
        List<StandardPortgroupData> spgs = new ArrayList<>();
        while (processor.hasNext()) {
          Vertex v = processor.next();
          spgs.add((StandardPortgroupData) v.getRawElement());
        }
        // Each portgroup becomes a ReferenceDO of its model key and name, in traversal order; no
        // portgroups gives an empty list.
        for (StandardPortgroupData obj : spgs) {
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(obj.getModelKey().getKey())
              .setName(obj.getName())
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting stdpg [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> hvs
   */
  public static class Layer2HvsConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Same traversal pattern again, ending at host virtual switches; the raw elements are cast
        // to HostVirtualSwitchData.
        Processor<Vertex, Vertex> processor = new PathProcessorBuilder(new ModelGraph(session, sourceSchema))
            .start(l2.getModelKey().getKey())
            .rel("deviceL2Switches.hostVirtualSwitch")
            .uniq()
            .build();
        List<HostVirtualSwitchData> hvss = new ArrayList<>();
        while (processor.hasNext()) {
          Vertex v = processor.next();
          hvss.add((HostVirtualSwitchData) v.getRawElement());
        }
        // Each switch becomes a ReferenceDO of its model key and name, in the order the processor
        // produced them.
        for (HostVirtualSwitchData obj : hvss) {
          ReferenceDO ref = ReferenceDO
              .newBuilder()
              .setModelKey(obj.getModelKey().getKey())
              .setName(obj.getName())
              .build();
          refs.add(ref);
        }
        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting hvs [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }


  /**
   * A converter for Layer2 -> Layer2ManagementDomain -> controller
   */
  public static class Layer2ControllerConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    /**
     * Per-instance logger, used only to report a management domain that has no controller.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Loads each referenced management domain by model key, requesting the canonical property;
        // a lookup that yields null is skipped without logging.
        for (Reference ref : l2.getLayer2ManagementDomains()) {
          IEntity entity = session.get(ref.getModelKey(),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (entity != null) {
            // Assumes every management domain of the network is a VxlanLayer2ManagementDomain; any
            // other type raises ClassCastException, which is rethrown unchanged.
            VxlanLayer2ManagementDomain managementDomain = (VxlanLayer2ManagementDomain)entity;
            Reference controller = managementDomain.getController();
            // A domain without a controller is logged and skipped, so the result can hold fewer
            // entries than the network has domains.
            if (controller == null) {
              logger.error("No controller for vxlan {}, {} in management domain {}", l2.getName(),
                  l2.getModelKey(), managementDomain.getModelKey());
              continue;
            }
            // When the stored reference has a null or empty name, the name property is fetched
            // from the session; a missing name becomes the empty string, and a new Reference is
            // built instead of changing the domain's one.
            if (NullOrEmpty.isTrue(controller.getName())) {
              String name = session.retrieve(controller.getModelKey(),
                  BaseCoreEntity.PropertyName._name.name()).get();
              controller = new Reference(controller.getModelKey(), name == null ? "" : name);
            }
            // Converts the possibly renamed controller reference to its ReferenceDO form; one
            // entry per domain that has a controller.
            refs.add(ReferenceToReferenceDOConverter.convert(controller));
          }
        }

        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting l2 domain [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }

  /**
   * A converter for Layer2 -> Layer2ManagementDomain -> hostController
   */
  public static class Layer2HostControllerConverter implements PropertyConverter<Layer2Network, List<ReferenceDO>> {
    @Override
    public List<ReferenceDO> convert(IReadSession session, Schema sourceSchema, Layer2Network l2,
        PropertyMap propertyMap, SchemaToProtoTypeMapper typeMapper) {
      try {
        List<ReferenceDO> refs = new ArrayList<>();
        // Loads each management domain as the controller converter does; domains the session
        // returns as null contribute nothing.
        for (Reference ref : l2.getLayer2ManagementDomains()) {
          IEntity entity = session.get(ref.getModelKey(),
              BaseCoreEntity.PropertyName._canonical.name()).get();
          if (entity != null) {
            VxlanLayer2ManagementDomain managementDomain = (VxlanLayer2ManagementDomain)entity;
            // Adds every host controller of every domain with no duplicate check, so a host
            // controller listed in two domains appears twice in the result.
            for (Reference controller : managementDomain.getHostControllers()) {
              // Same name fill-in as the controller converter: a blank name is fetched by model
              // key, and a missing one becomes the empty string before conversion.
              if (NullOrEmpty.isTrue(controller.getName())) {
                String name = session.retrieve(controller.getModelKey(),
                    BaseCoreEntity.PropertyName._name.name()).get();
                controller = new Reference(controller.getModelKey(), name == null ? "" : name);
              }
              refs.add(ReferenceToReferenceDOConverter.convert(controller));
            }
          }
        }

        return refs;
      } catch (Exception e) {
        String msg = String.format("Error in getting l2 domain [%s]", e.getMessage());
        Throwables.propagateIfInstanceOf(e, RuntimeException.class);
        throw new RuntimeException(msg, e);
      }
    }
  }
}
