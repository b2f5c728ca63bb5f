/*
 * Takes DPI messages that carry HTTP records, either as entities handed to transform or as raw
 * message bytes given to process, and turns each record into an HttpRow. Each row gets lookup
 * domains, endpoint IP, NAT, NIC or subnet data, computed properties and names from the
 * per-customer flow store cache, and all of a message's rows are then handed to the CH batch
 * inserter in one call. doStart must finish successfully before any processing, because it builds
 * the flow store, the domain helpers and the lookup service that processDpiRecords relies on.
 * postShutdown tears down the shared singletons that doStart obtained.
 */
package com.pelvanix.programs.dpi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.Tracer;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.ipfix.ApplicationType;
import com.pelvanix.ipfix.DpiInfo;
import com.pelvanix.ipfix.Http;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.core.system.diff.ProtoMessageDiffer;
import com.pelvanix.model.core.utils.PortInfoHelper;
import com.pelvanix.model.dpi.DpiCoreEntity;
import com.pelvanix.model.flow.base.WorkloadDomain;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.core.PolicyManagerGuidCreator;
import com.pelvanix.programs.flow.DnsMapping;
import com.pelvanix.programs.flow.EipCache;
import com.pelvanix.programs.flow.FlowDiffProcessor;
import com.pelvanix.programs.flow.FlowStoreProgramHelper;
import com.pelvanix.programs.flow.IpMembershipIndex;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.programs.flow.VMSecurityCache;
import com.pelvanix.programs.flow.lookup.FlowAttributeBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.FlowDomainBasedLookupDomainFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainFinder;
import com.pelvanix.programs.flow.lookup.LookupDomainService;
import com.pelvanix.programs.flow.store.FlowStoreFieldGroupKey;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.query.FlowProviderViaQuery;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.servicemgmt.dnsrequest.DnsRequestStore;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.FlowStoreCache;
import com.pelvanix.storage.flowstore.FlowStoreDpiEnrichhelper;
import com.pelvanix.storage.flowstore.IpTagsHelper;
import com.pelvanix.storage.flowstore.dpi.CHRow;
import com.pelvanix.storage.flowstore.dpi.HttpRow;
import com.pelvanix.storage.flowstore.model.MinEndpointIPEntity;
import com.pelvanix.storage.flowstore.model.MinModelKey;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store program for DpiCoreEntity whose DpiInfo records are written to the CH batch inserter
 * rather than through the base class's data-object path.
 */
public class DpiStoreProgram extends GenericStoreConfigProgram<DpiCoreEntity> {

  protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  /**
   * Static, so one fixed-size executor is shared by every instance of this program.
   */
  private static final ListeningExecutorService pool =
      PelvanixExecutors.instance().getFixedSizeExecutor("flow-store-program-exec");

  /**
   * May still be null after doStart if getInstance failed there; storeToCh retries the lookup.
   */
  private CHBatchInserter chBatchInserter;
  private IpTagsHelper ipTagsHelper;
  private ConfigStore.IpMetadataStore ipMetadataStore;
  private IpMembershipIndex ipMembershipIndex;
  private DnsMapping dnsMapping;
  private EipCache eipCache;
  private FlowStoreDpiEnrichhelper dataEnrichHelper = new FlowStoreDpiEnrichhelper();
  private Layer3DomainHelper l3DomainHelper;
  private LookupDomainFinder lookupDomainService;
  private ReporterCache reporterCache;
  private SDWanFlowHelperCache sdwanHelper;
  private FlowStoreProgramHelper storeHelper;
  private PolicyManagerGuidCreator policyManagerGuidCreator;
  private VMSecurityCache vmSecurityCache;
  /**
   * Assigned only in doStart; processDpiRecords dereferences it, so it must be set before any
   * record is processed.
   */
  public FlowStore flowStore;


  /**
   * Static executor handed to IpMembershipIndex.get in doStart and shared by all instances.
   */
  private static final ListeningExecutorService ipMembershipPool =
      PelvanixExecutors.instance().getFixedSizeExecutor("flow-store-program-ip-membership-exec");
  private PortInfoHelper portInfoHelper;

  private static final Set<FlowStoreFieldGroupKey> fieldGroupKeys = EnumSet.allOf(FlowStoreFieldGroupKey.class);



