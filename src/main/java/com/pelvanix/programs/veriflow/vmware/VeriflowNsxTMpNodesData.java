/*
 * Builds, per customer id, a map from each distributed virtual switch object id to the NSX-T nodes
 * whose VM vNICs connect to it. refresh reads every NSX-T MP node and every edge cluster member
 * from a read session taken at the current time. It then processes each node in parallel on the
 * given executor. process follows node, server VM, vNICs, portgroup and switch, records vNIC oid
 * to node model key under that switch, and collects (switch oid, host oid) pairs. Callers query
 * one switch's data through getDvsNsxNodesData; refresh clears the previous contents first, so
 * lookups made before it finishes see partial data.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTEdgeCluster;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.modelnew.core.Node;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowNsxTMpNodesData {
  private final org.slf4j.Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * One instance per customer id, shared by all callers and guarded by the synchronized
   * getInstance.
   */
  private static final Map<Integer, VeriflowNsxTMpNodesData> cidToData = new HashMap<>();
  private final String _canonical = BaseCoreEntity.PropertyName._canonical.name();
  private final ConfigStore configStore;
  private final int cid;
  /**
   * Concurrent because the parallel tasks started in refresh write into it at the same time.
   */
  private final Map<Long, DvsNsxNodesData> dvsOidToData =
      new ConcurrentHashMap<>(); // dvsOid -> nodesData

  private VeriflowNsxTMpNodesData(int cid, ConfigStore configStore) {
    this.configStore = configStore;
    this.cid = cid;
  }

  /**
   * The first call for a cid fixes that instance's ConfigStore; later calls for the same cid
   * return it and ignore their configStore argument.
   */
  static synchronized VeriflowNsxTMpNodesData getInstance(int cid, ConfigStore configStore) {
    if (cidToData.get(cid) == null) {
      cidToData.put(cid, new VeriflowNsxTMpNodesData(cid, configStore));
    }
    return cidToData.get(cid);
  }

  DvsNsxNodesData getDvsNsxNodesData(Long dvsOid) {
    return dvsOidToData.get(dvsOid);
  }

  Set<Pair<Long, Long>> refresh(ListeningExecutorService executor) throws Exception {
    dvsOidToData.clear();
    long currentTime = Clock.instance().getCurrentTimeMillis();
    IReadSession session = SessionFactory.getInstance().getReadSession(configStore, currentTime);
    Iterable<ModelKey> nodeMKs =
        session.getAllModelKeys(cid, ObjectType.NSXT_MP_NODE, _canonical).get();
    // A set, so a node that is both an MP node and an edge cluster member is processed only once.
    Set<ModelKey> toBeProcessed = Sets.newHashSet(nodeMKs);

    // also process the members of all edge clusters
    Iterable<ModelKey> edgeClusterModelKeys =
        session.getAllModelKeys(cid, ObjectType.NSXT_EDGE_CLUSTER, _canonical).get();
    for (ModelKey edgeClusterMk : edgeClusterModelKeys) {
      NSXTEdgeCluster edgeCluster = session.<NSXTEdgeCluster>get(edgeClusterMk, _canonical).get();
      toBeProcessed.addAll(
          edgeCluster.getMembers().stream().map(Reference::getModelKey).collect(Collectors.toSet()));
    }

    for (ModelKey nodeMk : nodeMKs) {
      for (DvsNsxNodesData x : dvsOidToData.values()) {
        if (x.containsNode(nodeMk)) {
          toBeProcessed.remove(nodeMk);
        }
      }
    }

    // return pair of dvs, host
    Set<Pair<Long, Long>> hostDvsPair = ConcurrentHashMap.newKeySet();
    // hostDvsPair is a concurrent key set because the tasks submitted below add to it in parallel.
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (ModelKey nodeMk : toBeProcessed) {
      batchOperation.submit(
          () -> {
            Node node = session.<Node>get(nodeMk, _canonical).get();
            // Keys whose object read returns null are skipped without error.
            if (node != null) {
              process(node, session, hostDvsPair);
            }
          });
    }
    batchOperation.complete();
    return hostDvsPair;
  }

  private void process(Node node, IReadSession session, Set<Pair<Long, Long>> hostDvsPair)
      throws Exception {
    logger.info("Processing node: {}", node.getModelKey());

    if (node.getServer() == null) {
      logger.warn("Node server is empty. Skipping this node.");
      return;
    }

    ModelKey serverMk = node.getServer().getModelKey();
    // Only servers that are VMs are followed; a node whose server is any other object type
    // contributes nothing.
    if (serverMk.getObjectType() == ObjectType.VM.getNumber()) {
      VirtualMachineData vm = session.<VirtualMachineData>get(serverMk, _canonical).get();
      if (vm != null) {
        logger.info("Found VM: {}", vm.getModelKey());
        // Every pair added for this VM uses the host object id read here.
        long hostOid = vm.getHost().getModelKey().getObjectId();
        for (Reference vnicMk : vm.getVnics()) {
          logger.debug("Processing VNIC: {}", vnicMk);
          Vnic vnic = session.<Vnic>get(vnicMk.getModelKey(), _canonical).get();
          if (vnic == null) {
            continue;
          }

          // skip transport node VNICs with NIC ID 4000
          if (node.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE.getNumber()
              && vnic.getNicId().equalsIgnoreCase("4000")) {
            logger.info("Skipping VNIC because of NIC ID: {}", vnicMk);
            continue;
          }

          // Management-plane nodes keep only vNICs with an IPv4 address; other node types skip
          // this check.
          if (node.getModelKey().getObjectType() == ObjectType.NSXT_MP_NODE.getNumber()
              && vnic.getIPv4Address() == null) {
            logger.info("Skipping VNIC because it doesn't have an IP address: {}", vnicMk);
            continue;
          }

          // find the virtual switch to which this vnic is connected. Skip the vnic(s) which are not
          // connected to some virtual switch.
          ModelKey virtualSwitchMk = null;
          if (vnic != null && vnic.getDistributedVirtualPortgroup() != null) {
            Reference dvpgRef = vnic.getDistributedVirtualPortgroup();
            DistributedVirtualPortgroupData dvpg = session.<DistributedVirtualPortgroupData>get(dvpgRef.getModelKey(), _canonical).get();

            // A missing portgroup, or one without a switch reference, leaves virtualSwitchMk null,
            // so the vNIC is dropped below after this warning.
            if (dvpg != null && dvpg.getDistributedVirtualSwitch() != null) {
              virtualSwitchMk = dvpg.getDistributedVirtualSwitch().getModelKey();
            } else {
              logger.warn("DVPG {} is not correctly populated.", dvpgRef.getModelKey());
            }
          }

          if (virtualSwitchMk != null) {
            logger.info("Found VNIC {} connected to virtual switch {}",
                vnicMk.getModelKey().getKey(), virtualSwitchMk.getKey());
            // putIfAbsent followed by get lets concurrent tasks for the same switch share one
            // DvsNsxNodesData rather than replace each other's entry.
            dvsOidToData.putIfAbsent(virtualSwitchMk.getObjectId(), new DvsNsxNodesData());
            DvsNsxNodesData data = dvsOidToData.get(virtualSwitchMk.getObjectId());
            // A later write for the same vNIC oid replaces the node. Example: vNIC oid 17 on
            // switch oid 5 maps to this node's key, and the pair (5, hostOid) is added.
            data.vnicToNodeOidsMap.put(vnicMk.getModelKey().getObjectId(), node.getModelKey());
            hostDvsPair.add(Pair.of(virtualSwitchMk.getObjectId(), hostOid));
          }
        }
      }
    }
  }

  /**
   * Per-switch index from vNIC object id to owning node model key, filled by process and read
   * through the lookups below.
   */
  static class DvsNsxNodesData {
    private final Map<Long, ModelKey> vnicToNodeOidsMap =
        new ConcurrentHashMap<>(); // vnic oid -> node model key

    private boolean containsNode(ModelKey nodeMk) {
      return vnicToNodeOidsMap.containsValue(nodeMk);
    }

    public boolean containsVnic(ModelKey vnic) {
      return vnicToNodeOidsMap.containsKey(vnic.getObjectId());
    }

    /**
     * Looks up by the vNIC's object id only and returns null when that vNIC was not recorded on
     * this switch.
     */
    public ModelKey getNodeModelKey(ModelKey vnic) {
      return vnicToNodeOidsMap.get(vnic.getObjectId());
    }
  }
}
