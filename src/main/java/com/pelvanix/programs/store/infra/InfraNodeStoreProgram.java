/*
 * Handles a message whose first payload is a serialized InfraNodeInfo and merges it into the
 * stored InfraNode. execute turns the message's hash key into a guid through NodeIdService, and
 * then into a model key typed by the proxy flag. It loads the node and applies route, DNS, CPU and
 * brick settings through the helper methods, then copies the optional scalar fields and stores the
 * node. For web proxy, NTP and DNS values, a present non-empty value replaces the stored one and
 * an absent one clears it. The method returns Optional.absent() on every normal path, and any
 * exception is logged and rethrown.
 */
package com.pelvanix.programs.store.infra;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.deployment.BrickSize;
import com.pelvanix.deployment.BrickType;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.limits.BrickManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.DnsConfig;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteConfig;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.InfraNodeInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Store NI node info to the node given node id.
 */
public class InfraNodeStoreProgram extends BaseSDMProcessor {

  /**
   * Store NI node info into the node.
   * 
   * The first payload of the SDM holds the NI node info {@link InfraNodeInfo}
   */
  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
      @Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
    List<ByteString> payloads = inputSDM.getPayloadsList();
    int customerId = inputSDM.getCustomerId();
    // Only the first payload is read; any others are ignored.
    if (payloads.size() == 0) {
      logger.error("No Payload. Ignoring.");
      return Optional.absent();
    }
    String nodeId = inputSDM.getHashKey();

    Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      long time = inputSDM.getTimestamp();
      // The session is opened at the message's timestamp, so the read and the store below use that
      // time.
      ISession session =
          SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, time,
              changeEventQueue);

      ByteString infraNodePayload = payloads.get(0);
      InfraNodeInfo infraNodeInfo =
          (InfraNodeInfo) InfraNodeInfo.newBuilder().mergeFrom(infraNodePayload.toByteArray())
              .build();

      ModelKey nodeMK = getNodeMK(customerId, nodeId, infraNodeInfo);
      if (nodeMK == null) {
        logger.error(
            "NodeMk not found for customerId={}, nodeId={}, nodeInfo={}",
            customerId, nodeId, infraNodeInfo);
        return Optional.absent();
      }
      logger
          .info("Processing InfraNodeStoreProgram message for Infra Node {} node Info object:{}",
              nodeMK.getKey(), infraNodeInfo.toString());

      InfraNode infraNode =
          (InfraNode) session.get(nodeMK, BaseCoreEntity.PropertyName._canonical.name()).get();

      // A built protobuf message is not null, so this check in effect tests only whether the node
      // was found; if it was not, nothing is stored but completion is still logged.
      if (infraNode != null && infraNodeInfo != null) {
        setRouteConfig(infraNodeInfo, infraNode);
        setDnsConfig(infraNodeInfo, infraNode);
        setCpuInfo(infraNodeInfo, infraNode);
        setBrickSpec(infraNodeInfo, infraNode, customerId);

        // Setting remaining meta data only if present in infraNodeInfo
        if (infraNodeInfo.hasRamInMB()) {
          Long ramInMb = infraNodeInfo.getRamInMB();
          // intValue keeps only the low 32 bits, so a RAM value beyond the int range is not kept
          // intact.
          infraNode.setMemoryMB(ramInMb.intValue());
        }

        if (infraNodeInfo.hasLastRebootTime()) {
          infraNode.setLastRebootTime(infraNodeInfo.getLastRebootTime());
        }

        if (infraNodeInfo.hasTotalDiskInMB()) {
          infraNode.setTotalDiskInMB(infraNodeInfo.getTotalDiskInMB());
        }

        if (infraNodeInfo.hasTotalDataDiskInMB()) {
          infraNode.setTotalDataDiskInMB(infraNodeInfo.getTotalDataDiskInMB());
        }

        if (infraNodeInfo.hasNetMask()) {
          infraNode.setNetMask(infraNodeInfo.getNetMask());
        }

        // Clearing only when a value is stored avoids writing null over a field that is already
        // empty.
        if (infraNodeInfo.hasWebProxyIP() && NullOrEmpty.isFalse(infraNodeInfo.getWebProxyIP())) {
          infraNode.setWebProxyIP(infraNodeInfo.getWebProxyIP());
        } else if (NullOrEmpty.isFalse(infraNode.getWebProxyIP())) {
          infraNode.setWebProxyIP(null);
        }

        if (infraNodeInfo.hasWebProxyPort()
            && NullOrEmpty.isFalse(infraNodeInfo.getWebProxyPort())) {
          infraNode.setWebProxyPort(infraNodeInfo.getWebProxyPort());
        } else if (NullOrEmpty.isFalse(infraNode.getWebProxyPort())) {
          infraNode.setWebProxyPort(null);
        }

        // if nodeinfo ip address is updated, change a default node name to the new default name.
        String ipAddress = infraNodeInfo.getIpAddress();
        String oldIp = null;
        boolean isNameChangeRequired = false;

        // The old IP is the first element the set's iterator returns, so with several addresses
        // the choice depends on set order.
        if (NullOrEmpty.isFalse(infraNode.getIpAddresses())) {
          oldIp = infraNode.getIpAddresses().iterator().next().getIpAddress();
        }
        // A missing or non-IPv4 address leaves the addresses and name alone; a valid one replaces
        // the whole set with a single /32 address.
        if (ipAddress != null && IpAddressUtils.isIPv4Address(ipAddress)) {
          infraNode.setIpAddresses(Sets.newHashSet(IpAddress.create(ipAddress, 32)));
          isNameChangeRequired = !ipAddress.equals(oldIp);
        }

        if (isNameChangeRequired) {
          // only rename when the current name is the default name derived from the old ip
          String name = infraNode.getName();
          // Only a name equal to the default built from the old IP is renamed; any other name is
          // kept.
          if (name.equals(ModelUtils.getDefaultNodeName(infraNodeInfo.getIsProxy(), oldIp))) {
            name = ModelUtils.getDefaultNodeName(infraNodeInfo.getIsProxy(), ipAddress);
            infraNode.setName(name);
          }
        }

        // A protobuf repeated-field getter returns a list, possibly empty, and an empty list
        // clears the stored servers.
        List<String> ntpServers = infraNodeInfo.getNtpServersList();
        if (NullOrEmpty.isFalse(ntpServers)) {
          infraNode.setNtpServers(Sets.newHashSet(ntpServers));
        } else if (NullOrEmpty.isFalse(infraNode.getNtpServers())) {
          infraNode.setNtpServers(null);
        }

        if (infraNodeInfo.hasBuildInfo()) {
          infraNode.setBuildInfo(infraNodeInfo.getBuildInfo());
        }

        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), infraNode,
            DebugContext.create(this.getClass().getCanonicalName()));
      }
    } catch (Exception ex) {
      logger.error("Exception occurred while processing information for NI Node {}.", nodeId, ex);
      // The finally block stops the stopwatch on both paths, but the completion log below runs
      // only after success.
      throw Throwables.propagate(ex);
    } finally {
      stopwatch.stop();
    }
    logger.info("Completed InfraNodeStoreProgram for NI Node {} in {} ms", nodeId,
        stopwatch.elapsed(TimeUnit.MILLISECONDS));
    return Optional.absent();
  }

  /**
   * Returns null when NodeIdService has no guid for this customer and node id, and execute then
   * stops without storing anything.
   */
  private ModelKey getNodeMK(Integer customerId, String nodeId, InfraNodeInfo infraNodeInfo) {
    NodeIdService nodeIdService = new NodeIdService(configStore);
    ObjectType infraNodeOT =
        (infraNodeInfo.getIsProxy()) ? ObjectType.PROXY_NODE : ObjectType.PLATFORM_NODE;
    String guid = nodeIdService.getGUIDFromIID(customerId, nodeId);
    if (guid == null) {
      return null;
    }
    ModelKey nodeMK =
        com.pelvanix.model.utils.ModelUtils.getModelKey(customerId, guid, infraNodeOT, configStore);
    return nodeMK;
  }

  /**
   * Set {@link InfraNode#dnsConfig} from the DNS servers and search domains of the node info.
   * 
   * This will replace the old DNS info.
   */
  @VisibleForTesting
  void setDnsConfig(InfraNodeInfo infraNodeInfo, InfraNode infraNode) {
    List<String> dnsSearchs = infraNodeInfo.getDnsSearchList();
    List<String> dnsServers = infraNodeInfo.getDnsServersList();

    // The existing DnsConfig is reused, so any of its other fields survive; each list is handled
    // on its own with the same replace-or-clear rule.
    DnsConfig dnsConfig = infraNode.getDnsConfig();
    if (dnsConfig == null) {
      dnsConfig = new DnsConfig();
    }
    if (NullOrEmpty.isFalse(dnsServers)) {
      dnsConfig.setIpAddress(Sets.newHashSet(dnsServers));
    } else if (NullOrEmpty.isFalse(dnsConfig.getIpAddress())) {
      dnsConfig.setIpAddress(null);
    }

    if (NullOrEmpty.isFalse(dnsSearchs)) {
      dnsConfig.setSearchDomain(Sets.newHashSet(dnsSearchs));
    } else if (NullOrEmpty.isFalse(dnsConfig.getSearchDomain())) {
      dnsConfig.setSearchDomain(null);
    }

    infraNode.setDnsConfig(dnsConfig);
  }

  /**
   * This function populates infra node cpu info e.g. num of cores.
   */
  @VisibleForTesting
  void setCpuInfo(InfraNodeInfo infraNodeInfo, InfraNode infraNode) {
    CPUInfo cpuInfo = infraNode.getCpuInfo();
    if (cpuInfo == null) {
      cpuInfo = new CPUInfo();
    }

    // Without cores in the info, the earlier core count is kept.
    if (infraNodeInfo.hasCpuCores()) {
      cpuInfo.setCpuCores(infraNodeInfo.getCpuCores());
    }

    infraNode.setCpuInfo(cpuInfo);
  }

  /**
   * Set the default gateway of {@link InfraNode#routeConfig} from the node info, if present.
   */
  @VisibleForTesting
  void setRouteConfig(InfraNodeInfo infraNodeInfo, InfraNode infraNode) {
    IpRouteConfig ipRouteConfig = infraNode.getRouteConfig();
    if (ipRouteConfig == null) {
      ipRouteConfig = new IpRouteConfig();
    }
    // An absent gateway keeps the stored one; the config object is still set back on the node.
    if (infraNodeInfo.hasDefaultGateway()) {
      ipRouteConfig.setDefaultGateway(infraNodeInfo.getDefaultGateway());
    }
    infraNode.setRouteConfig(ipRouteConfig);
  }

  /**
   * Finds the brick that can accomodate the NI node based on the given cores & memory and brick
   * type - which is determined based on NI node type
   */
  @VisibleForTesting
  void setBrickSpec(InfraNodeInfo infraNodeInfo, InfraNode infraNode, int customerId) {
    BrickManager mgr = BrickManager.getInstance();
    // Both values are needed; if either is missing, the node's brick size stays unchanged.
    if (infraNodeInfo.hasCpuCores() && infraNodeInfo.hasRamInMB()) {
      BrickType type = (infraNodeInfo.getIsProxy()) ? BrickType.PROXY : BrickType.PLATFORM;
      BrickSize brickSize =
          mgr.getMatchingBrick(infraNodeInfo.getCpuCores(), infraNodeInfo.getRamInMB()
              * 1024L * 1024L, type);
      infraNode.setBrickSize(brickSize);
    }
  }

}
