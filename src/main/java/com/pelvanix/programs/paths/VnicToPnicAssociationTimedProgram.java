/*
 * Handles one message holding a host key and links that host's vnics to physical switch ports by
 * MAC address. It first fills two MAC-to-switch-port multimaps: one from Force10 MXL10 L3 switches
 * and one from fabric interconnects. Both are read through one session pinned to the current clock
 * time. It then walks the host's virtual machines to their vnics and starts one association
 * function per vnic for each non-empty map, passing the shared session, map and executor. Finally
 * it blocks until the combined future completes. Every return is Optional.absent(), so the caller
 * never receives output messages.
 */
package com.pelvanix.programs.paths;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FabricInterconnectSwitchDeviceRuntime;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.MacAddressTable;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.paths.functions.CiscoUCSVnicToPnicAssociationFunction;
import com.pelvanix.programs.paths.functions.Force10VnicToPnicAssociationFunction;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Associates Vnic to Pnic
 */
public class VnicToPnicAssociationTimedProgram extends BaseSDMProcessor {

    public VnicToPnicAssociationTimedProgram() {
    }

    /**
     * Returns absent on every path. Failures before the vnic traversal are logged and end
     * processing quietly, while a failure while waiting on the association futures is rethrown
     * unchecked.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO sdm) {
        logger.info("VnicToPnicAssociation Computation Message Type {}", sdm.getType());
        // Exactly one payload is accepted; zero or several payloads end processing before any
        // store access.
        if (sdm.getPayloadsCount() > 1 || sdm.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", sdm.getPayloadsCount());
            return Optional.absent();
        }

        ByteString payload = sdm.getPayloads(0);
        KeyMessage keyMessage = null;

        try {
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
        }

        // The host key's customer id scopes both switch lookups below.
        ModelKey hostModelKey = ModelKey.create(keyMessage.getKey());

        int customerId = hostModelKey.getCustomerId();

        Stopwatch stopwatch = Stopwatch.createStarted();

        logger.info("Processing Vnic to Pnic Association Computation message for host {}", hostModelKey.getKey());

        // This single session is shared by map population, the graph traversal and every
        // association function, so all of them read the same point in time.
        ISession source = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), this.changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(source);
        ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

        ModelGraph modelGraph = new ModelGraph(source, StoreProgramLibrary.schema);

        // Both maps are synchronized because the MXL10 map is filled inside a mapper running on
        // the executor, and both maps are handed to association functions that also receive the
        // executor.
        Multimap<String, Reference> fiMacToSPMap = Multimaps.synchronizedMultimap(HashMultimap.<String, Reference>create());
        Multimap<String, Reference> mxl10MacToSPMap = Multimaps.synchronizedMultimap(HashMultimap.<String, Reference>create());

        // MXL10 population runs before FI population. An exception escaping either one abandons
        // this host. MXL10 errors raised inside the mapper are logged there and do not reach this
        // catch.
        try {
            populateMacToSPMapforMXL10Switches(source, sessionUtils, ec, customerId, mxl10MacToSPMap);
            populateFIToSPMap(source, customerId, fiMacToSPMap);
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
        }

        logger.info("Populated macToSP mapping from Fabric Interconnect devices, # of entries = {}", fiMacToSPMap.size());
        logger.info("Populated macToSP mapping from MXL10 devices, # of entries = {}", mxl10MacToSPMap.size());

        // With both maps empty no vnic MAC can match, so the traversal is skipped.
        if(fiMacToSPMap.isEmpty() && mxl10MacToSPMap.isEmpty()){
            logger.info("Mac to SwitchPort Mapping is empty for MXL10Switches and FIs...");
            return Optional.absent();
        }

        // Walks host → virtualMachines → vnics. Each element reached is cast to Vnic below.
        Processor<Vertex, ModelVertex> processor = new PathProcessorBuilder(modelGraph)
                .start(hostModelKey.getKey()).rel("virtualMachines.vnics").build();

        List<Future<Void>> futureList = new ArrayList<Future<Void>>();

        while (processor.hasNext()) {
            IEntity entity = processor.next().getRawElement();

            // Each vnic gets up to two futures, one per non-empty map. For example, three vnics
            // with both maps filled give six futures.
            if (!fiMacToSPMap.isEmpty()) {
                CiscoUCSVnicToPnicAssociationFunction associationFunction = new CiscoUCSVnicToPnicAssociationFunction(source, (Vnic) entity, fiMacToSPMap, executor);
                futureList.add(associationFunction.computePnicAssociation());
            }

            if (!mxl10MacToSPMap.isEmpty()) {
                Force10VnicToPnicAssociationFunction associationFunction = new Force10VnicToPnicAssociationFunction(source, (Vnic) entity, mxl10MacToSPMap, executor);
                futureList.add(associationFunction.computePnicAssociation());
            }
        }

        if (!futureList.isEmpty()) {
            Future finalF = FutureUtils.successfulAsList(futureList);
            //Wait for all future to complete.
            try {
                // The infinite timeout blocks this thread until the combined future finishes. Any
                // exception is logged and rethrown through Throwables.propagate.
                Await.result(finalF, scala.concurrent.duration.Duration.Inf());
            } catch (Exception ex) {
                logger.error("Exception occured while associating vnics to pnics.", ex);
                throw Throwables.propagate(ex);
            }
        }

        stopwatch.stop();

        logger.info("Completed VnicToPnicAssociationProgram for host {} in {} ms", hostModelKey.getKey(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return Optional.absent();
    }


    /**
     * Blocks to list every CISCO_L3SWITCH_DEVICE key for the customer, loads their canonical
     * entities as one future, then maps over them on ec. Only devices that CiscoUtils reports as
     * Force10 MXL10 contribute, and each contributes the rows of its runtime MAC table. A device
     * with a missing runtime, a missing table or a fetch error is skipped, so the map may be
     * partial.
     */
    private void populateMacToSPMapforMXL10Switches(final ISession source, SessionUtils sessionUtils, ExecutionContext ec, Integer customerId, final Multimap<String, Reference> mxl10MacToSPMap) throws Exception {

        com.google.common.util.concurrent.ListenableFuture<Iterable<ModelKey>> allMKs = source.getAllModelKeys(customerId, ObjectType.CISCO_L3SWITCH_DEVICE,
                BaseCoreEntity.PropertyName._canonical.name());

        Iterable<ModelKey> modelKeys = allMKs.get();
        Future<Iterable<IEntity>> allL3SwitchDevice = FutureUtils.guavaFutureToAkkaFuture(sessionUtils.getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()));
        Future f3 = allL3SwitchDevice.map(new Mapper<Iterable<IEntity>, Void>() {
            public Void apply(Iterable<IEntity> fiDevice) {
                for (IEntity en : fiDevice) {
                    CiscoL3SwitchDevice fi = (CiscoL3SwitchDevice) en;
                    if (CiscoUtils.isForce10MXL10Device(fi)) {
                        try {
                            // A blocking runtime read inside the mapper, so each MXL10 device
                            // costs one synchronous fetch on an executor thread.
                            L3SwitchDeviceRuntime deviceRuntime = (L3SwitchDeviceRuntime) source.get(fi.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
                            if (deviceRuntime == null || deviceRuntime.getMacAddTable() == null) {
                                logger.warn("No Mac table available for l3 device {} {}", fi.getObjectGuid(), fi.getModelKey());
                                continue;
                            }
                            MacAddressTable macAddressTable = deviceRuntime.getMacAddTable();
                            for (MacAddressRow row : macAddressTable.getRows()) {
                                // Keys use the form produced by removeColonOrDotFromMacAddress,
                                // the same normalization populateFIToSPMap applies, so both maps
                                // share one key format for vnic lookups.
                                String macStringVal = ModelPathUtils.removeColonOrDotFromMacAddress(row.getMac());
                                // One MAC may map to several switch ports. HashMultimap keeps only
                                // one copy of an identical MAC/port pair.
                                mxl10MacToSPMap.put(macStringVal, row.getSwitchPort());
                            }
                        } catch (Exception e) {
                            logger.error("Error fetching runtime for l3 switch {} {}", fi.getObjectGuid(), fi.getModelKey(), e);
                            continue;
                        }
                    }
                }
                return null;
            }
        }, ec);
        try {
            // Waits without a timeout. A failure of the mapping future is logged and swallowed,
            // leaving whatever entries were already added.
            Await.result(f3, scala.concurrent.duration.Duration.Inf());
        } catch (Exception ex) {
            logger.error("Exception occurred while populating macToSP map for all FabricInterconnects", ex);
        }

    }


