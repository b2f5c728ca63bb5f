package com.pelvanix.programs.paths;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Mapper;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseServerDevice;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.paths.functions.HostPnicToUCSBladeNicAssociationFunction;
import com.pelvanix.programs.paths.functions.UCSVCentreMappingService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

import scala.concurrent.Await;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.util.Try;

/**
 * Links host physical NIC switch ports to blade NIC switch ports, then associates each host with
 * its blade in both directions.
 */
public class HostPnicToBladeNicAssociationProgram extends BaseSDMProcessor {

    /**
     * Hook to init.
     * @return true if successful
     */
    @Override
    protected boolean doStart() {

        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }

        return true;
    }


    /**
     *
     * @param inputSDM - SDM is ignored, its only the customer id that is used
     *                 to run this hook
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {


        Integer customerId = inputSDM.getCustomerId();
        logger.info("Start program to associate pnic to blade nic for customer {}", customerId);

        // This one session is shared by the mapper, the link step and the association loop, so all
        // reads and writes go through it.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);

        /* Check if ucs features exist in the system, if not abandon the program */
        if (! isCiscoUCSEnv(customerId, session) ) {
            return Optional.absent();
        }


        ModelGraph modelGraph = new ModelGraph(session, StoreProgramLibrary.schema) ;

        ExecutionContext ec = ExecutionContexts.fromExecutor(executor);

        HostPnicToUCSBladeNicAssociationFunction mapper
                = new HostPnicToUCSBladeNicAssociationFunction(customerId, dataModel, modelGraph,
                    session, UCSVCentreMappingService.instance, ec) ;

        Future<Iterable<Pair<SwitchPort, SwitchPort>>> mapping = mapper.computePnicsToBladeNicsAssociation();

        // Each pair's ports are pointed at each other with the SWITCH connection type. A store
        // failure is rethrown, which fails this future and then the await below.
        Future<Iterable<Pair<SwitchPort, SwitchPort>>> linkSPsFuture = mapping.map(new Mapper<Iterable<Pair<SwitchPort, SwitchPort>>, Iterable<Pair<SwitchPort, SwitchPort>>>() {
            @Override
            public Iterable<Pair<SwitchPort, SwitchPort>> apply(Iterable<Pair<SwitchPort, SwitchPort>> parameter) {
                /* Given parameter contains list of pairs of switch ports - each pair is nic that needs to be interlinked */
                for (Pair<SwitchPort, SwitchPort> spPair : parameter) {
                    SwitchPort sp1 = spPair.getLeft();
                    SwitchPort sp2 = spPair.getRight();
                    sp1.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
                    sp2.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
                    sp1.setSwitchPortBase(Reference.createCanonicalRef(sp2));
                    sp2.setSwitchPortBase(Reference.createCanonicalRef(sp1));
                    try {
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                                sp1, DebugContext.create(HostPnicToBladeNicAssociationProgram.this.getClass().getCanonicalName()));
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                                sp2, DebugContext.create(HostPnicToBladeNicAssociationProgram.this.getClass().getCanonicalName()));

                    } catch (Exception ex) {
                        logger.error("Exception occurred while storing switch ports.");
                        throw Throwables.propagate(ex);
                    }
                }
                // Returning the same pairs lets the association loop walk only links whose stores
                // completed.
                return parameter;
            }
        }, ec);



        /* Once all links between nic and blades are established,
        *  for each doing the following.
        *
        *  Here associating the host to the blade server device.
        *  We cannot depend on number of nics and blades matching and so
        *  we have to ensure the host is associated with the right blade.
        *  Get the switch port ref lookup in the switch port host graph.
        *  If found, lookup up in the pnic-blade mapping -
        *  compute canonical ref references of these switch ports nic or blade and
        *  that should satisfy.
        */
        Future<Map<Reference, Reference>> spToBladeMap = mapper.switchPortsDeviceMap(ObjectType.CISCO_SERVER_DEVICE, "switchPorts");

        Future<Map<Reference, Reference>> spToHostMap = mapper.switchPortsDeviceMap(ObjectType.HOST, "pnicSwitchPorts");

        // Zipping all three futures lets one await cover them, and a failure in any one of them
        // fails the wait.
        Future finalF = spToBladeMap.zip(spToHostMap).zip(linkSPsFuture);

        // Need to wait until all mapping is completed
        Await.result(finalF, Duration.Inf()) ;

        // Await.result has returned without throwing, so each value is Some(Success) and
        // get().get() yields the result.
        Map<Reference, Reference> bladeSPs = spToBladeMap.value().get().get();
        Map<Reference, Reference> hostSPs = spToHostMap.value().get().get();
        Iterable<Pair<SwitchPort, SwitchPort>> linkedSPs = linkSPsFuture.value().get().get();

        // Each host is associated once per run, with the first blade found through its linked
        // ports, and later pairs for that host are skipped.
        Set<Reference> hostsLinked = new HashSet<Reference>();

        /* Iterate over switch ports and look up the corresponding host or blade */
        logger.info("Associating hosts with blades");
        for (Pair<SwitchPort, SwitchPort> spPair : linkedSPs) {
            // The code takes the left port of each pair as the host side and the right port as the
            // blade side.
            SwitchPort hostSP = spPair.getLeft(); // the left one is the host port
            Reference host = hostSPs.get(Reference.createCanonicalRef(hostSP));
            if (host == null || hostsLinked.contains(host)) {
                continue;
            }
            Reference bladeRef = bladeSPs.get(Reference.createCanonicalRef((IEntity) spPair.getRight()));
            if (bladeRef == null) {
                continue;
            }
            HostData hostData = (HostData) session.get(host.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hostData == null) {
                continue;
            }
            BaseServerDevice blade = (BaseServerDevice) session.get(bladeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (blade == null) {
                logger.error("Blade {} does not exist in system", bladeRef.getModelKey());
            }
            if (alreadyAssociated(hostData, blade)) {
                continue;
            }
            logger.info("Associating blade {} with host {}", bladeRef.getObjectGuid(), host.getObjectGuid());
            hostData.setAssociatedBladeServer(bladeRef);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hostData, DebugContext.create(this.getClass().getCanonicalName()));
            hostsLinked.add(host);
            // The reverse blade-to-host reference is set only when the blade object was found.
            if (blade != null) {
                // The relation host->blade server was set above,
                // now set the reverse relation blade->host
                blade.setHost(Reference.createCanonicalRefWithName(hostData));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), blade, DebugContext.create(this.getClass().getCanonicalName()));
            }
        }

        // All changes are written through the session, so no messages are emitted.
        return Optional.absent();
    }

    /**
     * This is true only when both objects exist and reference each other by model key. A missing
     * reference on either side counts as not associated.
     */
    private boolean alreadyAssociated(HostData host, BaseServerDevice blade) {
        return blade != null && host.getAssociatedBladeServer() != null && blade.getHost() != null
                && host.getAssociatedBladeServer().getModelKey().equals(blade.getModelKey())
                && blade.getHost().getModelKey().equals(host.getModelKey());
    }

    private boolean isCiscoUCSEnv(int customerId, ISession session) throws Exception {

        // Get all Cisco Fex to ascertain if Cisco Features exist in the system
        Iterable<ModelKey.WithTime> modelKeys = ConfigStoreUtils.retrieveAllIdsAt(session.getConfigStore(),
                BaseCoreEntity.PropertyName._canonical.name(), ObjectType.CISCO_FEX.getNumber(),
                session.getSessionInitTime(), customerId).get() ;
        logger.info(" isCiscoUCSEnv {} ", NullOrEmpty.isFalse(modelKeys));
        // This is true when at least one CISCO_FEX id exists at the session time.
        return NullOrEmpty.isFalse(modelKeys) ;
    }
}
