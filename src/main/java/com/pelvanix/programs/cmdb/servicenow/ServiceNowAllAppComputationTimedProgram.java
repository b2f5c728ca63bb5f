/*
 * On each scheduled run, loops over every customer, loads the latest ServiceNow manager records
 * for that customer from the config store, and emits one dedup app-compute SDM per application in
 * each manager's inventory. SDMs for all customers go into one list that is returned at the end.
 * Any failure while listing customers or loading managers is logged and rethrown, so a run returns
 * either every customer's SDMs or none.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This timer based program will trigger app computation for all applications in the inventory of every
 * ServiceNow manager
 *
 */
public class ServiceNowAllAppComputationTimedProgram extends BaseSDMProcessor {

  private static final Logger logger = LoggerFactory.getLogger(ServiceNowAllAppComputationTimedProgram.class.getName());


  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

    // The parent's scheduled work runs first; its return value is dropped, and only this program's
    // SDMs are returned.
    super.scheduledExecute();
    logger.info("Starting ServiceNow all application computation program");
    List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
    try {
      for (int customerId : configStore.getCustomerStore().listCustomers().get()) {
        Stopwatch stopWatch = Stopwatch.createStarted();

        List<ServiceNowManager> managers = new ArrayList<>();
        ConfigStoreUtils.retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(), ObjectType
            .SNOW_MANAGER.getNumber(), ServiceNowManager.class, customerId).forEach(managers::add);
        for (ServiceNowManager manager : managers) {
          if (NullOrEmpty.isFalse(manager.getApplicationInventory())) {
            // Each manager's SDMs are collected into a set first, so equal SDMs within one manager
            // collapse, but duplicates across managers or customers still reach retSdms.
            retSdms.addAll(manager.getApplicationInventory().stream().map(appEntity ->
                ServiceNowProgramUtils.generateAppComputeDedupSDM(appEntity.getModelKey().toMkProto(),
                    this.getClass().getCanonicalName())).collect(Collectors.toSet()));
          }
        }
        logger.info("Time taken for ServiceNow all application computation program program for customer id {} is {} ms",
            customerId, stopWatch.stop().elapsed(TimeUnit.MILLISECONDS));
      }
    } catch (Exception e) {
      logger.error("Could not generate SDMs for ServiceNow app application computation", e);
      // propagate rethrows, wrapping a checked exception in a RuntimeException, so the return
      // below runs only when every customer succeeded.
      Throwables.propagate(e);
    }
    return Optional.of(ImmutableList.copyOf(retSdms));
  }

}
