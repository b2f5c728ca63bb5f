/*
 * Reads one host's canonical data at the message timestamp and fans out one executor task per VM
 * reference it holds, all sharing the same session. Each task loads the VM's canonical data and
 * runtime, runs VMFirewallRuntimeComputation.setFirewallStatus, makes sure the runtime has
 * firewall info, and stores it. The method waits for every task, and any failure, including one
 * inside a task, is logged and rethrown unchecked. Results reach storage only through those
 * stores; the returned Optional is always absent.
 */
package com.pelvanix.programs.firewall;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VMFirewallRuntimeInfo;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.firewall.functions.VMFirewallRuntimeComputation;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Computes and stores below Firewall attribute for VM.
 * 1. VirtualMachineRuntime -> FWRuntimeInfo
 */
public class HostVMFirewallRuntimeComputeProcessor extends BaseSDMProcessor {

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("HostVMFirewallRuntimeComputeProcessor Message Type {}", inputSDM.getType());
        Stopwatch stopwatch = Stopwatch.createStarted();

        try {
            ModelKeyDO hostMkDO = ModelKeyDO.parseFrom(inputSDM.getPayloads(0));
            // The host key is rebuilt from the customer id, object type and object id fields of
            // the ModelKeyDO payload.
            ModelKey hostMK = ModelKey.create(hostMkDO.getCid(), hostMkDO.getOt(), hostMkDO.getOid());
            ISession session = SessionFactory.getInstance().getSession(configStore, dataModel,
                    inputSDM.getTimestamp(), ISession.SessionStorePolicy.SESSION_TIME, changeEventQueue);
            // get all the vms for the host
            HostData hostData = (HostData) session.get(hostMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            // With no canonical data for the host, no tasks run and the method still returns
            // absent.
            if (null != hostData) {
                List<ListenableFuture<?>> futures = new ArrayList<>();
                logger.info("No of VMs: {}", hostData.getVirtualMachines().size());
                for (Reference vmRef : hostData.getVirtualMachines()) {
                    ModelKey vmMk = vmRef.getModelKey();
                    // Tasks run on the executor inherited from the base class and all use the
                    // single session opened above.
                    ListenableFuture<?> f = executor.submit(() -> {
                        process(session, vmMk);
                    });
                    futures.add(f);
                }
                // The combined future fails if any task fails, and get then throws an
                // ExecutionException that the catch below logs and rethrows.
                Futures.allAsList(futures).get();
            }
            logger.info("Time taken for HostVMFirewallRuntimeComputeProcessor, msgType {} is {} ms", inputSDM.getType(),
                    stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            throw Throwables.propagate(ex);
        }
        return Optional.absent();
    }

    /**
     * Handles one VM and runs inside an executor task, so an exception thrown here fails that
     * task's future.
     */
    private void process(ISession session, ModelKey vmMk) {
        logger.info("Computing firewall runtime for vm {}", vmMk);
        try {
            VirtualMachineData vmd = (VirtualMachineData) session.get(vmMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // A VM with no canonical data or no runtime is skipped with a warning and nothing is
            // stored for it.
            if (vmd == null) {
                logger.warn("VM {} canonical is not created", vmMk);
                return;
            }
            VirtualMachineRuntime rt = (VirtualMachineRuntime) session.get(vmMk,
                    BaseCoreEntity.PropertyName._runtime.name()).get();
            if (rt == null) {
                logger.warn("VM {} runtime is not created", vmMk);
                return;
            }
            new VMFirewallRuntimeComputation().setFirewallStatus(vmd, rt, session);
            // After the computation, a runtime still lacking firewall info gets an empty
            // VMFirewallRuntimeInfo, so every stored runtime carries one.
            if (rt.getFirewallInfo() == null) {
                rt.setFirewallInfo(new VMFirewallRuntimeInfo());
            }
            // The runtime is stored under the VM key's customer id, with a debug context named
            // after this class.
            session.store(vmMk.getCustomerId(), BaseCoreEntity.PropertyName._runtime.name(), rt,
                    DebugContext.create(this.getClass().getName()));
        } catch (Exception ex) {
            // Rethrowing unchecked lets the failure reach the combined future that execute waits
            // on.
            throw Throwables.propagate(ex);
        }

    }
}
