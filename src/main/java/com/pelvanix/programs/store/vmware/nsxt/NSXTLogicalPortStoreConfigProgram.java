/*
 * Converts one NSX-T logical port inventory record into core model entities: it decodes the
 * record's Base64 protobuf payload of logical port JSON strings, gathers operational status from
 * the "nsxt_port_status" associated entity, and maps each port onto a stored NSXTLogicalPort. The
 * mapping links each port to its logical switch, L2 network, router interface, Kubernetes pod or
 * node, or bare metal host. Along the way it appends self-describing messages to the shared sdms
 * list: a back-reference from the switch to the port, and operational status events. Any parse or
 * mapping failure is rethrown and aborts the whole transform.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vmware.nsx.model.LogicalPort;
import com.vmware.nsx.model.LogicalPortAttachment;
import com.vmware.nsx.model.LogicalPortOperationalStatus;
import com.vmware.nsx.model.VifAttachmentContext;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.nsxt.LogicalPorts;
import com.pelvanix.dp.nsxt.LogicalPortsStatus;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.K8SDataEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTEntityCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.kubernetes.K8SMapperUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Base64;

public class NSXTLogicalPortStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity>{

    /**
     * Values compared case-insensitively against the admin and operational state strings in the
     * port JSON.
     */
    private static final String UP = "up";
    private static final String DOWN = "down";
    private static final String UNKNOWN = "unknown";
    private static final String VIF = "VIF";
    private static final String PARENT = "PARENT";

    /**
     * Only DOWN and UNKNOWN have an event type, so only those statuses are handed to the event
     * helper as raising an event.
     */
    private Map<NSXTSdmUtils.Status, ObjectType> lpOperationalStatusToEventMap = new HashMap<NSXTSdmUtils.Status, ObjectType>() {
        {
            put(NSXTSdmUtils.Status.DOWN, ObjectType.NSXTLogicalPortOperationalStatusDownEvent);
            put(NSXTSdmUtils.Status.UNKNOWN, ObjectType.NSXTLogicalPortOperationalStatusUnknownEvent);
        }
    };


    /**
     * Turns new entity into a set of core entities.
     * @param newObj
     * @param customerId
     * @param sdms
     * @return list of entities associated with this new entity
     */
    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List sdms) {
        // Loaded first because loadK8SFeatureFlag, isK8SPathFeatureEnabled and enableBm are
        // consulted later in mapLogicalPort.
        loadFeatureFlags(customerId);
        List<IEntity> ret = new ArrayList<>();
        NSXTEntity nsxtEntity = newObj.getVendorObject();


        logger.debug("Starting transform for {} customerId {}",
                nsxtEntity.getEntityId(), customerId);

        LogicalPorts logicalPorts;
        Map<String, String> logicalPortsStatusMap = new HashMap<>();
        try {
            // The entity data is Base64 text that decodes to a LogicalPorts protobuf, whose lports
            // list holds one JSON document per port.
            logicalPorts = LogicalPorts.parseFrom(Base64.decodeBase64(nsxtEntity.getEntityData().getBytes()));
            List<KeyValue> associatedEntities = nsxtEntity.getAssociatedEntities();
            for(KeyValue keyValue: CollectionUtils.emptyIfNull(associatedEntities)) {
                String key = keyValue.getKey();
                switch (key){
                    case "nsxt_port_status":
                        // Each matching entry replaces the whole map, so with duplicate
                        // "nsxt_port_status" entries only the last one counts.
                        logicalPortsStatusMap = createLogicalPortStatusMap(keyValue);
                        break;
                    // Other keys are only logged and skipped, not treated as failures.
                    default:
                        logger.error("Unsupported associated entity {}", key);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Both catch blocks log and rethrow unchecked, so no partial result is returned.
            logger.error("Invalid Protocol Buffer for NSXT Logical Port", e);
            throw Throwables.propagate(e);
        } catch (Exception e) {
            logger.error("Error in processing status info for NSXT Logical Port", e);
            throw Throwables.propagate(e);
        }

        // A failure on any single port rethrows, so later ports in the list are not mapped either.
        for (String lport : CollectionUtils.emptyIfNull(logicalPorts.getLportsList())) {
            try {
                // The manager id is reduced to its hostname and used in every GUID built for this
                // port, so the same port from the same manager always yields the same GUID.
                String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
                final List<IEntity> entities = mapLogicalPort(newObj, customerId, sdms, managerId, lport, logicalPortsStatusMap);
                ret.addAll(entities);
            } catch (Exception e) {
                logger.error("Error in mapping NSXT Logical Port", e);
                throw Throwables.propagate(e);
            }
        }
        return ret;
    }

    /**
     * Builds a map from port id to raw status string; a null entry or value yields an empty map,
     * and a repeated port id keeps its last status.
     */
    private Map<String, String> createLogicalPortStatusMap(KeyValue logicalPortStatus) throws Exception {
        LogicalPortsStatus logicalPortsStatus = null;
        Map<String, String> logicalPortsStatusMap = new HashMap<>();
        if(logicalPortStatus!=null && logicalPortStatus.getValue() != null) {
            logicalPortsStatus = LogicalPortsStatus.parseFrom(Base64.decodeBase64(logicalPortStatus.getValue().getBytes()));
        }
        if (logicalPortsStatus != null) {
            for(String lportStatus: CollectionUtils.emptyIfNull(logicalPortsStatus.getLportsStatusList())) {
                final NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
                LogicalPortOperationalStatus operationalStatus = mapper.readValue(lportStatus, LogicalPortOperationalStatus.class);
                logicalPortsStatusMap.put(operationalStatus.getLogicalPortId(), operationalStatus.getStatus());
            }
        }
        return logicalPortsStatusMap;
    }

    /**
     * Maps one JSON port onto the stored NSXTLogicalPort, which is fetched or created by GUID, so
     * repeated runs update the same object. It returns that port, plus a CIF when the Kubernetes
     * path feature yields one, and adds messages to sdms as a side effect.
     */
    private List<IEntity> mapLogicalPort(final BaseNsxtCoreEntity newObj, final int customerId, final List sdms, String managerId,
                                         String lport, Map<String, String> logicalPortsStatus) throws Exception {
        List<IEntity> ret = new ArrayList<>();
        //Logical Port deserialization and core model update
        final NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        LogicalPort lp = mapper.readValue(lport, LogicalPort.class);

        String lpGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_LOGICAL_PORT, lp.getId(), managerId);
        final NSXTLogicalPort nsxtLP = (NSXTLogicalPort) sessionUtils.getOrCreateObject(customerId, lpGuid,
                ObjectType.NSXT_LOGICAL_PORT, BaseCoreEntity.PropertyName._canonical.name());

        nsxtLP.setManager(getManagerRef(newObj, customerId));
        nsxtLP.setVendorId(lp.getId());

        //---LogicalSwitch---
        Reference lsRef = getNSXTLogicalSwitchRef(lp.getLogicalSwitchId(), managerId, customerId);
        // The device is replaced only when it differs and the target switch already exists;
        // otherwise any earlier device reference is kept.
        if(nsxtLP.getDevice() == null || !nsxtLP.getDevice().equals(lsRef)) {
            if(sessionUtils.checkEntityExistence(lsRef)) {
                nsxtLP.setDevice(lsRef);
            } else {
                logger.info("ls does not exists {}", lsRef.getModelKey().getKey());
            }
        }

        //=== L2Network ===
        String l2nGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_L2_NETWORK, lp.getLogicalSwitchId(), managerId);
        Reference l2nRef = sessionUtils.createRef(customerId, l2nGuid, ObjectType.NSXT_L2_NETWORK);
        // The L2 network GUID is built from the logical switch id, so the switch and its L2
        // network share a vendor id and differ only by object type.
        if (nsxtLP.getLayer2Network() == null || !nsxtLP.getLayer2Network().equals(l2nRef)) {
            if (sessionUtils.checkEntityExistence(l2nRef)) {
                nsxtLP.setLayer2Network(l2nRef);
            } else {
                logger.info("l2 does not exists {}", l2nRef.getModelKey().getKey());
            }
        }

        nsxtLP.setName(lp.getDisplayName());

        // Attachment type, and the router interface for logical router attachments
        if(lp.getAttachment()!=null) {
            // Any attachment type other than LOGICALROUTER, or no attachment at all, clears the
            // numbered interface so a stale router link is removed.
            nsxtLP.setAttachmentType(lp.getAttachment().getAttachmentType());
            if ("LOGICALROUTER".equals(lp.getAttachment().getAttachmentType())) {
                String guid = NSXTGuidCreator.createGuid(ObjectType.ROUTER_INTERFACE, lp.getAttachment().getId(), managerId);
                nsxtLP.setNumberedInterface(sessionUtils.createRef(customerId, guid, ObjectType.ROUTER_INTERFACE));
            } else {
                nsxtLP.setNumberedInterface(null);
            }
        } else {
            nsxtLP.setNumberedInterface(null);
        }


        // Anything other than "up" in any case, including a missing admin state, maps to DOWN.
        if (UP.equalsIgnoreCase(lp.getAdminState())) {
            nsxtLP.setAdministrativeStatus(AdministrativeStatus.UP);
        } else {
            nsxtLP.setAdministrativeStatus(AdministrativeStatus.DOWN);
        }

        // A port absent from the status map, or with a value other than up, down or unknown, keeps
        // its previously stored operational status. For example, "down" becomes "DOWN" and sets
        // DOWN.
        String operationalStatus = logicalPortsStatus.get(lp.getId());
        operationalStatus = operationalStatus != null ? operationalStatus.toUpperCase() : null;
        if (UP.equalsIgnoreCase(operationalStatus)) {
            nsxtLP.setOperationalStatus(OperationalStatus.UP);
        } else if (DOWN.equalsIgnoreCase(operationalStatus)) {
            nsxtLP.setOperationalStatus(OperationalStatus.DOWN);
        } else if (UNKNOWN.equalsIgnoreCase(operationalStatus)) {
            nsxtLP.setOperationalStatus(OperationalStatus.UNKNOWN);
        }

        // Set only for new objects, so an existing key is never rewritten.
        if (nsxtLP.getModelKey() == null) {
            nsxtLP.setModelKey(sessionUtils
                    .createRef(customerId, lpGuid, ObjectType.NSXT_LOGICAL_PORT)
                    .getModelKey());
        }
        NSXTEntityCreator creator = NSXTEntityCreator.USER;
        // A create user equal to the SYSTEM creator value, ignoring case, marks the port
        // system-created; any other value, including null, means USER.
        if(NSXTEntityCreator.SYSTEM.getValue().equalsIgnoreCase(lp.getCreateUser())) {
            creator = NSXTEntityCreator.SYSTEM;
        }
        nsxtLP.setCreator(creator);
        nsxtLP.setTags(NSXTTagMapperUtils.genericTagList(lp.getTags()));

        String lsGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_LOGICAL_SWITCH, lp.getLogicalSwitchId(), managerId);
        // Blocks on the config store lookup; a null object id means the switch is not stored yet
        // and no switch back-reference is sent.
        Long lsObjectId = (Long) configStore.getObjectId(customerId, lsGuid).get();
        if (lp.getAttachment() != null && lsObjectId != null) {
            // The switch's model key is rebuilt from the customer id and its stored object id so
            // the update message can target it.
            String lsMk = ModelKey.createKey(customerId, 802, lsObjectId);
            createSDMForLPRefInLS(lp.getAttachment(), nsxtLP.getModelKey().getKey(), lsMk, customerId, lp.getLogicalSwitchId(), sdms);
        }

        // Holds the port's connected-to target; if neither the Kubernetes nor the bare metal
        // branch finds one, the null written below clears any earlier link.
        Reference connectedToRef = null;
        // Checks if K8 FF is enable. If it is, then go and find if the LP is connected to the pod or node.
        if(loadK8SFeatureFlag(customerId)) {

            K8SDataEntity k8SDataEntity = null;
            Map<ModelKey, ModelKey> k8sObjectMap = new HashMap<>();
            // Receives the port's tags, current VM reference and L2 network, and may add its own
            // messages to sdms.
            k8SDataEntity = K8SMapperUtils.getK8SPodOrNodeEntity(lp.getTags(), customerId, lpGuid, managerId, nsxtLP.getVendorId(), nsxtLP.getVirtualMachine(), l2nRef, sessionUtils, session, configStore, currentTime, sdms);
            if (k8SDataEntity != null) {
                logger.info("Adding the pod ref {} to logical port {}", connectedToRef, l2nRef);
                connectedToRef = Reference.createRef(k8SDataEntity.getModelKey(), null);
                nsxtLP.setConnectedTo(connectedToRef);

            }
            // The CIF is processed even when no pod or node was found, with a null entity passed
            // in.
            if (isK8SPathFeatureEnabled(customerId)){
                CIFHelper helper = new CIFHelper();
                CIF cif = helper.processCIF(nsxtLP, k8SDataEntity, lp, managerId, customerId, session, sdms, inventoryUtils);
                if (cif!=null)
                    ret.add(cif);
            }

        }

        // When bare metal support is on and the VIF context names a transport node, the bare metal
        // host reference overrides any pod or node reference set above.
        if (enableBm) {
            String tnId = fetchTnUid(lp);
            if (NullOrEmpty.isFalse(tnId)) {
                connectedToRef = sessionUtils.createRef(customerId,
                        NSXTGuidCreator.createGuid(ObjectType.BAREMETAL_HOST, tnId, managerId),
                        ObjectType.BAREMETAL_HOST);
            }
        }
        // Written unconditionally, so this final value supersedes the one set in the Kubernetes
        // branch.
        nsxtLP.setConnectedTo(connectedToRef);


        // Events are evaluated only for ports whose VM is known and powered on; otherwise the
        // helper gets no related entities and a null state.
        if (isLogicalPortVMPoweredOn(nsxtLP))
             sdms.addAll(getLogicalPortOperationalStatusEventSdms(nsxtLP, operationalStatus));
        else {
            logger.info("Closing all open Operational Status Events for Logical Port- {} as attachments are empty", nsxtLP.getModelKey().getKey());
            sdms.addAll(NSXTSdmUtils.getEventSdmsForChangeInStatus(nsxtLP, new ArrayList<>(), lpOperationalStatusToEventMap, null, "status", logger, currentTime));
        }

        ret.add(nsxtLP);
        return ret;
    }

    /**
     * Returns false when the port has no VM reference or the VM or its runtime cannot be loaded;
     * otherwise it blocks on the session read and reports the runtime power state.
     */
    private boolean isLogicalPortVMPoweredOn(NSXTLogicalPort nsxtLP) throws ExecutionException, InterruptedException {
        Reference vmRef = nsxtLP.getVirtualMachine();
        if (vmRef == null) {
            logger.info("VM Ref is not set for NSX-T logical port - {}", nsxtLP.getVendorId());
            return false;
        }
        VirtualMachineData vm = (VirtualMachineData) session.get(vmRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if(vm == null || vm.getRuntime() == null ) {
            logger.info("Couldn't find VM - {} for NSX-T logical port - {}", vmRef.getModelKey(), nsxtLP.getVendorId());
            return false;
        }
        return vm.getRuntime().isPoweredOn();
    }

    /**
     * Returns null when there is no attachment or context; otherwise it reads the transport node
     * UUID after converting the context to a VIF context.
     */
    String fetchTnUid(LogicalPort nsxtLP) {
        final LogicalPortAttachment attachment = nsxtLP.getAttachment();
        if (attachment == null) {
            return null;
        }
        if (attachment.getContext() == null) {
            return null;
        }
        final VifAttachmentContext vifContext = (VifAttachmentContext) attachment.getContext()._convertTo(VifAttachmentContext.class);
        return vifContext.getTransportNodeUuid();
    }

    /**
     * Sends an ADD update placing this port's model key in the switch's _switchPortBases list, but
     * only for VM-facing attachments.
     */
    private void createSDMForLPRefInLS(LogicalPortAttachment attachment, String lpMK, String lsMK, final int customerId, final String switchId, List<SelfDescribingMessageDO> sdms) {
        if (!isLPConnectedToVM(attachment)) {
            return;
        }
        FieldUpdateData fieldUpdateData = GenericReferenceUtils.createFieldUpdateData(FieldUpdateData.ActionTypeEnum.ADD,
                "_switchPortBases", Lists.newArrayList(lpMK));

        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(lsMK, Lists.newArrayList(fieldUpdateData),
                2, customerId, switchId, session.getSessionInitTime()));
    }

    /**
     * True only for VIF attachments whose context is absent or whose VIF type is PARENT; other VIF
     * types yield false.
     */
    private boolean isLPConnectedToVM(LogicalPortAttachment attachment) {
        return VIF.equals(attachment.getAttachmentType()) &&
                (attachment.getContext() == null || PARENT.equals(((VifAttachmentContext) attachment.getContext()._convertTo(VifAttachmentContext.class)).getVifType()));
    }

    private List<SelfDescribingMessageDO> getLogicalPortOperationalStatusEventSdms(NSXTLogicalPort lp, String state) {
        // When the port has no VM, router interface or connected-to link, there is nothing to
        // relate events to, so the call is made with an empty list and a null state.
        if (lp.getVirtualMachine() == null && lp.getNumberedInterface() == null && lp.getConnectedTo() == null) {
            logger.info("Closing all Operational Status Events for Logical Port- {} as associated entities are null", lp.getModelKey().getKey());
            return NSXTSdmUtils.getEventSdmsForChangeInStatus(lp, new ArrayList<>(), lpOperationalStatusToEventMap, null, "status", logger, currentTime);
        }

        // The related entities always start with the port and its manager, then add whichever of
        // the VM, router interface and connected-to references are set.
        List<ModelKey> relatedEntities = Lists.newArrayList(lp.getModelKey(), lp.getManager().getModelKey());
        addMkIfRefIsNotNull(relatedEntities, lp.getVirtualMachine());
        addMkIfRefIsNotNull(relatedEntities, lp.getNumberedInterface());
        addMkIfRefIsNotNull(relatedEntities, lp.getConnectedTo());
        return NSXTSdmUtils.getEventSdmsForChangeInStatus(lp, relatedEntities, lpOperationalStatusToEventMap, state, "status", logger, currentTime);
    }

    /**
     * Skips null references so the related entity list holds only model keys of existing links.
     */
    private void addMkIfRefIsNotNull(List<ModelKey> relatedEntities, Reference ref) {
        if (ref != null) {
            relatedEntities.add(ref.getModelKey());
        }
    }

}
