/*
 * Groups WAN router data sources into regions, sites and device keys, and runs search queries that
 * turn metrics over a time range into single long figures. The constructor builds the region map
 * once, reading each data source through the session and asking the utils for its device
 * reference. Average and sum helpers send a formatted query through SearchUtils with a UTC
 * time-range context and pick one aggregate value, giving 0 when there is none. The traffic
 * methods combine several such sums into pre and post figures, and two checks report whether a
 * query matched any result.
 */
package com.pelvanix.physical;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.converter.WanDataSourceUtils;
import com.pelvanix.model.vrni.datasource.core.SwitchDataSource;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.AggregateSeries;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance is tied to the customer id and read session taken from the utils at construction.
 * The region map is filled only then and never refreshed, while every metric method runs fresh
 * searches.
 */
public class WanDataSourceService {
    private static final Logger logger = LoggerFactory.getLogger(WanDataSourceService.class.getCanonicalName());
    // queries
    private static final String QUERY_AVG_BW_FOR_DEVICE = "avg(series(sum(net.usage.rate.maximum.kiloBitsPerSecond))) of switch port where usageType in ( 'INTERNET', 'MPLS') and device.modelKey = '%s'";
    /**
     * The first placeholder takes the device model key string and the second takes the usage type
     * value.
     */
    private static final String QUERY_AVG_AVAILABILITY_FOR_DEVICE_USAGE_TYPE = "avg(net.interfaceStatus.rate.average.percent) of switch port where device.modelKey = '%s' and usageType = '%s'";
    /**
     * Returned for a null result, empty aggregates, a -1 result or no matching aggregate key, so
     * callers cannot tell these apart from a real zero.
     */
    private static final long DEFAULT_NOT_SET = 0;
    /**
     * Key looked up in each aggregate map by getAverageValue; SUM_KEY plays the same part for
     * getSumValue.
     */
    private static final String AVG_KEY = "AVG";
    private static final String SUM_KEY = "SUM";
    private final int customerId;
    private final IReadSession session;
    private final SearchUtils searchUtils;
    private final WanDataSourceUtils wanDataSourceUtils;
    /**
     * Region name to region info, filled only by buildRegionInfoMap; the getters hand out its key
     * set and stored sets directly.
     */
    private final Map<String, RegionInfo> regionInfoMap;

    /**
     * The fields must be assigned before buildRegionInfoMap runs, since it reads session and
     * wanDataSourceUtils; a failure there ends construction with a RuntimeException.
     */
    public WanDataSourceService(WanDataSourceUtils wanDataSourceUtils, SearchUtils searchUtils) {
        this.regionInfoMap = new HashMap<>();
        this.customerId = wanDataSourceUtils.getCustomerId();
        this.session = wanDataSourceUtils.getSession();
        this.searchUtils = searchUtils;
        this.wanDataSourceUtils = wanDataSourceUtils;
        buildRegionInfoMap();
    }

