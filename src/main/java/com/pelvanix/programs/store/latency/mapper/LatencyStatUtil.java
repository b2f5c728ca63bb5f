/*
 * Builds key-value keys for latency stats and turns stored last-received timestamps into no-data
 * events. loadAllStats follows each latency-enabled NSX data source to its manager, hosts, vmknics
 * and IPv4 addresses. It reads the timestamp stored for each address under getStatsKey and gives
 * Long.MIN_VALUE to hosts with none. generateEventSDMIfNoData compares each host's timestamp with
 * the current time and the threshold, then emits an OPEN or CLOSE custom event per host, anchored
 * on the host and tied to the data source. A host is found only if a reporter id was written as
 * the integer form of its vmknic IP with type HOST.
 */
package com.pelvanix.programs.store.latency.mapper;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.latency.LatencyRawStats;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vrni.datasource.NSXVManagerDataSource;
import com.pelvanix.programs.store.latency.NetopaLatencyStatsStoreProgram;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatencyStatUtil {
    private static final Logger logger = LoggerFactory.getLogger(LatencyStatUtil.class);

    //format: netopa_latency_stat_<reporterId>_<reporterType>_<statsType>
    private static final String STAT_KEY_PREFIX = "netopa_latency_stat";

    /**
     * For example, ("167772161", "HOST", "LAST_RECEIVED_TIMESTAMP") gives
     * "netopa_latency_stat_167772161_HOST_LAST_RECEIVED_TIMESTAMP".
     */
    public static String getStatsKey(String reporterId, String reporterType, String statType) {
        return String.format("%s_%s_%s_%s", STAT_KEY_PREFIX, reporterId, reporterType, statType);
    }

    /**
     * The anchor is the host model key, and the manager key is also the only related key. Every
     * event shares the same hash key, the NSXVLatencyNoDataEvent name.
     */
    private static SelfDescribingMessageDO
    createEventSDM(int customerId, String managerMk, String anchorMk, long timeStamp,
                   CustomEventInfo.OperationType operationType) {
        CustomEventInfo.Builder b = CustomEventInfo.newBuilder()
                .setEventObjectType(100001)
                .setAnchorKey(anchorMk)
                .setTimestamp(timeStamp)
                .setManagerKey(managerMk)
                .setEventOperation(operationType)
                .addAllRelatedKeys(Collections.singleton(managerMk));

        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder()
                .setType("com.pelvanix.model.event.CustomEventOpenClose")
                .setSourceId(NetopaLatencyStatsStoreProgram.class.getName())
                .setTimestamp(timeStamp)
                .setCustomerId(customerId)
                .setHashKey(ObjectType.NSXVLatencyNoDataEvent.name())
                .addPayloads(b.build().toByteString());

        return sdmBuilder.build();
    }

    /**
     * Elapsed time as end minus start: a stat at 1,000,000 checked at 2,900,000 gives 1,900,000.
     */
    private static long delta(long start, long end) {
        return end - start;
    }

    /**
     * Returns one event per host that has a recorded timestamp, and nothing for hosts still at the
     * MIN_VALUE marker. Exceptions from the store or from parsing propagate to the caller.
     */
    public static List<SelfDescribingMessageDO>
    generateEventSDMIfNoData(int customerId, long timeStamp, long threshold, ISession session,
                             SessionUtils sessionUtils) throws Exception {
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        //Load all stats and then check against current timestamp for eventing
        Map<com.pelvanix.model.core.system.ModelKey, Map<com.pelvanix.model.core.system.ModelKey, Long>> allStats =
                loadAllStats(customerId, session, sessionUtils);
        // An empty map, whether from no data sources or none usable, means no events at all.
        if (NullOrEmpty.isTrue(allStats)) {
            logger.info("No NSX DataSource found");
            return retSdms;
        }

        for (Map.Entry<com.pelvanix.model.core.system.ModelKey, Map<com.pelvanix.model.core.system.ModelKey, Long>> entry : allStats.entrySet()) {

            com.pelvanix.model.core.system.ModelKey nsxDSMk = entry.getKey();
            //Hosts whose last stat is older than the threshold get an open event, the others a close event
            List<String> hostMksToOpenEvent = new ArrayList<>();
            List<String> hostMksToCloseEvent = new ArrayList<>();

            for (Map.Entry<com.pelvanix.model.core.system.ModelKey, Long> hostStatEntry : entry.getValue().entrySet()) {
                com.pelvanix.model.core.system.ModelKey hostMk = hostStatEntry.getKey();
                // The marker must be skipped: timeStamp - Long.MIN_VALUE overflows to a negative
                // number and would wrongly count as fresh, giving a CLOSE.
                if (hostStatEntry.getValue() != Long.MIN_VALUE) {
                    // Strictly greater, so with a 1,800,000 ms threshold a gap of 1,900,000 opens
                    // an event. A gap of exactly 1,800,000, or a negative gap from a future
                    // timestamp, closes one.
                    if (delta(hostStatEntry.getValue(), timeStamp) > threshold) {
                        logger.warn("No data for NSX mk {}, host mk {} for last received ts {}, current ts {}",
                                entry.getKey(), hostStatEntry.getKey(), hostStatEntry.getValue(), timeStamp);
                        hostMksToOpenEvent.add(hostMk.getKey());
                    } else {
                        hostMksToCloseEvent.add(hostMk.getKey());
                    }
                } else {
                    //We haven't received any stats till now
                    logger.info("No Data received till now from NSX mk {}, host mk {}", entry.getKey(),
                            hostStatEntry.getKey());
                }
            }

            // Events are emitted on every call for every classified host, not only when a host's
            // state changes.
            for (String mk : hostMksToOpenEvent) {
                logger.info("Open event {} on host mk {}", ObjectType.NSXVLatencyNoDataEvent.name(), mk);
                // The customer id comes from the data source model key, not from the customerId
                // argument.
                retSdms.add(createEventSDM(nsxDSMk.getCustomerId(), nsxDSMk.getKey(), mk, timeStamp,
                        CustomEventInfo.OperationType.OPEN));
            }
            for (String mk : hostMksToCloseEvent) {
                logger.info("Close event {} on host mk {}", ObjectType.NSXVLatencyNoDataEvent.name(), mk);
                retSdms.add(createEventSDM(nsxDSMk.getCustomerId(), nsxDSMk.getKey(), mk, timeStamp,
                        CustomEventInfo.OperationType.CLOSE));
            }
        }

        return retSdms;
    }

    @VisibleForTesting
    //Package private for unit testing
    static Map<com.pelvanix.model.core.system.ModelKey, Map<com.pelvanix.model.core.system.ModelKey, Long>>
    loadAllStats(int customerId, ISession session, SessionUtils sessionUtils) throws Exception {

        // Reads the same store the stats program writes to, keyed by getStatsKey.
        ConfigStore.KeyValueStore kvStore = session.getConfigStore().getKeyValStore();

        //Map of NSX to Host and their timeStamps, nsxMK -> (hostMk, lastReceivedTimeStamp)
        Map<com.pelvanix.model.core.system.ModelKey, Map<com.pelvanix.model.core.system.ModelKey, Long>> nsxHostMap = new HashMap<>();
        // Only NSX-V data sources are considered; an empty result returns an empty map.
        Iterable<com.pelvanix.model.core.system.ModelKey> mks =
                session.getAllModelKeys(customerId, ObjectType.NSXV_DATA_SOURCE, BaseCoreEntity.PropertyName._canonical.getName()).get();
        if (NullOrEmpty.isTrue(mks)) {
            logger.info("No NSX data source found");
            return Collections.emptyMap();
        }

        for (com.pelvanix.model.core.system.ModelKey mk : mks) {
            NSXVManagerDataSource ds =
                    (NSXVManagerDataSource) session.get(mk, BaseCoreEntity.PropertyName._canonical.getName()).get();

            if (null == ds) {
                logger.info("No data source found for NSX mk {}", mk);
                continue;
            }

            // Data sources with latency disabled get no map entry, so none of their hosts produce
            // events.
            if (!ds.isLatencyEnabled()) {
                logger.info("Latency not enabled for NSX mk {}", mk);
                continue;
            }

            //Extract dp ID
            String dpId = ds.getObjectGuid();
            // the id starts with nsx_, so we need to strip it; the separator adds one more to the length.
            String mgrId =
                    CommonUtils.extractHostname(dpId.substring(SupportedDataSourceEnum.NSX.name().length() + "_".length()));
            // The manager is looked up by the hostname taken from the stripped guid. A guid
            // shorter than "NSX_" would make substring throw, and the exception propagates.
            NSXManager nsxManager =
                    (NSXManager) sessionUtils.get(customerId, mgrId, ObjectType.NSX_MANAGER,
                            BaseCoreEntity.PropertyName._canonical.getName()).get();
            if (null == nsxManager) {
                logger.info("No NSX manager found for dpid {}, NSX manager {}", dpId, mgrId);
                continue;
            }

            // A manager with no hosts is skipped entirely, so every map entry that is added holds
            // at least one host.
            Set<Reference> hosts = nsxManager.getHosts();
            if (NullOrEmpty.isTrue(hosts)) {
                logger.info("No host available for NSX mk {}", nsxManager.getModelKey());
                continue;
            }

            Map<com.pelvanix.model.core.system.ModelKey, Long> hostStatMap = new HashMap<>();
            for (Reference host : hosts) {
                // The marker is set before any lookup, so hosts lacking data, vmknics or a stored
                // value still appear and are skipped by the caller.
                hostStatMap.put(host.getModelKey(), Long.MIN_VALUE); //Indicates no stat yet received
                HostData hostData = (HostData) session.get(host.getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
                if (null == hostData) {
                    logger.info("No host data available for host mk {}", host.getModelKey());
                    continue;
                }
                Set<Reference> vmkNics = hostData.getVmknics();
                if (NullOrEmpty.isTrue(vmkNics)) {
                    logger.info("No vmknics for host {}", host.getModelKey());
                    continue;
                }

                //check all vmknic entries, pick the first one found
                boolean isFound = false;
                // The first vmknic and address in set iteration order that have a non-empty stored
                // value win; later addresses are not read.
                for (Reference vmknic : vmkNics) {
                    Vmknic vmknicData =
                            (Vmknic) session.get(vmknic.getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();
                    if (null == vmknicData) {
                        logger.info("No vmknic data found for mk {}", vmknic.getModelKey());
                        continue;
                    }

                    Set<IpV4Address> ipAddresses = vmknicData.getIPv4Addresses();
                    for (IpV4Address ip : ipAddresses) {
                        // The address is turned into an int and then a decimal string, so the
                        // stats reporter id must use exactly that form to match.
                        String key = getStatsKey(String.valueOf(IpAddressUtils.ipToInt(ip.getIpAddress())),
                                LatencyRawStats.Reporter.Type.HOST.name(),
                                LatencyRawStats.Stat.StatsType.LAST_RECEIVED_TIMESTAMP.name());
                        String value = kvStore.get(customerId, key).get();
                        if (NullOrEmpty.isFalse(value)) {
                            logger.info("For host mk {} ip {}, last received ts {}", hostData.getModelKey(),
                                    ip.getIpAddress(), value);
                            // A value that is not a plain long makes parseLong throw
                            // NumberFormatException, which ends the whole scan.
                            hostStatMap.put(host.getModelKey(), Long.parseLong(value));
                            isFound = true;
                            break;
                        }
                    }
                    if (isFound) {
                        break;
                    }
                }

                if (!isFound) {
                    logger.info("No stat found for host mk {}", hostData.getModelKey());
                    //Default No_Data for the host will be assigned
                }
            }
            nsxHostMap.put(mk, hostStatMap);
        }

        return nsxHostMap;
    }


}
