/*
 * Keeps the link between an NSX controller and a distributed router device consistent on both
 * sides. updateNSXControllerAndRouterDevice maps an ownership flag to ADD or REMOVE. It first
 * edits the controller's router-device list, finding the controller through its NSX manager, then
 * the controller cluster, then an IP-based alternate GUID and an association lookup. Only when
 * that step yields a controller reference does it set or clear the router device's primary
 * controller in its DLR control plane. Each entity is stored only when its state changes, except
 * for the REMOVE case of a device with no primary controller. storeDistributedRouterRuntimeInfo
 * separately writes runtime info under the _runtime property.
 */
package com.pelvanix.programs.store.vmware.nsxcontroller.mapper;

import com.google.common.base.Preconditions;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.DLRControlPlane;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.model.vmware.nsx.core.NSXController;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedRouterUtil {
    
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final ISession session;
    private final SessionUtils sessionUtils;
    private final int customerId;
    private IEntityAssociationService iIdEntityAssociateService;
    private final DebugContext debugContext;

    /**
     * Chooses whether the controller-device link is being created or removed on both entities.
     */
    public enum UpdateType {
        ADD,
        REMOVE
    }

    public DistributedRouterUtil(@Nonnull ISession session, int customerId, @Nonnull DebugContext debugContext) {
        Preconditions.checkNotNull(session, "session");
        Preconditions.checkNotNull(debugContext, "debugContext");
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.customerId = customerId;
        this.debugContext = debugContext;
        this.iIdEntityAssociateService = new EntityAssociationService(this.session);
    }

    /**
     * Stores under the customerId passed in, not the one given to the constructor.
     */
    public void storeDistributedRouterRuntimeInfo(int customerId, LogicalRouterRuntimeInfo logicalRouterRuntimeInfo) throws Exception {
        session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), logicalRouterRuntimeInfo, debugContext);
    }

    /**
     * Returns the controller's canonical reference, whether or not its list changed. Returns null
     * when the manager, its controller cluster, the association, or the controller entity is
     * missing, and the caller then skips the router device.
     */
    private Reference updateNSXController(String controllerIP, String nsxManagerId, Reference routerDeviceRef, UpdateType taskType)
            throws Exception {
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        NSXManager nsxManager = vmwareUtils.getNSXManager(customerId, nsxManagerId);

        if (nsxManager == null) {
            logger.warn("NSX Manager is not present for manager id {}", nsxManagerId);
            return null;
        }

        Reference controllerClusterRef = nsxManager.getControllerCluster();
        if (controllerClusterRef == null) {
            logger.warn("NSX Controller Cluster reference is not present for manager id {}", nsxManagerId);
            return null;
        }

        // The controller is identified by the cluster GUID combined with the controller IP.
        String controllerGuid = NSXController.getNSXControllerAlternateGuid(controllerClusterRef.getObjectGuid(), controllerIP);

        Set<Reference> controllerref = iIdEntityAssociateService.getAssociatedReferences(customerId, controllerGuid, ObjectType.NSX_CONTROLLER, nsxManagerId);
        if (controllerref.size() < 1) {
            logger.error("No NSX Controller exist for ip {}, manager {} at time {}", controllerIP, nsxManagerId, session.getSessionInitTime());
            return null;
        }

        // Several associations are possible; the set's first element is used.
        Reference reference = controllerref.iterator().next();

        NSXController nsxController = (NSXController) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (nsxController == null) {
            logger.error("No NSX Controller exist for ip {}, manager {} at time {}", controllerIP, nsxManagerId, session.getSessionInitTime());
            return null;
        }

        Reference nsxControllerRef = Reference.createCanonicalRef(nsxController);
        switch (taskType) {
            case ADD:
                // ADD stores only when the device is absent, so repeated calls neither duplicate
                // the reference nor rewrite the controller.
                if (!nsxController.getRouterDevices().contains(routerDeviceRef)) {
                    nsxController.addRouterDevice(routerDeviceRef);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxController, debugContext);
                }
                break;
            case REMOVE:
                if (nsxController.getRouterDevices().contains(routerDeviceRef)) {
                    nsxController.removeRouterDevice(routerDeviceRef);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nsxController, debugContext);
                }
                break;
            // Reached only if UpdateType gains values; a null taskType already fails at the switch
            // with a NullPointerException.
            default:
                String msg = String.format("Invalid UpdateType %s for controller %s, manager %s, routerDevice %s", taskType, controllerIP, nsxManagerId, routerDeviceRef.getModelKey());
                logger.error(msg);
                throw new RuntimeException(msg);
        }
        return nsxControllerRef;
    }

    /**
     * Mirrors the controller update on the device's control plane. A missing device is only
     * logged, so the controller side may already have been stored without its counterpart.
     */
    private void updateRouterDevice(Reference nsxControllerRef, Reference routerDeviceRef, UpdateType taskType) throws Exception {
        RouterDevice routerDevice = (RouterDevice) session.get(routerDeviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (routerDevice != null) {
            DLRControlPlane controlPlane = (DLRControlPlane) routerDevice.getControlPlane();

            if (controlPlane == null) {
                // A device without a control plane gets a new DLRControlPlane, which is stored
                // with the device only if a branch below writes it.
                controlPlane = new DLRControlPlane();
            }
            switch (taskType) {
                case ADD:
                    // ADD replaces any primary controller that differs from this one and stores
                    // only on change.
                    if (controlPlane.getPrimaryNSXController() == null || !controlPlane.getPrimaryNSXController().equals(nsxControllerRef)) {
                        controlPlane.setPrimaryNSXController(nsxControllerRef);
                        routerDevice.setControlPlane(controlPlane);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
                    }
                    break;
                case REMOVE:
                    // REMOVE clears the primary only when it is this controller or already null,
                    // so a device owned by another controller keeps that owner. When the primary
                    // is already null, the device is still stored, with an empty control plane.
                    if (controlPlane.getPrimaryNSXController() == null || controlPlane.getPrimaryNSXController().equals(nsxControllerRef)) {
                        controlPlane.setPrimaryNSXController(null);
                        routerDevice.setControlPlane(controlPlane);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
                    }
                    break;
                default:
                    String msg = String.format("Invalid UpdateType %s for routerDevice %s", taskType, routerDeviceRef.getModelKey());
                    logger.error(msg);
                    throw new RuntimeException(msg);
            }
        } else {
            logger.error("No router device present for {} at time {}", routerDeviceRef.getModelKey().getKey(), session.getSessionInitTime());
        }
    }

    /**
     * true means the controller now owns the router device (ADD), false means it no longer does
     * (REMOVE). The controller is updated before the device because the device needs the
     * controller's reference.
     */
    public void updateNSXControllerAndRouterDevice(String controllerIP, String nsxManagerId, Reference routerDeviceRef, boolean isNSXControllerOwner) throws Exception {
        UpdateType updateType = isNSXControllerOwner ? UpdateType.ADD : UpdateType.REMOVE;
        Reference nsxControllerRef = updateNSXController(controllerIP, nsxManagerId, routerDeviceRef, updateType);
        if (nsxControllerRef != null) {
            updateRouterDevice(nsxControllerRef, routerDeviceRef, updateType);
        }
    }
}
