/*
 * On each scheduled run, asks the NSX-T manager node data of every customer to refresh and return
 * the (DVS, host) id pairs that need recomputing. For each pair whose host canonical object
 * exists, a HOST_PORT_MODIFIED DvsTrigger is added to the queue shared with
 * VeriflowVsphereService. The service then computes once for all customers together, and only if
 * at least one trigger was queued. doStart must run first, since it creates the queue and the
 * service. Unlike the stream program, no size or time threshold applies here.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.vf.DvsTrigger;
import com.pelvanix.programs.vf.DvsTriggerType;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowVsphereTimedProgram extends BaseSDMProcessor {
  private static final Logger logger = LoggerFactory.getLogger(VeriflowVsphereTimedProgram.class.getName());

  private BlockingQueue<DvsTrigger> queue;
  private VeriflowVsphereService veriflowVsphereService;

  @Override
  public boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }
    queue = new LinkedBlockingDeque<DvsTrigger>();
    veriflowVsphereService = new VeriflowVsphereService(configStore, dataModel,
        policyManager, executor, changeEventQueue, queue);
    return true;
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
    logger.info("scheduledExecute() invoked..");
    List<SelfDescribingMessageDO> outSdms = new ArrayList<>();

    // Refresh caches
    long currentTimeMillis = Clock.instance().getCurrentTimeMillis();

    // The customer list is a future and this blocks until it completes.
    Iterable<Integer> cids = configStore.getCustomerStore().listCustomers().get();
    boolean compute = false;
    for (int cid : cids) {
      // The left value of each pair is the DVS id and the right value is the host id, as the
      // ModelKey calls below show.
      Set<Pair<Long, Long>> dvsHostPair = VeriflowNsxTMpNodesData.getInstance(cid, configStore).
          refresh(executor);
      logger.info("dvs host pairs to be re-computed {} ", dvsHostPair);
      for (Pair<Long, Long> dvsHost : dvsHostPair) {
        // Each lookup blocks. A null result means there is no canonical host at that time, and the
        // pair is skipped without a trigger.
        HostData hostData = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore,
            ModelKey.create(cid, ObjectType.HOST.getNumber(), dvsHost.getRight()), HostData.class,
            currentTimeMillis).get();
        if (hostData != null) {
          ModelKey dvsMk = ModelKey.create(cid, ObjectType.DVS.getNumber(), dvsHost.getLeft());
          queue.add(DvsTrigger.newBuilder()
              .setDvsMk(dvsMk.getKey())
              .setHost(hostData.getVendorId())
              .setTriggerType(DvsTriggerType.HOST_PORT_MODIFIED).build());
          // Setting the flag here, rather than computing per customer, gives at most one
          // computation per run and none when nothing was queued.
          compute = true;
        }
      }
    }

    if (compute) {
      veriflowVsphereService.doComputation(currentTimeMillis, outSdms);
    }

    // The result is always present and is empty when no computation ran.
    return Optional.of(ImmutableList.copyOf(outSdms));
  }
}
