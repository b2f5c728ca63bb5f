/*
 * Maps a flow stats reporter, given as customer id, reporter type and reporter id, to the guid of
 * the entity that reported it, through one process-wide instance. AWS VPC reporters get a guid
 * built directly from the manager and reporter ids. Every other type goes through a bounded
 * loading cache whose loader picks the physical, manager or host resolver by type. Each resolver
 * catches its own exceptions, logs them and returns absent, so a failure is cached as absent for
 * the expiry period and does not reach the caller. Reporter ids are IPv4 addresses in int form,
 * parsed with Integer.parseInt.
 */
package com.pelvanix.programs.flow.lookup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.flow.base.FlowRawStats;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowStatsEntityGuidFinder {
    private static final Logger logger = LoggerFactory.getLogger(FlowStatsEntityGuidFinder.class.getName());
    /**
     * The cache holds at most 100000 keys, and each entry is kept 1800000 ms (30 minutes) after it
     * is loaded.
     */
    private static final int MAX_ENTRIES = 100000;
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000;

    /**
     * The field is volatile so that the double-checked creation in getInstance hands other threads
     * a fully built instance.
     */
    private static volatile FlowStatsEntityGuidFinder instance = null;

    private final ConfigStore configStore;
    private final Layer3DomainHelper l3DomainHelper;
    private final ReporterCache reporterCache;
    /**
     * Absent results are stored too, so an unresolved reporter is not tried again until its entry
     * expires or is evicted.
     */
    private final LoadingCache<Key, Optional<String>> guidCache;

    private FlowStatsEntityGuidFinder(ConfigStore configStore,
                                      Layer3DomainHelper l3DomainHelper,
                                      ReporterCache reporterCache,
                                      int cacheExpiryInMills) {
        this.configStore = configStore;
        this.l3DomainHelper = l3DomainHelper;
        this.reporterCache = reporterCache;
        guidCache = CacheBuilder.newBuilder().maximumSize(MAX_ENTRIES)
            .expireAfterWrite(cacheExpiryInMills, TimeUnit.MILLISECONDS)
            .build(new CacheLoader<Key, Optional<String>>() {
                @Override
                public Optional<String> load(Key key) {
                    // The loader resolves at the current clock time, not at a flow timestamp, so
                    // the config store reads reflect the state when the key is first loaded.
                    return getGuid(key, Clock.instance().getCurrentTimeMillis());
                }
            });
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore their arguments until destroy clears the instance.
     */
    public static FlowStatsEntityGuidFinder getInstance(ConfigStore configStore,
                                                        Layer3DomainHelper l3DomainHelper,
                                                        ReporterCache reporterCache) {
        if (instance == null) {
            synchronized (FlowStatsEntityGuidFinder.class) {
                if (instance == null) {
                    instance = new FlowStatsEntityGuidFinder(configStore,
                        l3DomainHelper,
                        reporterCache,
                        CACHE_EXPIRY_IN_MILLS);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static void destroy() {
        // Clearing the field lets the next getInstance build a new instance with fresh arguments
        // and an empty cache.
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * managerId is read only for AWS_VPC and is not part of the cache key, so for other types two
     * calls that differ only in managerId share one entry.
     */
    public final Optional<String> getGuid(int cid,
                                   FlowRawStats.Reporter.EntityType reporterType,
                                   String reporterId,
                                   String managerId) throws Exception {
        // AWS VPC guids need no lookup and skip the cache.
        if (reporterType == FlowRawStats.Reporter.EntityType.AWS_VPC) {
            return Optional.of(AWSUtils.getAWSEntityGuid(managerId, ObjectType.AWS_VPC, reporterId));
        }
        return guidCache.get(new Key(cid, reporterType, reporterId));
    }

    /**
     * NSXT_MANAGER maps to NSXT_MANAGER here. Types with no case return null.
     */
    public final ObjectType getObjectType(FlowRawStats.Reporter.EntityType reporterType) {
        // Most types map one to one; TRANSPORT_NODE becomes NSXT_TRANSPORT_NODE and PHYSICAL
        // becomes NET_FLOW_REPORTER.
        switch (reporterType) {
            case VC_MANAGER:
                return ObjectType.VC_MANAGER;
            case NSX_MANAGER:
                return ObjectType.NSX_MANAGER;
            case NSXT_MANAGER:
                return ObjectType.NSXT_MANAGER;
            case NSX_POLICY_MANAGER:
                return ObjectType.NSX_POLICY_MANAGER;
            case AWS_VPC:
                return ObjectType.AWS_VPC;
            case HOST:
                return ObjectType.HOST;
            case TRANSPORT_NODE:
                return ObjectType.NSXT_TRANSPORT_NODE;
            case PHYSICAL:
                return ObjectType.NET_FLOW_REPORTER;
            default:
                break;
        }
        return null;
    }


    private Optional<String> getGuid(Key key, long ts) {
        try {
            // AWS_VPC never reaches the cache because the public getGuid returns first; it and any
            // type not listed here resolve to absent.
            switch (key.reporterType) {
                case PHYSICAL:
                    return getPhysicalReporterGuid(key);
                case VC_MANAGER:
                case NSX_MANAGER:
                case NSXT_MANAGER:
                case NSX_POLICY_MANAGER:
                    return getGuidOfManager(key);
                case HOST:
                case TRANSPORT_NODE:
                    return getGuidForHostIp(key, ts);
                default:
                    return Optional.absent();
            }
        } catch (Exception e) {
            logger.error("Error getting guid for key {}", key, e);
            return Optional.absent();
        }
    }

    private Optional<String> getPhysicalReporterGuid(Key key) {
        try {
            // A non-numeric reporterId makes parseInt throw, and the catch turns that into absent.
            // The guid combines the 32-bit endpoint address with the default domain's object id.
            IpAddress ip = IpAddress.create(IpAddressUtils.intToIp(Integer.parseInt(key.reporterId)),
                32, IPAddressType.ENDPOINT);
            return Optional.of(GuidUtils.getNetFlowReporterGuid(
                ip,
                l3DomainHelper.getDefaultDomain(key.cid).getObjectId())
            );
        } catch (Exception e) {
            logger.error("Error in getting guid key {}", key, e);
            return Optional.absent();
        }
    }

    private Optional<String> getGuidOfManager(Key key) {
        try {
            // First check if an object id exists for the manager ip itself,
            // otherwise look up the respective manager in the reporter cache
            String mgrIp = IpAddressUtils.intToIp(Integer.parseInt(key.reporterId));
            // Blocks on the config store future; if the dotted IP string has a non-null object id,
            // the IP string itself is returned as the guid.
            Long oid = configStore.getObjectId(key.cid, mgrIp).get();
            if (oid != null) {
                return Optional.of(mgrIp);
            }

            // The object type comes from getObjectType, so NSXT_MANAGER reporters arrive here as
            // NSXT_MANAGER.
            ObjectType mgrOT = getObjectType(key.reporterType);
            if (mgrOT == null) {
                return Optional.absent();
            }

            // The reporter cache methods take the IP in int form, so the id is parsed again here.
            int reporterIp = Integer.parseInt(key.reporterId);
            ReferenceDO mgrRef = null;
            switch (mgrOT) {
                case VC_MANAGER:
                    mgrRef = reporterCache.getVC(key.cid, reporterIp).orNull();
                    break;
                case NSX_MANAGER:
                    mgrRef = reporterCache.getNSX(key.cid, reporterIp).orNull();
                    break;
                case NSXT_MANAGER:
                    mgrRef = reporterCache.getNSXT(key.cid, reporterIp).orNull();
                    break;
                case NSX_POLICY_MANAGER:
                    mgrRef = reporterCache.getNSXPolicyManager(key.cid, reporterIp).orNull();
                    break;
                default:
                    break;
            }

            if (mgrRef == null) {
                return Optional.absent();
            }

            // Only the first guid the iterator yields for the manager's object id is used, without
            // sorting, unlike the host path below.
            Iterable<String> guids = configStore.getObjectGUIDForId(key.cid,
                        ModelKey.create(mgrRef.getModelKey()).getObjectId()).get();
            if (NullOrEmpty.isTrue(guids)) {
                return Optional.absent();
            }

            return Optional.of(guids.iterator().next());
        } catch (Exception e) {
            logger.error("Error in getting guid key {}", key, e);
            return Optional.absent();
        }
    }

    private Optional<String> getGuidForHostIp(Key key, long ts) {
        try {
            // Host and transport node reporters are looked up as endpoint IP entities in the
            // default domain only.
            String eioGuid = GuidUtils.getIPEntityGuid(IpAddressUtils.intToIp(
                Integer.parseInt(key.reporterId)),
                IPAddressType.ENDPOINT,
                l3DomainHelper.getDefaultDomain(key.cid).getObjectId());

            EndpointIPEntity eip = ConfigStoreUtils.retrieveCanonicalObjectByGuid(key.cid,
                configStore, eioGuid, EndpointIPEntity.ENTITY_TYPE, EndpointIPEntity.class, ts).orNull();
            if (eip == null || NullOrEmpty.isTrue(eip.getNumberedNetworkInterfaces())) {
                return Optional.absent();
            }

            // Only VMKNIC references count, and the set collapses duplicates.
            Set<ModelKey> vmknicMks = eip.getNumberedNetworkInterfaces().stream()
                .filter(r -> r.getModelKey().getObjectType() == ObjectType.VMKNIC_VALUE)
                .map(Reference::getModelKey)
                .collect(Collectors.toSet());

            // Exactly one distinct vmknic is required; zero, or two or more, fall through to
            // absent.
            if (NullOrEmpty.isFalse(vmknicMks) && vmknicMks.size() == 1) {
                Vmknic vmknic = ConfigStoreUtils.retrieveCanonicalObjectAsync(
                        configStore,
                        vmknicMks.iterator().next(),
                        Vmknic.class,
                        ts)
                    .get();

                if (vmknic == null || vmknic.getServer() == null) {
                    return Optional.absent();
                }

                Iterable<String> guids = configStore.getObjectGUIDForId(key.cid,
                            vmknic.getServer().getModelKey().getObjectId()).get();

                if (NullOrEmpty.isFalse(guids)) {
                    // Several guids may map to the id; pick the smallest one
                    List<String> sortedGuids = Lists.newArrayList(guids);
                    // Natural string order keeps the choice the same across calls; for example,
                    // guids h-2 and h-1 yield h-1.
                    Collections.sort(sortedGuids);
                    return Optional.of(sortedGuids.get(0));
                }
            }
        } catch (Exception e) {
            logger.error("Error in getting host guid for key {}", key, e);
        }
        return Optional.absent();
    }

    /**
     * The cache key is customer id, reporter type and reporter id. equals and hashCode cover all
     * three fields, and toString appears in the error logs.
     */
    private static final class Key {
        private final int cid;
        private final FlowRawStats.Reporter.EntityType reporterType;
        private final String reporterId;

        private Key(int cid, FlowRawStats.Reporter.EntityType reporterType, String reporterId) {
            this.cid = cid;
            this.reporterType = reporterType;
            this.reporterId = reporterId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return cid == key.cid &&
                reporterType == key.reporterType &&
                Objects.equals(reporterId, key.reporterId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cid, reporterType, reporterId);
        }

        @Override
        public String toString() {
            return "Key{" +
                "cid=" + cid +
                ", reporterType=" + reporterType +
                ", reporterId='" + reporterId + '\'' +
                '}';
        }
    }
}
