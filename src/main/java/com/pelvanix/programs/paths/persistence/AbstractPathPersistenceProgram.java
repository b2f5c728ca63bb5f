/*
 * Base processor for a message that carries one host key. It accepts only single-payload messages,
 * parses the KeyMessage and opens a session pinned to the current clock time. It then loads the
 * host and builds a per-host context through getContext. Next it gathers the vnics of the host's
 * VMs and the host's own vmknics by traversing the model graph. Both sets go to the subclass's
 * computePaths and then computePathsForVmknic, and each future is awaited without a timeout before
 * the next step starts. Both steps share one session and one context, and execute returns absent
 * on every path.
 */
package com.pelvanix.programs.paths.persistence;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public abstract class AbstractPathPersistenceProgram
        extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Path Computation Message Type {}", inputSDM.getType());
        // Only a message with exactly one payload is processed. Zero payloads or two or more are
        // logged and dropped.
        if ((inputSDM.getPayloadsCount() > 1) || (inputSDM.getPayloadsCount() == 0)) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        } else {
            final ByteString payload = inputSDM.getPayloads(0);
            KeyMessage keyMessage = null;
            try {
                // A payload that cannot be parsed is logged and dropped without computing any
                // paths.
                keyMessage = KeyMessage.parseFrom(payload);
            } catch (InvalidProtocolBufferException ex) {
                logger.error("Exception occured", ex);
                return Optional.absent();
            }
            final ModelKey hostModelKey = ModelKey.create(keyMessage.getKey());
            final Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Processing Path Computation message for host {}", hostModelKey.getKey());
            // The session is pinned to the current clock time, and both the graph below and the
            // subclass functions read through it.
            final ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
                    configStore,
                    dataModel,
                    Clock.instance().getCurrentTimeMillis(),
                    changeEventQueue);
            final ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema);
            IEntity hostEntity;
            final Map<String, Object> context;
            try {
                // Reads the host's canonical property. A null host, a failed fetch or a failure in
                // getContext each return absent before any paths are computed.
                hostEntity = session.get(hostModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (null == hostEntity) {
                    logger.info("No hostEntity found for {} ", hostModelKey);
                    stopwatch.stop();
                    return Optional.absent();
                }
                // The context is built once per host, and every path function created for this
                // host's vnics and vmknics receives the same map.
                context = getContext(hostEntity, session);
            } catch (Exception e) {
                logger.error("Exception occurred while fetching host/context " + hostModelKey, e);
                stopwatch.stop();
                return Optional.absent();
            }

            //Compute VM to host pNIC paths for the current host
            Set<Vnic> vnics = new HashSet<>();

            // Walks each VM reference through its "vnics" relation and collects every vnic vertex
            // that is reached.
            for (Reference vmRef : ((HostData) hostEntity).getVirtualMachines()) {
                //VM has references to its vNICs, load the vNics
                final Processor<Vertex, Vertex> processor
                        = new PathProcessorBuilder(modelGraph)
                        .start(vmRef.getModelKey().getKey())
                        .rel("vnics")
                        .build();
                while (processor.hasNext()) {
                    final Vnic vnic = (Vnic) processor.next().getRawElement();
                    vnics.add(vnic);
                }
            }

            Future<Void> f = computePaths(session, vnics, hostEntity, configStore, executor, context);
            try {
                // Blocks until every vnic computation ends. A failure is only logged, so the
                // vmknic step below still runs.
                Await.result(f, Duration.Inf());
            } catch (Exception ex) {
                logger.error("Exception occurred while computation path for host {}", hostModelKey, ex);
            }
            //Computer VTEP to router paths paths for the current Host
            Set<Vmknic> vmknics = new HashSet<>();
            List<String> vmknicMks = Lists.newArrayList();
            Set<Reference> vmknicRefs = ((HostData) hostEntity).getVmknics();
            for (Reference ref : vmknicRefs) {
                vmknicMks.add(ref.getModelKey().getKey());
            }
            // Loads the vmknic vertices for all referenced keys in a single traversal that has no
            // relation step.
            final Processor<Vertex, Vertex> processor
                    = new PathProcessorBuilder(modelGraph)
                    .start(vmknicMks.iterator())
                    .build();
            while (processor.hasNext()) {
                final Vmknic vmknic = (Vmknic) processor.next().getRawElement();
                vmknics.add(vmknic);
            }

            f = computePathsForVmknic(session, vmknics, hostEntity, configStore, executor, context);
            try {
                // Blocks again without a limit. A failure is logged and the timing is still
                // reported.
                Await.result(f, Duration.Inf());
            } catch (Exception ex) {
                logger.error("Exception occurred while computation vmknic paths for host {}", hostModelKey, ex);
            }

            // The elapsed time covers everything from parsing the message through both blocking
            // waits.
            logger.info("Time taken to compute paths for vms on host {} is {} millis",
                    hostModelKey,
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));

            stopwatch.stop();
        }
        return Optional.<ImmutableList<SelfDescribingMessageDO>>absent();
    }

    /**
     * Implementations return a future that execute waits on before it moves to the vmknic step.
     */
    protected abstract Future<Void> computePaths(ISession session, Set<Vnic> vnics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executor, Map<String, Object> context);

    protected abstract Future<Void> computePathsForVmknic(ISession session, Set<Vmknic> vmknics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executor, Map<String, Object> context);

    /**
     * By default the context is empty. Subclasses whose path functions need precomputed lookups
     * override this method, which runs once per host before any paths are computed.
     */
    protected Map<String, Object> getContext(IEntity host, ISession session)
            throws Exception {
        return Collections.emptyMap();
    }
}