    /**
     * Lists FI object ids from the config store at the session's init time, so the id list matches
     * the session's view. It then reads each FI's runtime one at a time with a blocking get and
     * adds every MAC table row to the map. An FI with no runtime or no table yet is skipped.
     */
    private void populateFIToSPMap(ISession session, Integer customerId, Multimap<String, Reference> fiMacToSPMap) throws Exception {
        Iterable<Pair<Long, Long>> fIIds = configStore.getAllObjectIdsAt(customerId, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber(), "_canonical", session.getSessionInitTime(), ConfigStore.Indexable.INDEX).get();
        logger.info("Total # of FIs {}", Iterables.size(fIIds));

        for (Pair<Long, Long> fiId : fIIds) {

            // Only the left element of each pair is used, as the object id for rebuilding the FI
            // ModelKey.
            Long objectId = fiId.getLeft();
            ModelKey modelKey = ModelKey.create(customerId, ObjectType.CISCO_FABRICINTERCONNECT_DEVICE.getNumber(), objectId);

            logger.info("Retrieving mac-add-table for FI mk {}", modelKey);

            FabricInterconnectSwitchDeviceRuntime fiRuntime = (FabricInterconnectSwitchDeviceRuntime) session.get(modelKey, BaseCoreEntity.PropertyName._runtime.name()).get();
            if (fiRuntime == null) {
                logger.error("Unable to fetch mac add table for mk {}", modelKey);
                continue;
            }

            MacAddressTable table = fiRuntime.getMacAddTable();

            if (table == null) {
                logger.warn("mac add table for GUID {} not available yet", modelKey);
                continue;
            }

            for (MacAddressRow row : table.getRows()) {
                String macStringVal = ModelPathUtils.removeColonOrDotFromMacAddress(row.getMac());
                fiMacToSPMap.put(macStringVal, row.getSwitchPort());
            }
        }

    }


}
