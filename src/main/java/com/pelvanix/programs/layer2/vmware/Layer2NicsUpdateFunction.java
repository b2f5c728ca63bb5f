/*
 * Links a Layer2 network to the VMware virtual nics reached through its host device L2 switches
 * and their switch port groups, adds the nics' IP network addresses to the Layer2, and adds VM
 * default gateways that fall inside those addresses. updateNicsInL2 walks switches to port groups
 * and submits each port group as a task to a RecursiveBatchOperation. processL2SwitchPortGroup
 * handles vmknics, then vnics, through processVirutalNics, and then the VMs behind the vnics
 * through updateVmNetworkL2 and setIpV4Gateway. Batch tasks share the Layer2 object, so their
 * changes to it are wrapped in synchronized(mutex). updateGatewayRouterInterfaces and
 * clearL2FromOldNicsAssociatedWithL2 are separate entry points.
 */
package com.pelvanix.programs.layer2.vmware;

import akka.dispatch.ExecutionContexts;

import com.google.common.collect.Sets;
import com.pelvanix.common.RecursiveBatchOperation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IVirtualMachine;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.VirtualNic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

/**
 * Will iterate over the VMware DL2S of a Layer2 and their SPGs looking for Vmknics/Vnics
 * It will then associate those to the Layer2
 * For each nic, it will add the network address of its IP Address to the Layer2
 * For each Vnic, it will find its Virtual Machine and add the VM's default gateway to the Layer2 if in range
 */
public class Layer2NicsUpdateFunction {
    /**
     * Also handed to RecursiveBatchOperation, so batch messages are logged under this class.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    private final ISession session;
    private final int customerId;
    private final ExecutionContext ec;
    /**
     * Single lock per instance, guarding the Layer2 object against the concurrent batch tasks that
     * add nics, network addresses and gateways to it.
     */
    private Object mutex = new Object();

    /**
     * customerId is the tenant passed to every session.store call made by this class.
     */
    public Layer2NicsUpdateFunction(ISession session, int customerId, ExecutorService executorService) {
        this.session = session;
        this.customerId = customerId;
        this.ec = ExecutionContexts.fromExecutor(executorService);
    }

    /**
     * Applies the same network-address logic as for nics to the router interfaces that l2n lists
     * as gateways. Router interfaces are not VNIC-typed, so their own Layer2 reference is left as
     * is. This runs outside the mutex.
     */
    public void updateGatewayRouterInterfaces(Layer2Network l2n) {
        Set<RouterInterface> routerInterfaces = getGatewayRouterInterfaces(l2n);

        if (!routerInterfaces.isEmpty()) {
            for (RouterInterface routerInterface : routerInterfaces) {
                setNetworkAddress(l2n, routerInterface);
            }
        }
    }