    /**
     * Builds two maps in a single pass over the data sources, region to site names and site name
     * to device keys, then turns them into RegionInfo and SiteInfo objects.
     */
    private void buildRegionInfoMap() {
        try {
            Set<ModelKey> wanDataSources = wanDataSourceUtils.getWanRouterDataSources();
            // With no data sources the map stays empty, so getAllRegions and getAllSites return
            // empty sets and getSitesForRegion throws for every region.
            if (NullOrEmpty.isTrue(wanDataSources)) {
                return;
            }

            Map<String, Set<String>> regionToSites = new HashMap<>();
            Map<String, Set<ModelKey>> siteToDeviceMap = new HashMap<>();
            for (ModelKey wanDsMk : wanDataSources) {
                // Blocks on the read and casts the canonical entity to SwitchDataSource.
                SwitchDataSource switchDataSource = (SwitchDataSource) session.get(wanDsMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (switchDataSource == null) {
                    logger.error("SwitchDataSource is null for mk {}", wanDsMk);
                    continue;
                }
                // The site entry and its region link are made before the device check, so a source
                // whose device reference is null still leaves its site listed, possibly with an
                // empty device set.
                siteToDeviceMap.putIfAbsent(switchDataSource.getSite(), new HashSet<>());
                regionToSites.putIfAbsent(switchDataSource.getRegion(), new HashSet<>());
                regionToSites.get(switchDataSource.getRegion()).add(switchDataSource.getSite());
                Reference deviceRefForDataSource = wanDataSourceUtils.getDeviceRefForDataSource(wanDsMk);
                if (deviceRefForDataSource == null) {
                    logger.error("Device Ref For Data Source {} is null", wanDsMk);
                    continue;
                }
                siteToDeviceMap.get(switchDataSource.getSite()).add(deviceRefForDataSource.getModelKey());
            }

            for (String region : regionToSites.keySet()) {
                // Sites are looked up by name alone, so a site name that appears under two regions
                // gives both SiteInfo objects the same device set.
                regionInfoMap.put(region, new RegionInfo(region, regionToSites.get(region).stream().map(site -> new SiteInfo(site, siteToDeviceMap.getOrDefault(site, new HashSet<>())))
                        .collect(Collectors.toSet())));
            }
        } catch (Exception e) {
            CommonUtils.logException(logger, e, "Exception occurred while building region info map.");
            // Any failure is logged, then rethrown wrapped so the constructor fails instead of
            // leaving a partly built map.
            throw new RuntimeException(e);
        }
    }

    public Set<String> getAllRegions() {
        // A view of the map's keys, not a copy.
        return regionInfoMap.keySet();
    }

    /**
     * Collected into a new set, so the same site name found in two regions appears once.
     */
    public Set<String> getAllSites() {
        return regionInfoMap.values().stream()
                .flatMap(regionInfo -> regionInfo.getSites().stream())
                .map(SiteInfo::getName)
                .collect(Collectors.toSet());
    }

    public Set<SiteInfo> getSitesForRegion(String region) {
        // An unknown region throws rather than returning an empty set.
        if (!regionInfoMap.containsKey(region)) {
            throw new IllegalArgumentException(String.format("Region %s not found.", region));
        }
        return regionInfoMap.get(region).getSites();
    }

    public String getSiteForWanDevice(ModelKey mk) throws Exception {
        return wanDataSourceUtils.getSiteForWanDevice(mk);
    }

    public final String getWanDeviceModel(ModelKey modelKey) throws Exception {
        return wanDataSourceUtils.getWanDeviceModel(modelKey);
    }

    public final String getRegionForSite(String site, Set<String> routers) throws Exception {
        return wanDataSourceUtils.getRegionForSiteRouters(site, routers);
    }

    /**
     * The averaged value is rounded up, then multiplied by 1024; an average of 12.3 becomes 13 and
     * then 13312, and no data stays 0.
     */
    public long getAverageBandwidth(ModelKey deviceMk, long startMs, long endMs) throws Exception {
        // query reports kilobits per second
        return getAverageValue(String.format(QUERY_AVG_BW_FOR_DEVICE, deviceMk.getKey()), startMs, endMs) * 1024;
    }

    /**
     * The average is rounded up to a whole number, so 99.2 becomes 100.
     */
    public long getAverageAvailability(ModelKey deviceMk, ISwitchPort.UsageType usageType, long startMs, long endMs) throws Exception {
        // percentage
        return getAverageValue(String.format(QUERY_AVG_AVAILABILITY_FOR_DEVICE_USAGE_TYPE, deviceMk.getKey(), usageType.getValue()), startMs, endMs);
    }

    public long getAverageMplsTrafficRate(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        // Router names are quoted and comma-joined into the query's in-list.
        return getAverageValue(String.format(QUERY_AVG_MPLS_TRAFFIC_RATE_FOR_DEVICES, getCommaSeparatedString(wanRouters)), startMs, endMs);
    }

    public long getAverageInternetTrafficRate(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        return getAverageValue(String.format(QUERY_AVG_INTERNET_TRAFFIC_RATE_FOR_DEVICES, getCommaSeparatedString(wanRouters)), startMs, endMs);
    }

    /**
     * Runs the query over the UTC range and returns the first aggregate series, in the map's
     * iteration order, that holds an AVG entry.
     */
    private long getAverageValue(String query, long startMs, long endMs) throws Exception {
        // the query reports -1 when there is no data
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, null, getQueryContext(startMs, endMs)).get();

        if (queryResult == null || NullOrEmpty.isTrue(queryResult.aggregates)) {
            return DEFAULT_NOT_SET;
        }

        for (AggregateSeries.Data aggData : queryResult.aggregates.values()) {
            if (aggData.aggs.containsKey(AVG_KEY)) {
                double val = ((Number) (aggData.aggs.get(AVG_KEY))).doubleValue();
                // A value of exactly -1.0 means no data and maps to 0.
                if (val == -1.0) {
                    return DEFAULT_NOT_SET;
                }
                // Rounds up before truncating to long, so 2.1 gives 3.
                return (long) Math.ceil(val);
            }
        }
        return DEFAULT_NOT_SET;
    }