  /**
   * Incremented by the HTTP record count of each payload before the empty check, so empty payloads
   * add zero.
   */
  private static final String SDM_TYPE =
      PelvanixMetrics.createMetricName(DpiStoreProgram.class, "triggerCount"); // number of records in SDM
  /**
   * Metric name with an empty suffix; "processorConsumption" is appended to it to name the counter
   * of elapsed milliseconds.
   */
  private static final String classPrefix = PelvanixMetrics.createMetricName(DpiStoreProgram.class, "");
  

  /**
   * Runs the base start first and stops at its first false, then checks the DPI feature flag. A
   * disabled flag or a failing check returns false before any helper is built.
   */
  @Override
  public boolean doStart() {

    boolean retVal = super.doStart();
    if (!retVal)
      return false;

    try {
      // The flag is read for id 0, not for a particular customer.
      boolean isDpiEnabled = featureManager.isFeatureEnabled(0, ObjectInfo.FeatureType.DPI);
      if (!isDpiEnabled) {
        logger.info("Dpi store program is disabled");
        return false;
      }
    } catch (Exception e) {
      logger.error("Couldn't figure out feature flag for dpi", e);
      return false;
    }


    // A failure here is only logged; storeToCh gets the inserter again on the next batch.
    try {
      chBatchInserter = CHBatchInserter.getInstance();
    } catch (Exception e) {
      logger.error("Couldn't initialize chBatchInserter", e);
    }
    
    // A failure is only logged and ipMetadataStore stays null.
    try {
      ipMetadataStore = configStore.getIpMetadataStore();
    } catch (Exception e) {
      logger.error("Couldn't initialize ipMetadataStore", e);
    }

    this.portInfoHelper = PortInfoHelper.get("port_info.configuration");
    this.eipCache = EipCache.instance(configStore);
    this.ipTagsHelper = IpTagsHelper.get(configStore, IpTagsHelper.DEFAULT_REFRESH_SECS);
    try {
      // Unlike the other failures, an error here is rethrown as an unchecked exception instead of
      // returning false.
      this.ipMembershipIndex = IpMembershipIndex.get(ConfigStoreFactory.getInstance().getOrCreateUncachedStore(configStoreType), ipMembershipPool);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
    dnsMapping = DnsMapping.getInstance(configStore, DnsRequestStore.instance(configStore), dataModel);
    l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
    lookupDomainService =
        LookupDomainService.getInstance(l3DomainHelper, new FlowAttributeBasedLookupDomainFinder(l3DomainHelper),
            new FlowDomainBasedLookupDomainFinder(configStore, l3DomainHelper));
    reporterCache = ReporterCache.getInstance(configStore);
    sdwanHelper = SDWanFlowHelperCache.getInstance(configStore, reporterCache, l3DomainHelper);
    // The closure limit is read from policy with a default of 1 and narrowed to int.
    storeHelper = new FlowStoreProgramHelper(configStore, new ProtoMessageDiffer(), new FlowDiffProcessor(dataModel),
        policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.PROTECTION.value,
            IPolicyManager.PROPERTY.MAX_ALLOWED_FLOW_CLOSURE.value, 1L).intValue(), logger);
    policyManagerGuidCreator = new PolicyManagerGuidCreator();
    vmSecurityCache = VMSecurityCache.getInstance(configStore);

    // Built last, so a false return here still leaves every helper above initialised.
    try {
    	SearchUtils searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true);
    	// FlowStore is built on the uncached config store; a failure is logged and start returns
    	// false.
    	flowStore = FlowStore.instance(ConfigStoreFactory.getInstance().getOrCreateUncachedStore(configStoreType), new FlowProviderViaQuery(searchUtils),
    			FlowStore.getDefaultConfig(), "dpiprogram");
    } catch (Exception e) {
        logger.error("Couldn't initialize flowStore", e);
        return false;
    }

