/*
 * Builds or refreshes the CIF entity for an NSX-T logical port whose attachment belongs to a
 * Kubernetes pod. processCIF gets or creates the CIF under a guid from the attachment id and
 * manager, links it to the port, its manager and layer 2 network, records an interface-to-NIC
 * association, and copies the VLAN tag and the pod IP. Changes to other stored objects go out as
 * SDMs in the caller's list: a pod reference update and deletes for a replaced container
 * interface. The port's numbered interface ends up pointing at the returned CIF.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.LogicalPort;
import com.vmware.nsx.model.VifAttachmentContext;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.K8SDataEntity;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CIFHelper {

    public static final String CIF_KEY = "cif";
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * Returns null with no SDMs when the port has no attachment id or nsxtLP is null; sdms is a
     * raw list that receives SDM objects.
     */
    public CIF processCIF(NSXTLogicalPort nsxtLP,
                          K8SDataEntity k8SDataEntity,
                          LogicalPort vendorLP,
                          String managerId,
                          int customerId,
                          ISession session,
                          List sdms, InventoryUtils inventoryUtils) throws Exception {
        if (vendorLP == null || vendorLP.getAttachment() == null
                            || NullOrEmpty.isTrue(vendorLP.getAttachment().getId())) {
            return null;
        }

        if (nsxtLP == null) {
            return null;
        }

        // 1505: Kubernetes pod object type
        if (k8SDataEntity == null || k8SDataEntity.getModelKey().getObjectType() != ObjectType.KUBERNETES_POD_VALUE) {
            logger.info("Not a K8s POD entity {}", k8SDataEntity == null ? null:k8SDataEntity.getModelKey().getKey());
            // 1508: CIF object type
            if (nsxtLP.getNumberedInterface() != null &&
                   nsxtLP.getNumberedInterface().getModelKey().getObjectType() == ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE) {
                sdms.add(inventoryUtils.generateDeleteSDM(nsxtLP.getNumberedInterface().getModelKey(), getClass().getName()));
                 nsxtLP.setNumberedInterface(null);
            }
            return null;
        }
        // The attachment id serves as the CIF name, the association key and the source of the
        // guid.
        String cifId = vendorLP.getAttachment().getId();
        SessionUtils sessionUtils = new SessionUtils(session);
        String cifGuid = NSXTGuidCreator.createGuid(ObjectType.CIF, cifId, managerId);
        CIF cif = (CIF) sessionUtils.getOrCreateObject(customerId, cifGuid, ObjectType.CIF,
                BaseCoreEntity.PropertyName._canonical.name());
        cif.setName(cifId);

        Reference cifRef = sessionUtils.createRef(customerId, cifGuid, ObjectType.CIF);

        cif.setManager(nsxtLP.getManager());
        Reference lpRef = sessionUtils.createRef(customerId, nsxtLP.getObjectGuid(), ObjectType.NSXT_LOGICAL_PORT);
        cif.setLp(lpRef);
        cif.setLayer2Network(nsxtLP.getLayer2Network());

        // A failure to record the association is only logged; the CIF is still built and returned.
        try {
            IEntityAssociationService.EntityMap entityMap =
                new EntityAssociationService.EntityMap(session);
            // associate interfaceId to NicId
            entityMap.add(customerId, "interfaceToNicIdAssociationEntity",
                    cifId, cifRef.getModelKey(), ObjectType.INTERFACE_TO_NIC_ID_ASSOCIATION);
        } catch (Exception e) {
            logger.warn("Error in creating id association entity from InterfaceId to Nic");
        }

        // Only a VIF attachment context carries a traffic tag; any other context, or a null tag,
        // gives VLAN tag 0.
        if (vendorLP.getAttachment().getContext() instanceof VifAttachmentContext) {
            VifAttachmentContext context = (VifAttachmentContext) vendorLP.getAttachment().getContext();
            cif.setVlanTag(context.getTrafficTag()!=null?context.getTrafficTag().longValue():0);
        } else {
            cif.setVlanTag(0l);
            //NOTE: Lets not fail the transaction if VlanTag wasn't set
        }

        if (k8SDataEntity != null) {
            cif.setConnectedTo(Reference.createRef(k8SDataEntity.getModelKey(), null));
            // The object type was checked above to be a pod.
            KubernetesPod pod = (KubernetesPod) k8SDataEntity;
            if (pod.getIpAddress() != null) {
                cif.setIpAddresses(Sets.newHashSet(pod.getIpAddress()));
            }
            logger.info("Emit sdm to set cif {} in pod {}",
                    cifRef.getModelKey(), pod.getModelKey());
            //Add or Delete cif reference to pod
            if (!cifRef.equals(pod.getCif())) {
                sdms.add(GenericReferenceUtils.
                        createGenericReferenceSDM(pod.getModelKey().getKey(),
                                Lists.newArrayList(cifRef.getModelKey().getKey()),
                                CIF_KEY, pod.getModelKey().getCustomerId(),
                                pod.getHashKey(), session.
                                        getSessionInitTime()));
            }
        } else {
            logger.info("POD doesnt exists for cif {}", cifId );
        }
        // A previous container interface is deleted only when its model key differs from the new
        // CIF; a non-container interface is simply overwritten below.
        Reference oldCif = nsxtLP.getNumberedInterface();
        if (oldCif != null &&
                oldCif.getModelKey().getObjectType() == ObjectType.KUBERNETES_CONTAINER_INTERFACE_VALUE &&
                !oldCif.getModelKey().equals(cifRef.getModelKey())) {
            logger.info("CIF value chnaged from {} to {}", oldCif.getModelKey(),
                    cifRef.getModelKey());
            // Change in cif, delete old cif
            sdms.add(inventoryUtils.generateDeleteSDM(oldCif.getModelKey(),
                    getClass().getName()));
        }
        nsxtLP.setNumberedInterface(cifRef);
        return cif;
    }
}