    /**
     * The pre figure is simply the summed MPLS bytes for the routers.
     */
    public long getPreSdwanMplsTraffic(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        return getTotalMplsTraffic(wanRouters, startMs, endMs);
    }

    /**
     * Scales the pure MPLS figure by the factor and truncates toward zero; 1000 with a factor of
     * 0.4 gives 400.
     */
    public long getPostSdwanMplsTraffic(Set<String> wanRouters, long startMs, long endMs, double mplsTrafficReductionFactor) throws Exception {
        long finalTraffic = getPureMplsTrafficOnMplsInterface(wanRouters, startMs, endMs);
        long postSdwanMplsTraffic = (long)(finalTraffic * mplsTrafficReductionFactor);
        logger.info("getPostSdwanMplsTraffic:: for routers={}, finalTraffic={}, mplsTrafficReductionFactor={}, postSdwanMplsTraffic={}",
                wanRouters, finalTraffic, mplsTrafficReductionFactor, postSdwanMplsTraffic);
        return postSdwanMplsTraffic;
    }

    public long getPreSdwanInternetTraffic(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        return getTotalInternetTraffic(wanRouters, startMs, endMs);
    }

    public long getPostSdwanInternetTraffic(Set<String> wanRouters, long startMs, long endMs, double mplsTrafficReductionFactor) throws Exception {
        // These calls run their own searches, the first four and the other two one each, so the
        // MPLS total is queried twice.
        long finalMplsTraffic = getPostSdwanMplsTraffic(wanRouters, startMs, endMs, mplsTrafficReductionFactor);
        long initMplsTraffic = getPreSdwanMplsTraffic(wanRouters, startMs, endMs);
        long initInternetTraffic =  getPreSdwanInternetTraffic(wanRouters, startMs, endMs);
        // Traffic taken off MPLS is added to internet; with pre internet 5000, pre MPLS 3000 and
        // post MPLS 400 the result is 5000 + 3000 - 400 = 7600.
        return initInternetTraffic + initMplsTraffic - finalMplsTraffic;
    }

    public long getPostSdwanLowPriOnMpls() {
        return 0;
    }

    public long getPostSdwanInternetOnMpls() {
        return 0;
    }

    public Reference getDeviceRefForDataSource(ModelKey dataSourceMk) throws Exception {
        return wanDataSourceUtils.getDeviceRefForDataSource(dataSourceMk);
    }

    /**
     * Worked case: total 1000, low priority 200, internet 300, low-priority internet 50 gives 1000
     * - 200 - 300 + 50 = 550. Each input is 0 when its query finds no data.
     */
    private long getPureMplsTrafficOnMplsInterface(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        // pure mpls = total - low priority - internet + low priority internet (subtracted twice)
        long totalTraffic = getPreSdwanMplsTraffic(wanRouters, startMs, endMs);
        long totalLowPriTraffic = getTotalLowPriTrafficOnMpls(wanRouters, startMs, endMs);
        long totalInternetTraffic = getTotalInternetTrafficOnMpls(wanRouters, startMs, endMs);
        long totalInternetLowPriTraffic = getTotalLowPriInternetTrafficOnMpls(wanRouters, startMs, endMs);
        logger.info("getPureMplsTrafficOnMplsInterface:: totalTraffic={} totalLowPriTraffic={} totalInternetTraffic={}totalInternetLowPriTraffic={}",
                totalTraffic, totalLowPriTraffic, totalInternetTraffic, totalInternetLowPriTraffic);
        return totalTraffic - totalLowPriTraffic - totalInternetTraffic + totalInternetLowPriTraffic;
    }

