/*
 * Builds service endpoint objects from flow data, stores them only when they change, and throttles
 * the matching activity writes. serviceEndpointFromFlowInfo and refDO derive an endpoint and its
 * display name from a flow's destination. preProcessSDMs groups incoming payloads per endpoint in
 * time order. updateServiceInfo compares each endpoint with the stored and the next stored version
 * before writing. It then records per-customer call and activity times in bounded in-memory maps,
 * which limit how often activity is checked and written. getBucketNumberForSep and
 * generateSepSdmBuilder give messages for the same ip and port a stable hash key.
 */
package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.diff.ProtoDiffer;
import com.pelvanix.model.denormalized.DenormalizedProtos;
import com.pelvanix.model.denormalized.FlowInfoDOOrBuilder;
import com.pelvanix.model.denormalized.FlowTag;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.SepSdmPayload;
import com.pelvanix.model.denormalized.ServiceEndpointDO;
import com.pelvanix.model.denormalized.ServiceEndpointTag;
import com.pelvanix.model.protobufs.Activity;
import com.pelvanix.model.protobufs.DnsDetails;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public class ServiceEndpointHelper {

  /**
   * The threshold below which it is considered Activity update is not required (38 hours).
   */
  private static final int ACTIVITY_THROTTLING_SEC = 136_800;

  private static final String FQDN_FORMAT = "%s.%s";
  // IP (Device Name)
  private static final String SEP_IP_DISPLAY_FORMAT = "%s (%s)";

  private static final String SEP_HASH_KEY_FORMAT = "%s-%s";
  private static final Comparator<ServiceEndpointTag> SERVICE_ENDPOINT_TAG_COMPARATOR = Comparator.comparing(Enum::name);
  private static final Comparator<String> STRING_COMPARE_TO_IGNORE_CASE = String::compareToIgnoreCase;
  private static final String SEP_HASH_PREFIX = "SEP_SDM_PART_";
  public static final String  SEP_SDM = "com.pelvanix.model.sep";

  private static final String SEP_NAME_FORMAT = "%s port: %s";

  private final Logger logger;

  private static final Set<String> EMPTY_SET = Collections.emptySet();

  /**
   * Per customer, maps an endpoint object id to the last time in seconds that an activity check
   * ran. Entries are kept in recency order and capped by record.
   */
  private Map<Integer, Long2IntLinkedOpenHashMap> recentCalls = new ConcurrentHashMap<>();
  /**
   * Per customer, maps an endpoint object id to the last time in seconds that an activity write
   * actually stored a new version.
   */
  private Map<Integer, Long2IntLinkedOpenHashMap> activityUpdates = new ConcurrentHashMap<>();
  private final ProtoDiffer protoDiffer = new ProtoDiffer(new ArrayList<>(Collections.singleton(DenormalizedProtos.getDescriptor())));

  public ServiceEndpointHelper(Logger logger) {
    this.logger = logger;
  }

  /**
   * Updates Service EndPoint info only if there are any actual changes
   *
   * @throws Exception
   */
  void updateServiceInfo(ConfigStore configStore, ServiceEndpointDO sepDO, long updateTs, long versionCoolOffTime) throws Exception {
    // get existing sepObject and perform diff
    ModelKey mk = ModelKey.create(sepDO.getModelKey());
    // The existing version is read as of updateTs, so the comparison is against what was current
    // at that time rather than the newest state.
    ServiceEndpointDO existing = ConfigStoreUtils.<ServiceEndpointDO>retrieveDenormObjectAsync(configStore, mk, ServiceEndpointDO.newBuilder(), updateTs).get();
    if (isDiff(existing, sepDO)) {
      // we want to make sure update of the reference name begets an update to the reference store. 
      boolean storeName = existing == null || !existing.getName().equals(sepDO.getName());
      // Even when the object differs from the stored version, it is skipped if an identical
      // version already follows shortly after updateTs.
      if (checkNextVersionAndAllow(mk, configStore, updateTs, sepDO, versionCoolOffTime)) {
        ConfigStoreUtils.storeDenormObject(configStore, mk, sepDO, BaseCoreEntity.PropertyName._denorm.name(), updateTs, storeName);
      }
    }

    Long2IntLinkedOpenHashMap recent = recentCalls.computeIfAbsent(mk.getCustomerId(), c -> new Long2IntLinkedOpenHashMap());
    // A fastutil map returns 0 for a missing key by default, so 0 means no check has been recorded
    // yet.
    int lastCall = syncGet(mk, recent);
    int nowSec = CommonUtils.msToSec(updateTs);
    // at most one activity check per endpoint every 8 hours
    if (lastCall == 0 || nowSec - lastCall >= 28_800) {
      record(recent, mk, (int)(updateTs / 1000), 100_000);
    } else {
      return;
    }

    Long2IntLinkedOpenHashMap activity = activityUpdates.computeIfAbsent(mk.getCustomerId(), c -> new Long2IntLinkedOpenHashMap());
    int lastActivityAt = syncGet(mk, activity);
    // Because 136_800 s is 38 hours, activity is written at most about every 38 hours per
    // endpoint. It is checked only on calls that pass the 8-hour gate above.
    if (lastActivityAt == 0 || (nowSec - lastActivityAt) >= ACTIVITY_THROTTLING_SEC) {
      boolean newVersionStored = ConfigStoreUtils.storeActivity(configStore, mk, ACTIVITY_THROTTLING_SEC * 1000L,
                                                                Activity.newBuilder()
                                                                        .setTimestamp(updateTs)
                                                                        .build(), updateTs);
      // The time is recorded only when a new version was stored, so a skipped write is retried at
      // the next 8-hour check.
      if (newVersionStored) {
        record(activity, mk, nowSec, 100_000);
      }
    }
  }

  /**
   * Allows the store when no later version exists or the next one lies more than
   * versionCoolOffTime after updateTs. Otherwise it reads that next version and refuses when it
   * equals sepDO. Example: updateTs 1_000, next version 1_500, cool-off 1_000: the gap of 500 is
   * within the cool-off, so the contents are compared.
   */
  private boolean checkNextVersionAndAllow(ModelKey mk, ConfigStore configStore, long updateTs, ServiceEndpointDO sepDO, long versionCoolOffTime) throws ExecutionException, InterruptedException {
    Optional<Long> nextVersionTs = configStore.getNextVersionTime(new ConfigKey(mk.getCustomerId(), mk.getObjectType(), mk.getObjectId()), BaseCoreEntity.PropertyName._denorm.name(), updateTs,
                                                                  ConfigStoreUtils.isIndexable(BaseCoreEntity.PropertyName._denorm
                                                                                  .name(), mk.getObjectType())).get();
    if (!nextVersionTs.isPresent()) {
      return true;
    }
    long nextTs = nextVersionTs.get();
    if ((nextTs - updateTs) > versionCoolOffTime){
      return true;
    }
    ServiceEndpointDO next = ConfigStoreUtils.<ServiceEndpointDO>retrieveDenormObjectAsync(configStore, mk, ServiceEndpointDO.newBuilder(), nextTs).get();
    if (!isDiff(sepDO, next)) {
      logger.warn("Skipping duplicate version of entity {} at time {}", mk, updateTs);
      return false;
    }
    return true;
  }

  boolean isDiff(ServiceEndpointDO v1, ServiceEndpointDO v2) {
    if (v1 == null && v2 == null) {
      return false; // both null implies no diff
    }
    if (v1 == null) {
      return true; // first null another not implies diff
    }
    if (v2 == null) {
      return true; // second null another not implies diff
    }
    // No field is excluded from the comparison because the ignore set is empty.
    return protoDiffer.same(v1, v2, EMPTY_SET).hasChanged();
  }

  /**
   * We might have multiple SDM objects pertaining to same SEPs. e.g One Flow .. next Flow. So process them all once.
   */
  public Map<String, List<SepSdmPayload>> preProcessSDMs(List<SelfDescribingMessageDO> inputSDMs) throws InvalidProtocolBufferException {
    // mk to sep map (sorted by time)
    Map<String, SortedMap<Long, SepSdmPayload>> sepMkToPayload = new HashMap<>();
    //extract sep payload
    for (SelfDescribingMessageDO sdm : inputSDMs) {
      for (ByteString payload : sdm.getPayloadsList()) {
        SepSdmPayload sepDo = SepSdmPayload.newBuilder()
                .mergeFrom(payload)
                .build();
        // The key is the endpoint's model key string. The TreeMap orders payloads by timestamp,
        // and a second payload with the same key and timestamp replaces the first.
        Map<Long, SepSdmPayload> sepList = sepMkToPayload.computeIfAbsent(sepDo.getSepDO().getModelKey(), k -> new TreeMap<>());
        sepList.put(sepDo.getTs(), sepDo);
      }
    }

    Map<String, List<SepSdmPayload>> retMap = new HashMap<>();
    for (Map.Entry<String, SortedMap<Long, SepSdmPayload>> entry : sepMkToPayload.entrySet()) {
      // Each list is in ascending timestamp order, taken from the TreeMap values.
      retMap.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
    }
    return retMap;
  }

  ServiceEndpointDO serviceEndpointFromFlowInfo(FlowInfoDOOrBuilder flow, ReferenceDO refDo, ModelKey ipDomain, String ipDomainName) {
    ModelKey mk = ModelKey.create(refDo.getModelKey());
    // The domain reference carries a name only when ipDomainName is non-empty; otherwise it holds
    // just the model key.
    ReferenceDO domainRef = (NullOrEmpty.isFalse(ipDomainName)
            ? ReferenceDO.newBuilder().setModelKey(ipDomain.getKey()).setName(ipDomainName).build()
            : ReferenceDO.newBuilder().setModelKey(ipDomain.getKey()).build());
    ServiceEndpointDO.Builder builder = ServiceEndpointDO.newBuilder()
            .setModelKey(mk.getKey())
            .setName(refDo.getName())
            .setIp(flow.getDstIP())
            .setPort(flow.getPort())
            .setProtocol(flow.getProtocol())
            .setIpDomain(domainRef);
    // The endpoint name is its only search tag here.
    builder.addSearchTags(builder.getName());
    if (flow.hasDstVm()) {
      builder.setVm(flow.getDstVm());
    }
    if (flow.hasDstL2Net()) {
      builder.setL2Net(flow.getDstL2Net());
    }
    if (flow.hasDstDc()) {
      builder.setDc(flow.getDstDc());
    }
    if (flow.hasDstRp()) {
      builder.setRp(flow.getDstRp());
    }
    if (flow.hasDstSubnet()) {
      builder.setSubnet(flow.getDstSubnet());
    }
    if (flow.hasDstCluster()) {
      builder.setCluster(flow.getDstCluster());
    }

    // A TreeSet keeps the mapped tags unique and in the enum's natural order. Flow tags other than
    // the three below add nothing.
    TreeSet<ServiceEndpointTag> sepTags = Sets.newTreeSet();

    for (FlowTag flowTag : flow.getTypeTagList()) {
      if (flowTag == FlowTag.TAG_DST_IP_INTERNET) {
        sepTags.add(ServiceEndpointTag.TAG_INTERNET_EP);
      } else if (flowTag == FlowTag.TAG_MULTICAST) {
        sepTags.add(ServiceEndpointTag.TAG_MULTICAST_EP);
      } else if (flowTag == FlowTag.TAG_SHARED_SERVICE) {
        sepTags.add(ServiceEndpointTag.TAG_SHARED_SERVICE_EP);
      }
    }

    builder.addAllServiceType(sepTags);

    // Puts repeated fields in a fixed order, so the same flow data always yields the same field
    // order for isDiff.
    sortRepeatedFields(builder);

    return builder.build();
  }

  public SelfDescribingMessageDO.Builder generateSepSdmBuilder(int cid, int bucketNum, long updateTs, String sourceId) {
    SelfDescribingMessageDO.Builder out = SelfDescribingMessageDO.newBuilder()
        .setType(SEP_SDM)
        .setSourceId(sourceId)
        .setCustomerId(cid)
        .setTimestamp(updateTs);

    // Endpoints with the same bucket number share this hash key.
    out.setHashKey(SEP_HASH_PREFIX + bucketNum);
    return out;
  }

  public int getBucketNumberForSep(String dstIp, String port, int bucketSize) {
    String sepName = String.format(SEP_HASH_KEY_FORMAT, dstIp, port);
    // Builds "ip-port", takes its hashCode modulo bucketSize, then the absolute value. The
    // remainder always lies strictly between -bucketSize and bucketSize, so the result is in
    // 0..bucketSize-1; for example, a remainder of -5 becomes 5. A bucketSize of 0 throws
    // ArithmeticException.
    return Math.abs(sepName.hashCode() % bucketSize);
  }

  private void sortRepeatedFields(ServiceEndpointDO.Builder b) {
    if (b == null) {
      return;
    }
    // Only lists with more than one element are rewritten.
    if (b.getServiceTypeCount()>1) {
      // Service types are ordered by enum name; search tags and related entities are ordered by
      // string, ignoring case.
      Set<ServiceEndpointTag> serviceTypes = CommonUtils.sort(b.getServiceTypeList(), SERVICE_ENDPOINT_TAG_COMPARATOR);
      b.clearServiceType();
      b.addAllServiceType(serviceTypes);
    }
    if (b.getSearchTagsCount() > 1) {
      Set<String> searchTags = CommonUtils.sort(b.getSearchTagsList(), STRING_COMPARE_TO_IGNORE_CASE);
      b.clearSearchTags();
      b.addAllSearchTags(searchTags);
    }
    if (b.getRelatedEntitiesCount() > 1) {
      Set<String> relatedEntities = CommonUtils.sort(b.getRelatedEntitiesList(), STRING_COMPARE_TO_IGNORE_CASE);
      b.clearRelatedEntities();
      b.addAllRelatedEntities(relatedEntities);
    }

  }

  /**
   * Both map helpers synchronize on this helper instance because the fastutil maps are not
   * thread-safe, even though the outer per-customer maps are concurrent.
   */
  private synchronized int syncGet(ModelKey mk, Long2IntLinkedOpenHashMap recent) {
    return recent.get(mk.getObjectId());
  }

  private synchronized void record(Long2IntLinkedOpenHashMap map, ModelKey key, int value, int cap) {
    // Moves the id to the end on every write, so the first entry is always the one recorded
    // longest ago. When the map exceeds the cap, that entry is evicted, keeping at most cap
    // entries per customer.
    map.putAndMoveToLast(key.getObjectId(), value);
    if (map.size() > cap) {
      map.removeFirstInt();
    }
  }

  static ReferenceDO refDO(ModelKey modelKey, FlowInfoDOOrBuilder flow) {
    String ipDisplay = getSepIpDisplay(flow);
    // Produces "<ip display> port: <port display>".
    String name = getName(ipDisplay, flow.getPort().getIanaPortDisplay());
    return ReferenceDO.newBuilder()
            .setModelKey(modelKey.getKey())
            .setName(name)
            .build();
  }

  public static String getName(String ipDisplay, String portDisplay) {
    return String.format(SEP_NAME_FORMAT, ipDisplay, portDisplay);
  }

  /**
   * For internet ips show all possible dns
   *
   * @param flow
   * @return "name (IP)" where name is the device name or the DNS names, otherwise the bare IP
   * @see #getFqdn(DnsDetails)
   */
  @VisibleForTesting
  static String getSepIpDisplay(FlowInfoDOOrBuilder flow) {
    String dstIp = flow.getDstIP().getIpAddress();
    // intenral eps
    if (flow.hasDstVm() && flow.getDstVm() != null) {
      return String.format(SEP_IP_DISPLAY_FORMAT, flow.getDstVm().getName(), dstIp);
    }
    // internet eps
    else if (NullOrEmpty.isFalse(flow.getDstDnsInfoList())) {
      List<DnsDetails> dnsInfos = Lists.newArrayList(flow.getDstDnsInfoList());
      // DNS entries are sorted before joining, so the same set of names always gives the same
      // string.
      dnsInfos.sort(FlowStoreProgram.DNS_DETAILS_COMPARATOR);
      StringBuilder sb = new StringBuilder();
      int count = 0;
      for (DnsDetails dnsDetails : dnsInfos) {
        // if mulitple domain names exists they are separated by ","
        if (count == 0) {
          sb.append(getFqdn(dnsDetails));
        } else {
          sb.append(", ").append(getFqdn(dnsDetails));
        }
        count++;
      }
      return String.format(SEP_IP_DISPLAY_FORMAT, sb.toString(), dstIp);
    }
    // other unknown EPs
    return dstIp;
  }

  private static String getFqdn(DnsDetails dnsDetails) {
    // Joins host and domain with a dot when a domain name is set; otherwise the host name is used
    // alone.
    return dnsDetails.hasDomainName() ? String.format(FQDN_FORMAT, dnsDetails.getHostName(), dnsDetails.getDomainName()) : dnsDetails.getHostName();
  }
}
