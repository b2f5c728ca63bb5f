/*
 * Computes paths from vnics and from vmknics to top-of-rack routers. It picks the UCS functions
 * when the host's associated blade server is a CISCO_SERVER_DEVICE and the generic functions
 * otherwise. For a UCS host, getContext first builds the pnic-to-veth, veth-to-FI and
 * uplink-to-router maps once. It stores them under the key constants of
 * VtepToTORPathComputationFunctionForUCS, and the UCS functions receive that map. Each compute
 * method creates one function per element, calls it for its future and combines the futures with
 * FutureUtils.successfulAsList.
 */
package com.pelvanix.programs.paths.persistence;

import akka.dispatch.Futures;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.paths.functions.VnicToTORPathComputationFunction;
import com.pelvanix.programs.paths.functions.VnicToTORPathComputationFunctionForUCS;
import com.pelvanix.programs.paths.functions.VnicToTORPathComputationFunctionForUCSHelper;
import com.pelvanix.programs.paths.functions.VtepToTORPathComputationFunction;
import com.pelvanix.programs.paths.functions.VtepToTORPathComputationFunctionForUCS;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class VnicToTORPathPersistenceProgram
        extends AbstractPathPersistenceProgram {

    private Callable<Future<Void>> createPathComputationCallable(ISession session,
            Vnic vnic,
            ListeningExecutorService executor,
            IEntity hostEntity,
            Map<String, Object> context) {
        try {
            logger.info("Computing Paths for Vnic {}", vnic.getObjectGuid());
            // A null host or a host that is not UCS falls through to the generic function, which
            // takes no context.
            if (null != hostEntity && isCiscoUCSEnv(hostEntity)) {
                logger.info("Calling VnicToTORPathComputationFuntionForUCS for Vnic {}", vnic.getObjectGuid());
                return new VnicToTORPathComputationFunctionForUCS(session, vnic, executor, context);
            } else {
                logger.info("Calling VnicToTORPathComputationFuntion for Vnic {}", vnic.getObjectGuid());
                return new VnicToTORPathComputationFunction(session, vnic, executor);
            }
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            return () -> {
                Future<Void> pathResultsFuture;
                pathResultsFuture = Futures.successful(null);
                return pathResultsFuture;
            };
        }
    }

    private Callable<Future<Void>> createPathComputationCallableForVmknicPaths(ISession session,
            Vmknic vmknic,
            ListeningExecutorService executor,
            IEntity hostEntity,
            Map<String, Object> context) {
        try {
            logger.info("Computing Paths for Vmknic {}", vmknic.getObjectGuid());
            // The same choice as for vnics, made here for the VTEP path functions.
            if (null != hostEntity && isCiscoUCSEnv(hostEntity)) {
                logger.info("Calling VtepToTORPathComputationFuntionForUCS for Vmknic {}", vmknic.getObjectGuid());
                return new VtepToTORPathComputationFunctionForUCS(session, vmknic, executor, context);
            } else {
                logger.info("Calling VtepToTORPathComputationFuntion for Vmknic {}", vmknic.getObjectGuid());
                return new VtepToTORPathComputationFunction(session, vmknic, executor);
            }
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            return () -> {
                Future<Void> pathResultsFuture;
                pathResultsFuture = Futures.successful(null);
                return pathResultsFuture;
            };
        }
    }

    /**
     * This is true only when a blade server reference exists and its model key's object type
     * equals the CISCO_SERVER_DEVICE number. The host must be a HostData for the cast to work.
     */
    private boolean isCiscoUCSEnv(IEntity hostEntity) {
        Reference bladeServerRef = ((HostData) hostEntity).getAssociatedBladeServer();
        return null != bladeServerRef
                && ObjectType.CISCO_SERVER_DEVICE.getNumber() == bladeServerRef.getModelKey().getObjectType();
    }

    @Override
    protected Future computePaths(ISession session, Set<Vnic> vnics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executorService, Map<String, Object> context) {
        List<Future<Void>> futureList = new ArrayList<>();
        for (Vnic vnic : vnics) {
            try {
                // Calling the function only schedules its work and returns the future. A failure
                // in creating or calling it is logged, and the loop moves on to the next vnic.
                futureList.add(createPathComputationCallable(session, vnic, executor, hostEntity, context).call());
            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
            }
        }
        return FutureUtils.successfulAsList(futureList);
    }

    @Override
    protected Future computePathsForVmknic(ISession session, Set<Vmknic> vmknics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executorService, Map<String, Object> context) {
        List<Future<Void>> futureList = new ArrayList<>();
        for (Vmknic vmknic : vmknics) {
            try {
                // Handles each vmknic in the same way, and all of them share the one per-host
                // context map.
                futureList.add(createPathComputationCallableForVmknicPaths(session, vmknic, executor, hostEntity, context).call());
            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
            }
        }
        return FutureUtils.successfulAsList(futureList);
    }

    @Override
    protected Map<String, Object> getContext(IEntity host, ISession session)
            throws Exception {
        // For a host that is not UCS, the map stays empty. The generic functions do not take it.
        Map<String, Object> context = Maps.newHashMap();
        if (isCiscoUCSEnv(host)) {
            VnicToTORPathComputationFunctionForUCSHelper helper = new VnicToTORPathComputationFunctionForUCSHelper();
            // The three helper calls must run in this order, because each one takes the previous
            // map as its input: pnic to veth, then veth to FI paths, then uplink to router paths.
            Map<ModelKey, ModelKey> pnicToVeth = helper.getPnicToVethMap(host, session);
            Map<ModelKey, List<Path>> vethToFI = helper.getVethToFI(pnicToVeth, session);
            Map<ModelKey, List<Path>> uplinkToRouterPaths = helper.getUplinkToRouterPathsMap(vethToFI, session);
            context.put(VtepToTORPathComputationFunctionForUCS.PNIC_TO_VETH_MAP_KEY, pnicToVeth);
            context.put(VtepToTORPathComputationFunctionForUCS.VETH_TO_FI_MAP_KEY, vethToFI);
            context.put(VtepToTORPathComputationFunctionForUCS.UPLINK_TO_ROUTER_PATHS_KEY, uplinkToRouterPaths);
        }
        return context;
    }

}