    private long getTotalMplsTraffic(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        String wanRoutersStr = getCommaSeparatedString(wanRouters);

        String query = String.format(QUERY_TOTAL_MPLS, wanRoutersStr);

         return getSumValue(startMs, endMs, query);
    }

    /**
     * Wraps each value in single quotes padded with spaces and joins them with commas, so {a, b}
     * gives " 'a' , 'b' " in the collection's iteration order; an empty collection gives an empty
     * string.
     */
    private static String getCommaSeparatedString(Collection<String> collections) {
        List<String> parts = new ArrayList<>();
        for (String router : collections) {
            parts.add(String.format(" '%s' ", router));
        }
        return String.join(",", parts);
    }

    private long getTotalInternetTrafficOnMpls(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        String wanRoutersStr = getCommaSeparatedString(wanRouters);

        String query = String.format(QUERY_INTERNET_MPLS, wanRoutersStr);

        return getSumValue(startMs, endMs, query);
    }

    private long getTotalLowPriInternetTrafficOnMpls(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        String wanRoutersStr = getCommaSeparatedString(wanRouters);

        String query = String.format(QUERY_LOW_PRI_INTERNET_MPLS, wanRoutersStr);

        return getSumValue(startMs, endMs, query);
    }

    private long getTotalLowPriTrafficOnMpls(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        String wanRoutersStr = getCommaSeparatedString(wanRouters);

        String query = String.format(QUERY_LOW_PRI_MPLS, wanRoutersStr);

        return getSumValue(startMs, endMs, query);
    }

    /**
     * Same flow as getAverageValue but reads the SUM entry; note the query comes last here but
     * first there.
     */
    private long getSumValue(long startMs, long endMs, String query) throws Exception {
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, null, getQueryContext(startMs, endMs)).get();

        if (queryResult == null || NullOrEmpty.isTrue(queryResult.aggregates)) {
            return DEFAULT_NOT_SET;
        }