    /**
     * Any exception is logged and swallowed, so callers never see a failure. It returns early when
     * l2n has no VMware host device L2 switches.
     */
    public void updateNicsInL2(Layer2Network l2n) {
        try {
            // vmwDL2S: All VMWARE_HOST_DEVICE_L2_SWITCH objects attached to l2n
            Set<Reference> vmwDL2S = Sets.newHashSet(l2n.getDeviceL2Switches(ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH));

            logger.info("# of Vmware DL2S = {}", vmwDL2S.size());

            if (vmwDL2S.isEmpty()){
                return;
            }

            // One batch operation for all port-group tasks. The same instance is passed down to
            // the nested helpers, which submit their own tasks and call complete on it.
            RecursiveBatchOperation rbo = new RecursiveBatchOperation(logger);

            // Loop through all DL2S
            for(Reference dl2s : vmwDL2S) {
                VmwareHostDeviceL2Switch deviceL2Switch = retrieveDL2S(dl2s.getModelKey());

                if (deviceL2Switch != null) {
                    // The switch no longer lists l2n among its Layer2 networks, so the stale link
                    // is dropped from l2n under the mutex and the switch's port groups are not
                    // processed.
                    if (!Reference.toModelKeys(deviceL2Switch.getLayer2Networks()).contains(l2n.getModelKey())) {
                        synchronized (mutex){
                            l2n.removeDeviceL2Switch(dl2s);
                        }
                        // TODO cleanup old nics.
                        continue;
                    }
                    // Only SWITCH_PORT_GROUP port bases are followed; other port base types are
                    // ignored.
                    Collection<Reference> switchPortGroups = deviceL2Switch.getSwitchPortBases(ObjectType.SWITCH_PORT_GROUP);
                    logger.info("# of SPGs for DL2S {} = {}", dl2s.getModelKey(), switchPortGroups.size());

                    for (Reference spg : switchPortGroups) {
                        // Each port group is loaded and processed as its own task. An exception
                        // while processing is logged with the port group's key, so one failing
                        // port group does not stop the others.
                        rbo.submit(() -> {
                            SwitchPortGroup spgObj = session.<SwitchPortGroup>get(spg.getModelKey(),
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                            try {
                                if (spgObj != null) {
                                    processL2SwitchPortGroup(spgObj, l2n, rbo);
                                }
                            } catch (Exception ex){
                                logger.error("Exception occured in processing spg "+ spg.getModelKey(), ex);
                            }
                        });
                    }
                } else {
                    logger.error("DL2S {} not found", dl2s.getModelKey());
                }
            }
            // Called only after every port-group task has been submitted.
            rbo.complete();
        } catch (Exception e) {
            logger.error("Exception occured", e);
        }
    }



    /**
     * Returns null both when the switch is absent and when the fetch throws, so the caller logs
     * "not found" in both cases.
     */
    private VmwareHostDeviceL2Switch retrieveDL2S(ModelKey modelKey) throws Exception{
        try {
            VmwareHostDeviceL2Switch dl2s = session.<VmwareHostDeviceL2Switch>get(modelKey,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (dl2s == null) return null;
            return dl2s;
        } catch (Exception ex) {
            logger.error("Exception occured in fetching dl2s {}", modelKey);
            return null;
        }
    }

    /**
     * vmknics are processed first and their result is discarded. Only the vnics returned from the
     * second pass feed the VM gateway step.
     */
    private void processL2SwitchPortGroup(SwitchPortGroup switchPortGroup, Layer2Network l2,
                                          RecursiveBatchOperation rbo) throws Exception {
        logger.info("Processing Vnic/Vmknic SPG {} L2 {} - START",switchPortGroup.getObjectGuid(),l2.getObjectGuid());
        // Handle VMKnics
        Set<Reference> vmknics = switchPortGroup.getVmknics();
        logger.debug("Processing L2 vmknics {}",vmknics.size());
        processVirutalNics(l2,vmknics,switchPortGroup,rbo);
        logger.debug("Done Processing L2 vmknics");

        // Handle Vnics
        Set<Reference> vnicRefs = switchPortGroup.getVnics();
        logger.debug("Processing L2 vnics {}",vnicRefs.size());
        Set<VirtualNic> vnics = processVirutalNics(l2,vnicRefs,switchPortGroup,rbo);
        logger.debug("Done Processing L2 vnics");

        // Handle VMs
        Set<Reference> vmRefs = new HashSet<>();
        for(VirtualNic nic: vnics){
            // Every nic returned from the vnic pass is cast to Vnic. A nic of another type would
            // throw here, and the port-group task logs the exception.
            vmRefs.add(((Vnic)nic).getVirtualMachine());
        }
        updateVmNetworkL2(l2, vmRefs, rbo);
        logger.info("Processing Vnic/Vmknic SPG {} L2 {} - END",switchPortGroup.getModelKey(),l2.getModelKey());
    }

    /**
     * Returns only the nics that point at spg and were linked to l2. The set is backed by
     * ConcurrentHashMap because the batch tasks add to it concurrently.
     */
    private Set<VirtualNic> processVirutalNics(Layer2Network l2, Set<Reference> nicRefs, SwitchPortGroup spg, RecursiveBatchOperation rbo) throws Exception{
        Set<VirtualNic> interfaces = Collections.newSetFromMap(new ConcurrentHashMap<>());
        Reference l2Ref = Reference.createCanonicalRef(l2);
        for(Reference nicRef:nicRefs){
            rbo.submit(() -> {
                VirtualNic nic = session.<VirtualNic>get(nicRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // There are cases where, nic may not be there when this job runs, model._canonical will be null
                if(nic == null){
                    synchronized (mutex){
                        l2.addNumberedNetworkInterface(nicRef);
                    }
                    logger.warn("Nic not yet there {}", nicRef.getModelKey());
                    return;
                }
                // A nic whose port group is null or different is kept on l2 but gets no Layer2
                // update, no address work, and is not returned.
                if (nic.getSwitchPortGroup() == null ||
                        !Objects.equals(nic.getSwitchPortGroup().getModelKey(), spg.getModelKey())) {
                    // Nic points to another (or no) SPG: keep it on the L2 but skip processing
                    synchronized (mutex) {
                        l2.addNumberedNetworkInterface(nicRef);
                    }
                    logger.warn("nic [{}] is attached to spg [{}], ignoring processing nic for spg [{}]",
                            nic.getModelKey(), nic.getSwitchPortGroup(), spg.getModelKey());
                    return;
                }
                // The previous Layer2 reference is kept so the nic is stored only when its link
                // actually changed. For example, a nic already pointing at l2Ref compares equal
                // and is not written again.
                Reference origL2 = nic.getLayer2Network();
                nic.setLayer2Network(l2Ref);
                synchronized (mutex){
                    l2.addNumberedNetworkInterface(nicRef);
                    setNetworkAddress(l2, nic);
                }
                if (!Objects.equals(origL2, nic.getLayer2Network())){
                    store(nic);
                }
                // Only these nics reach the caller, so only their VMs get gateway processing.
                interfaces.add(nic);
            });
        }
        // Runs after all nic tasks are submitted, before the collected set is returned.
        rbo.complete();
        return interfaces;
    }

    /**
     * Returns an empty set when l2n is null, when no gateways are set, or when any fetch throws.
     * Interfaces that cannot be loaded are skipped with an error.
     */
    private Set<RouterInterface> getGatewayRouterInterfaces(Layer2Network l2n) {
        Set<RouterInterface> ret = new HashSet<>();
        try {
            if (l2n != null) {
                Set<Reference> gatewayRefs = l2n.getGatewayRouterNetworkInterfaces();
                if (!gatewayRefs.isEmpty()){
                    for (Reference gatewayRef : gatewayRefs) {
                        RouterInterface ri = session.<RouterInterface>get(gatewayRef.getModelKey(),
                                BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (ri != null) {
                            ret.add(ri);
                        } else {
                            logger.error("Router interface does not exist for {}", gatewayRef.getObjectGuid());
                        }
                    }
                } else {
                    logger.info("Gateway is not yet set for network {}", l2n.getModelKey());
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occured", ex);
        }
        return ret;
    }

    /**
     * Called under the mutex from the nic tasks. Only VNIC-typed nics get their Layer2 reference
     * rewritten to l2.
     */
    private void setNetworkAddress(Layer2Network l2, NumberedNetworkInterface nic) {
        logger.debug("Processing NIC {} for L2 {}",nic.getObjectGuid(), l2.getObjectGuid());
        if (nic.getModelKey().getObjectType() != ObjectType.VNIC.getNumber()) {
            // Non-VNIC nics (router interfaces for instance) keep their Layer2 reference
        } else {
            nic.setLayer2Network(Reference.createCanonicalRef(l2));
        }
        Set<IpAddress> ips = nic.getIpAddresses();
        // Only the first IP whose network address can be processed is used
        for (IpAddress ip : ips) {
            try {
                logger.debug("Processing NIC {} for L2 {} IP {}",nic.getObjectGuid(), l2.getObjectGuid(),
                        ip.getCidr());
                IpAddress nw = IpAddressUtils.getNetworkAddress(ip);
                if (nw == null) continue;
                boolean added = l2.addNetworkAddress(nw);
                logger.debug("Layer 2 {} nw address {} ", l2.getObjectGuid(), ip.getNetworkAddress());
                if (!added) {
                    logger.debug("Layer 2 {} already exists for {} ", l2.getObjectGuid(), ip.getNetworkAddress());
                }
                // A newly added address is also recorded as discovered. The set is written back
                // through the setter, so the change holds whether the getter returned a copy or
                // the live set.
                if(added) {
                    Set<IpAddress> discoveredNetworkAddrs = l2.getDiscoveredNetworkAddresses();
                    discoveredNetworkAddrs.add(nw);
                    l2.setDiscoveredNetworkAddresses(discoveredNetworkAddrs);
                }
                // Several network addresses on one Layer2 are allowed and only warned about.
                if (l2.getNetworkAddresses().size() > 1) {
                    logger.warn("Layer 2 {} connected to Interface {} has multiple nw address {} ",
                            l2.getObjectGuid(),nic.getObjectGuid(), l2.getNetworkAddresses());
                }
            } catch (Exception ex) {
                logger.error("Got exception while setting network Address for l2 "+
                        l2.getObjectGuid()+" IpAddress = "+ip.getIpAddress(), ex);
                continue;
            }
            break;
        }
    }

    /**
     * One task per VM. setIpV4Gateway runs under the mutex because it reads l2's network addresses
     * and adds gateways to l2.
     */
    private void updateVmNetworkL2(Layer2Network l2, Set<Reference> vmRefs, RecursiveBatchOperation rbo) throws Exception {
        for(Reference vmRef: vmRefs) {
            rbo.submit(() -> {
                VirtualMachineData vm = session.<VirtualMachineData>get(vmRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if(vm != null) {
                    synchronized (mutex){
                        setIpV4Gateway(vm, l2);
                    }
                } else {
                    logger.warn("Object not yet there {}",vmRef);
                }
            });
        }
        rbo.complete();
    }

    private void setIpV4Gateway(IVirtualMachine server,  Layer2Network l2) {
        if (server.getRouteConfig() != null && server.getRouteConfig().getDefaultGateway() != null) {
            String defaultGateway = server.getRouteConfig().getDefaultGateway();
            for(IpAddress address : l2.getNetworkAddresses()) {
                try {
                    SubnetUtils utils = new SubnetUtils(address.getCidr());
                    if (utils.getInfo().isInRange(defaultGateway)) {
                        l2.addGateway(defaultGateway);
                    }
                } catch (IllegalArgumentException ex) {
                    logger.debug("Skipping non IPv4 network address {} for L2 {}", address.getCidr(), l2.getObjectGuid());
                }
            }
            // Several gateways on one Layer2 are allowed and only warned about.
            if (l2.getGateways().size() > 1) {
                logger.warn("Layer 2 connected to VM {} has multiple gateways address {} ",
                        server.getObjectGuid(), l2.getGateways());
            }
        } else {
            logger.warn("Server {} Layer2 network {} - no default gateway found ",
                    server.getObjectGuid(),l2.getObjectGuid());
        }
    }

    /**
     * Stores the entities one at a time; the first failure stops the loop and propagates.
     */
    protected void store(Set<? extends IEntity> entities) throws Exception{
        for(IEntity en:entities) {
            store(en);
        }
    }

    /**
     * Writes the entity's _canonical property for customerId, tagged with this class's name for
     * debugging.
     */
    protected void store(IEntity entity) throws Exception{
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, DebugContext.create(this.getClass().getCanonicalName()));
    }

    /**
     * For nics present in oldNics but not in newNics, clears the nic's Layer2 reference, but only
     * if it still points at l2n, so nics already moved to another Layer2 keep their link. For
     * example, old {A,B} and new {B} touches only A.
     */
    public void clearL2FromOldNicsAssociatedWithL2(ModelKey l2n, Set<Reference> newNics, Set<Reference> oldNics) throws Exception{
        Set<ModelKey> oldNicsMKs = Reference.toModelKeys(oldNics);
        Set<ModelKey> newNicsMKs = Reference.toModelKeys(newNics);

        // Sets.difference is a live view over both key sets, not a copy.
        Sets.SetView<ModelKey> diffMKs = Sets.difference(oldNicsMKs, newNicsMKs);

        if(diffMKs.isEmpty()){
            return;
        }

        for(ModelKey mk : diffMKs){
            VirtualNic virtualNic = session.<VirtualNic>get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();

            if(virtualNic != null){
                Reference vnicL2N = virtualNic.getLayer2Network();
                if(vnicL2N != null){
                    ModelKey vnicL2NModelKey = vnicL2N.getModelKey();
                    if(vnicL2NModelKey.equals(l2n)){
                        virtualNic.setLayer2Network(null);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), virtualNic,
                            DebugContext.create(this.getClass().getCanonicalName()));
                    }
                }
            }
        }
    }

}
