/*
 * Computes only vnic-to-host-pnic paths. Each vnic gets a VnicToHostPnicPathComputationFuntion,
 * which is invoked at once for its future, and all of the futures are combined with
 * FutureUtils.successfulAsList. The vmknic step does nothing, and the context is unused.
 */
package com.pelvanix.programs.paths.persistence;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.FutureUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.paths.functions.VnicToHostPnicPathComputationFuntion;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class VnicToPnicPathPersistenceProgram
        extends AbstractPathPersistenceProgram {

    /**
     * This is a protected factory, so a subclass can supply a different function for each vnic.
     */
    protected Callable<Future<Void>> createPathComputationCallable(ISession session,
            Vnic vnic,
            IEntity hostEntity,
            ListeningExecutorService executor) {
        return new VnicToHostPnicPathComputationFuntion(session, vnic, hostEntity.getModelKey(), executor);

    }

    @Override
    protected Future computePaths(ISession session, Set<Vnic> vnics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executorService, Map<String, Object> context) {
        List<Future<Void>> futureList = new ArrayList<>();
        for (Vnic vnic : vnics) {
            try {
                // If creating or calling the function throws, the error is logged and that vnic is
                // skipped while the rest still run.
                futureList.add(createPathComputationCallable(session, vnic, hostEntity, executor).call());
            } catch (Exception ex) {
                logger.error("Exception occurred", ex);
            }
        }
        return FutureUtils.successfulAsList(futureList);
    }

    @Override
    protected Future computePathsForVmknic(ISession session, Set<Vmknic> vmknics, IEntity hostEntity, ConfigStore configStore, ListeningExecutorService executorService, Map<String, Object> context) {
        // Returns a combination of an empty list, so the base class's wait on the vmknic step has
        // no work to wait for.
        return FutureUtils.successfulAsList(Lists.<Future<Void>>newArrayList());
    }

}