        for (AggregateSeries.Data aggData : queryResult.aggregates.values()) {
            if (aggData.aggs.containsKey(SUM_KEY)) {
                double val = ((Number) (aggData.aggs.get(SUM_KEY))).doubleValue();
                // A value of exactly -1.0 is treated as no data and maps to 0.
                if (val == -1.0) {
                    return DEFAULT_NOT_SET;
                }
                return (long) Math.ceil(val);
            }
        }
        return DEFAULT_NOT_SET;
    }

    private long getTotalInternetTraffic(Set<String> wanRouters, long startMs, long endMs) throws Exception {
        String wanRoutersStr = getCommaSeparatedString(wanRouters);

        String query = String.format(QUERY_TOTAL_INTERNET, wanRoutersStr);

        return getSumValue(startMs, endMs, query);
    }

    /**
     * A filter-only context in UTC marked as a program query, with facets off; both
     * epoch-millisecond bounds become UTC DateTimes.
     */
    private static QueryContext getQueryContext(long startMs, long endMs) {
        QueryContext context = QueryContext.createFilterOnlyContext(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setTimeRange(new TimeRange(new DateTime(startMs, DateTimeZone.UTC), new DateTime(endMs, DateTimeZone.UTC)));
        context.setIncludeFacets(false);
        return context;
    }

    public final boolean isFlowEnabledForWanRouter(String ip, long startMs, long endMs) throws Exception {
        // The same quoted value fills both placeholders, so a reporter matches on name or on IP
        // address.
        String query = String.format(QUERY_NETFLOW_REPORTER, "'" + ip + "'", "'" + ip + "'");
        List<ModelKey> modelKeysByQuery = getModelKeysByQuery(query, startMs, endMs);
        // True when the search returned at least one document.
        return NullOrEmpty.isFalse(modelKeysByQuery);
    }

    public final boolean hasUplinkInterfaces(ModelKey modelKey, ISwitchPort.UsageType usageType, long startMs, long endMs) throws Exception {
        // Formats the ModelKey object itself, where the average queries use getKey().
        String query = String.format(QUERY_UPLINK_INTERFACES, modelKey, usageType.getValue());
        List<ModelKey> modelKeysByQuery = getModelKeysByQuery(query, startMs, endMs);
        return NullOrEmpty.isFalse(modelKeysByQuery);
    }

    private List<ModelKey> getModelKeysByQuery(String query, long startMs, long endMs) throws Exception {
        // Only the result's document ids are used, converted back to model keys.
        SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, null, getQueryContext(startMs, endMs)).get();
        return DocIds.toMks(queryResult.getDocIds());
    }

    /**
     * Each query here takes the in-list built by getCommaSeparatedString for its single
     * placeholder.
     */
    private static final String QUERY_AVG_MPLS_TRAFFIC_RATE_FOR_DEVICES = "avg(series(sum(net.usage.rate.average.kiloBitsPerSecond))) of Switch Port where usageType = 'MPLS' and device.modelkey in ( %s )";
    private static final String QUERY_AVG_INTERNET_TRAFFIC_RATE_FOR_DEVICES = "avg(series(sum(net.usage.rate.average.kiloBitsPerSecond))) of Switch Port where usageType = 'INTERNET' and device.modelkey in ( %s )";
    /**
     * The byte-sum queries run against device interface services and filter on the interface usage
     * type, where the rate queries use switch ports.
     */
    private static final String QUERY_TOTAL_INTERNET = "sum(net.serviceTotalBytes.delta.summation.bytes) of Device Interface Service where deviceInterface.usageType = 'INTERNET' and device.modelkey in ( %s )";
    private static final String QUERY_TOTAL_MPLS = "sum(net.serviceTotalBytes.delta.summation.bytes) of Device Interface Service where deviceInterface.usageType = 'MPLS' and device.modelkey in ( %s )";
    private static final String QUERY_LOW_PRI_MPLS = "sum(net.serviceLowPriorityTotalBytes.delta.summation.bytes) of Device Interface Service where deviceInterface.usageType = 'MPLS' and device.modelkey in ( %s )";
    /**
     * Adds a public IP filter to the MPLS byte total, giving the internet share carried on MPLS.
     */
    private static final String QUERY_INTERNET_MPLS = "sum(net.serviceTotalBytes.delta.summation.bytes) of Device Interface Service where PublicIp = true and deviceInterface.usageType = 'MPLS' and device.modelkey in ( %s )";
    private static final String QUERY_LOW_PRI_INTERNET_MPLS = "sum(net.serviceLowPriorityTotalBytes.delta.summation.bytes) of Device Interface Service where publicIp = true and deviceInterface.usageType = 'MPLS' and device.modelkey in ( %s )";
    private static final String QUERY_MPLS_UTIL = "avg(series(avg(net.utilization.absolute.latest.percent))) of switch port where usageType = 'MPLS' and device.modelkey in ( %s )";
    private static final String QUERY_INTERNET_UTIL = "avg(series(avg(net.utilization.absolute.latest.percent))) of switch port where usageType = 'INTERNET' and device.modelkey in ( %s )";
    /**
     * Both placeholders take the same quoted value.
     */
    private static final String QUERY_NETFLOW_REPORTER = "NetFlow Reporter where (name in (%s) or ip.ipAddress in (%s)) and flowEnabled = true";
    private static final String QUERY_UPLINK_INTERFACES = "switch port where device.modelKey = '%s' and usageType = '%s'";

    /**
     * Stores the site set reference passed in, so getSites returns that same set.
     */
    public static class RegionInfo {
        private final String name;
        private final Set<SiteInfo> sites;

        public RegionInfo(String name, Set<SiteInfo> sites) {
            this.name = name;
            this.sites = sites;
        }

        public String getName() {
            return name;
        }

        public Set<SiteInfo> getSites() {
            return sites;
        }
    }

    /**
     * The device set may be shared with another SiteInfo of the same name in a different region,
     * as built by buildRegionInfoMap.
     */
    public static class SiteInfo {
        private final String name;
        private final Set<ModelKey> devices;

        public SiteInfo(String name, Set<ModelKey> devices) {
            this.name = name;
            this.devices = devices;
        }

        public String getName() {
            return name;
        }

        public Set<ModelKey> getDevices() {
            return devices;
        }
    }
}