    return true;
  }

  /**
   * Picks the flow's L3 domain and then the workload lookup domain. A source workload domain of -1
   * means none was reported, so the customer's default domain is used; any other value, e.g. 5, is
   * cast to char and resolved against the L3 domain for that unique identity at time ts. The
   * lookup service then receives the flow's workload domain (possibly null), that L3 domain and
   * both IPs.
   */
  private Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> getWorkloadLookupDomain(int cid, long ts,
      Http.HttpKey key) throws Exception {
    ModelKey flowDomain;
    if (key.getSrcWorkloadDomain() != -1) {
      flowDomain = l3DomainHelper.getL3ForUniqueIdentity(cid, ts, (char) key.getSrcWorkloadDomain());
    } else {
      flowDomain = l3DomainHelper.getDefaultDomain(cid);
    }
    return Pair.of(flowDomain, lookupDomainService.getLookupDomain(cid, ts,
        new LookupDomainFinder.FlowContextData(getWorkloadDomainFromFlowInfo(key), flowDomain, key.getSrcIp(), key.getDstIp())));
  }

  /**
   * Builds a WorkloadDomain only when both sides are non-zero and returns null otherwise. For
   * example, source 3 with destination 0 gives null, while source -1 with destination 3 still
   * builds one because -1 is non-zero.
   */
  public static WorkloadDomain getWorkloadDomainFromFlowInfo(Http.HttpKey flowInfo) {
    if (flowInfo.getSrcWorkloadDomain() != 0 && flowInfo.getDstWorkloadDomain() != 0) {
      WorkloadDomain workloadDomain = WorkloadDomain.newBuilder()
          .setDstWorkloadDomain(flowInfo.getDstWorkloadDomain())
          .setSrcWorkloadDomain(flowInfo.getSrcWorkloadDomain()).build();
      return workloadDomain;
    }
    return null;
  }


  /**
   * Returns null for an empty DpiInfo. Otherwise it returns the entity's data object even when
   * processDpiRecords throws, because that exception is logged and swallowed.
   */
  @Override
  protected List<IEntity> transform(DpiCoreEntity newObj, int cid, List<SelfDescribingMessageDO> sdms) {
    List<IEntity> canonical = new ArrayList<>();
    DpiInfo dpiInfo = (DpiInfo) newObj.getVendorObject();
    PelvanixMetrics.counter(SDM_TYPE, PelvanixMetrics.DD_REPORTER).inc(dpiInfo.getHttpRecordCount());
    if ((dpiInfo).getHttpRecordCount() == 0) {
      logger.warn("ignoring empty flows proto object");
      return null;
    }
    long startTime = System.currentTimeMillis();
    try {
      processDpiRecords(cid, dpiInfo);
    } catch (Exception e){
      logger.error("Got exception", e);
    }
    long endTime = System.currentTimeMillis();
    Tracer.tee(logger, "DpiStoreProgram:complete for http records={}, wall_time={} elapsed_time={} ms, Thread={}",
        dpiInfo.getHttpRecordCount(), endTime, (endTime - startTime), Thread.currentThread().getName());
    PelvanixMetrics.counter(classPrefix + "processorConsumption", PelvanixMetrics.DD_REPORTER).inc(endTime - startTime);

    // Supplies the data object as the only canonical entity; doStoreDataObjects below does not
    // store it.
    canonical.add(newObj.getDataObject());
    return canonical;
  }

  /**
   * Parses the message bytes and processes each payload for the message's customer id. One
   * exception, from parsing or from processing, ends the loop, so later payloads in that message
   * are dropped and the error is only logged.
   */
  public void process(String key, byte[] message) {
    try {
      SelfDescribingMessageDO sdm = SelfDescribingMessageDO.parseFrom(message);
      int cid = sdm.getCustomerId();
      for (ByteString payload : sdm.getPayloadsList()) {
        DpiInfo dpiInfo = DpiInfo.parseFrom(payload);
        PelvanixMetrics.counter(SDM_TYPE, PelvanixMetrics.DD_REPORTER).inc(dpiInfo.getHttpRecordCount());
        // An empty payload is skipped, and later payloads in the same message are still
        // processed.
        if ((dpiInfo).getHttpRecordCount() == 0) {
          logger.warn("ignoring empty flows proto object");
          continue;
        }
        long startTime = System.currentTimeMillis();
        processDpiRecords(cid, dpiInfo);
        long endTime = System.currentTimeMillis();
        Tracer.tee(logger, "DpiStoreProgram:complete for http records={}, wall_time={} elapsed_time={} ms, Thread={}",
            dpiInfo.getHttpRecordCount(), endTime, (endTime - startTime), Thread.currentThread().getName());
        PelvanixMetrics.counter(classPrefix + "processorConsumption", PelvanixMetrics.DD_REPORTER).inc(endTime - startTime);
      }
    } catch (Exception e) {
      logger.error("Got exception", e);
    }

  }

  // Enriches each HTTP record with endpoint, NIC, subnet and name details and hands the rows to the batch inserter.
  public void processDpiRecords(int cid, DpiInfo dpiRecords) throws Exception {

    // One cache per customer; it is compacted and summarized after every row of this DpiInfo has
    // been stored.
    FlowStoreCache flowCache = flowStore.getCache(cid);
    long startTime = System.currentTimeMillis();
    ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    List<CHRow> httpRows = new ArrayList<>();
    long nameFetchTime = 0;
    for (Http httpRecord : dpiRecords.getHttpRecordList()) {
      logger.debug("HttpRecord: {}", JsonFormat.printToString(httpRecord));
      // A record with timestamp 0 is skipped entirely, yet it still counts in the request summary,
      // which uses the full record count.
      long ts = httpRecord.getInfo().getTimeStamp();
      if (ts == 0) {
        continue;
      }
      Http.HttpInfo info = httpRecord.getInfo();
      Http.HttpKey key = httpRecord.getKey();
      Pair<ModelKey, LookupDomainFinder.WorkloadLookupDomain> flowDomainAndWorkloadDomain =
          getWorkloadLookupDomain(cid, ts, key);
      // Only the lookup domain half of the pair is used; the L3 flow domain on the left is not
      // read here.
      LookupDomainFinder.WorkloadLookupDomain lookupDomain = flowDomainAndWorkloadDomain.getRight();
      // Row fields come from the record key plus the source and destination lookup domains found
      // above.
      HttpRow httpRow= new HttpRow(cid, ts, key.getSrcIp(), key.getDstIp(), key.getPort(), lookupDomain.srcLookupDomain,
          lookupDomain.dstLookupDomain, key.getHost(), key.getPath(), key.getMethod());

      // endpoint IP entity for each side
      MinEndpointIPEntity sEip = FlowStoreDpiEnrichhelper.getEip(cid, true, ts, httpRow, flowCache);
      MinEndpointIPEntity dEip = FlowStoreDpiEnrichhelper.getEip(cid, false, ts, httpRow, flowCache);
      // NAT status for each side
      FlowStoreDpiEnrichhelper.NatStatus snatStatus = FlowStoreDpiEnrichhelper.getNatStatusForIp(cid, flowCache, httpRow, ts, true);
      FlowStoreDpiEnrichhelper.NatStatus dnatStatus = FlowStoreDpiEnrichhelper.getNatStatusForIp(cid, flowCache, httpRow, ts, false);
      // Set to true only when selectNic returns null. A NAT IP or a NIC with oid -1 leaves it
      // false, so that side skips subnet enrichment.
      boolean srcIpPhysical = false;
      // For a NAT rule IP the NIC lookup is skipped and only the VM bound to that IP is filled in.
      if (snatStatus == FlowStoreDpiEnrichhelper.NatStatus.USED_IN_NAT_RULE) {
        //set the Vm field if a VM is bound to this Nat IP.
        FlowStoreDpiEnrichhelper.setVmForNatIp(cid, flowCache, httpRow, ts, true);
      } else {
        MinModelKey sNic = FlowStoreDpiEnrichhelper.selectNic(flowCache, sEip, httpRow, true, ts);
        if (sNic != null && sNic.oid != -1) {
          FlowStoreDpiEnrichhelper.denormNic(sNic, httpRow, true, ts, flowCache, logger);
        }
        srcIpPhysical = (sNic == null);
      }
      boolean dstIpPhysical = false;
      if (dnatStatus == FlowStoreDpiEnrichhelper.NatStatus.USED_IN_NAT_RULE) {
        FlowStoreDpiEnrichhelper.setVmForNatIp(cid, flowCache, httpRow, ts, false);
      } else {
        MinModelKey dNic = FlowStoreDpiEnrichhelper.selectNic(flowCache, dEip, httpRow, false, ts);
        if (dNic != null && dNic.oid != -1) {
          FlowStoreDpiEnrichhelper.denormNic(dNic, httpRow, false, ts, flowCache, logger);
        }
        dstIpPhysical = (dNic == null);
      }

      // Subnet data is added only for a side with no NIC, which is treated as a physical endpoint.
      if(srcIpPhysical) {
        FlowStoreDpiEnrichhelper.enrichSubnetInfo(flowCache, httpRow, ts, sEip, true);
      }
      if(dstIpPhysical) {
        FlowStoreDpiEnrichhelper.enrichSubnetInfo(flowCache, httpRow, ts, dEip, false);
      }
      // Uses the IP tags and port info helpers loaded in doStart.
      httpRow.computeProps(ipTagsHelper, portInfoHelper);
      // Name enrichment is timed on its own and summed over all records for the log line after the
      // loop.
      long startName = System.currentTimeMillis();
      FlowStoreDpiEnrichhelper.enrichNames(flowCache, httpRow);
      long endName = System.currentTimeMillis();
      nameFetchTime += (endName - startName);
      httpRow.responseLength = info.getResponseLength();
      httpRow.requestLength = info.getRequestLength();
      httpRow.rtt = info.getRtt();
      // Number of aggregated records folded into this HTTP record.
      httpRow.count = httpRecord.getAggrRecordsCount();
      // Status types are parsed as integers into a set, so "200", "200", "404" gives {200, 404}. A
      // non-numeric type throws, which aborts the whole DpiInfo before storeToCh, so none of its
      // rows are stored.
      httpRow.status=  info.getStatusList().stream().map(item -> Integer.parseInt(item.getType())).collect(Collectors.toSet());
      // Duplicates collapse through the set, and the order of the resulting array is not defined.
      httpRow.referrer=  info.getRefererList().stream().map(item -> item.getType()).collect(Collectors.toSet()).toArray(new String[0]);
      httpRow.userAgent=  info.getUserAgentList().stream().map(item -> item.getType()).collect(Collectors.toSet()).toArray(new String[0]);
      httpRows.add(httpRow);
    }
    // All rows go in one batch after the loop; if every record had timestamp 0 the list is empty.
    storeToCh(httpRows);
    flowCache.compact();
    long endTime = System.currentTimeMillis();
    logger.info("Name fetch time taken = {} out of {}", nameFetchTime, endTime - startTime);
    // Both duration arguments are the same elapsed time, and the count includes any skipped
    // records.
    FlowStore.RequestSummary summary = new FlowStore.RequestSummary(dpiRecords.getHttpRecordCount(), endTime-startTime, endTime-startTime);
    flowCache.summarize(summary);
    Tracer.tee(logger, "Flow store cache run summary : {}", summary.toString());


  }


  /**
   * Fetches the inserter lazily when doStart could not, and lets any insertion exception reach the
   * caller.
   */
  protected void storeToCh(List<CHRow> httpRows) throws Exception {
    if (chBatchInserter == null) {
      chBatchInserter = CHBatchInserter.getInstance();
    }
    logger.info("Starting insertion to ch for {} rows", httpRows.size());
    long t = System.currentTimeMillis();
    // Rows are tagged with the HTTP application type so the inserter can route them.
    chBatchInserter.addBatch(ApplicationType.HTTP, httpRows);
    logger.info("Finished insertion to ch for {} rows. Time taken = {} ms", httpRows.size(), System.currentTimeMillis() - t);
  }

  /**
   * Releases the shared singletons and stops the DNS mapping that doStart obtained.
   */
  @Override
  public void postShutdown() {
    IpMembershipIndex.destroy();
    LookupDomainService.destroy();
    dnsMapping.stop();
    ReporterCache.destroy();
    SDWanFlowHelperCache.destroy();
    VMSecurityCache.destroy();
  }

  /**
   * Tells the base class to take its vendor-entity store path, which here goes to
   * storeVendorEntity below.
   */
  @Override
  protected boolean shouldStoreVendorEntity() {
    return true;
  }

  /**
   * DPI entities carry no manager reference.
   */
  @Override
  protected Reference getManagerRef(DpiCoreEntity newObj, int customerId) {
    return null;
  }

  @Override
  protected void storeVendorEntity(DpiCoreEntity entity, String propertyName, long timestamp, ConfigKey key) {

  }

  @Override
  protected DpiCoreEntity createCoreEntityInstance() {
    return new DpiCoreEntity();
  }

  /**
   * Reports the vendor type as the string form of VendorType.unknown.
   */
  @Override
  protected String getVendorType() {
    return String.valueOf(VendorType.unknown);
  }

  /**
   * Stores nothing and returns false; the records reach storage through processDpiRecords, which
   * transform calls.
   */
  @Override
  protected boolean doStoreDataObjects(List<IEntity> entities, int customerId, List<SelfDescribingMessageDO> sdms,
      DpiCoreEntity newObj) {
    return false;
  }

}
