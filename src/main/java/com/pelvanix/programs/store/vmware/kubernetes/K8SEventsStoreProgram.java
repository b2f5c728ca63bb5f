/*
 * Turns encoded Kubernetes events into problem events and opens them through an EventManager.
 * transform decodes the vendor object's Base64 data into an Event, and map builds a
 * KubernetesBaseEvent linked to the cluster, node, namespace, involved object, containers and
 * services. mapFromSystemEvent picks the vendor event type and may set the message and severity
 * from system event info. doStart must succeed before transform runs, because it creates the
 * EventManager and property data that both later steps use. transform returns an empty list
 * whenever it returns, so the event is stored only through openEvent.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.container.k8s.Event;
import com.pelvanix.events.SystemEventInfo;
import com.pelvanix.i18n.vip.I18nComponent;
import com.pelvanix.i18n.vip.I18nUtil;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.kubernetes.KubernetesBaseEvent;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.programs.events.ProblemEventPropertiesData;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class K8SEventsStoreProgram extends BaseK8SStoreConfigProgram {

    private static final String WARNING_MSG = "Warning";
    private static final String ERROR_MSG = "Error:";
    private static final String COMBINED_EVENTS_MSG = "combined from similar events";
    private static final String CONTAINER_SPEC_KEY = "spec.containers";
    private EventManager eventManager;

    /**
     * Supplies the SystemEventInfo for each event name in mapFromSystemEvent.
     */
    private ProblemEventPropertiesData eventPropertiesData;

    @Override
    protected boolean doStart() {
        boolean ret = super.doStart();
        // If base startup fails, the event helpers are never built and start reports failure.
        if (!ret) {
            return false;
        }
        eventManager = new EventManager(configStore);
        eventPropertiesData = ProblemEventPropertiesData.getInstance(configStore);
        return true;
    }

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity k8SEntity = newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(k8SEntity.getManagerId());
        try {
            // The entity data is Base64 text, decoded and then parsed into an Event. A bad
            // encoding or parse throws and is rethrown below.
            Event eventEntity = Event.parseFrom(Base64.getDecoder().decode(k8SEntity.getEntityData()));
            logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(), customerId);
            KubernetesBaseEvent event = map(eventEntity, managerId, ObjectType.KubernetesBaseEvent.name(), newObj.getObjectGuid(), customerId, getManagerRef(newObj, customerId));
            // map returns null when the involved object is not found in the session store, and
            // such events are dropped rather than opened.
            if(event == null) {
                logger.warn("Skipping the event id {} to store", eventEntity.getVendorId());
                return Collections.emptyList();
            }
            boolean result = eventManager.openEvent(customerId, event);
            logger.info("Event id {} creation result {}", event.getVendorId(), result);
        } catch (Exception e) {
            // Guava rethrows runtime exceptions as they are and wraps checked ones in a
            // RuntimeException, so a failure ends the call instead of returning the empty list.
            Throwables.propagate(e);
        }

        return Collections.emptyList();
    }

    /**
     * Builds the event in a fixed order: cluster links, optional node and namespace, vendor type
     * with system-event message and severity, involved-object links, then fallback message,
     * severity and timestamp. The fallbacks come last because they only fill in what
     * mapFromSystemEvent left empty or Info.
     */
    private KubernetesBaseEvent map(Event vendorObj, String managerId, String eventType, String objGuid, int customerId, Reference nsxtManagerRef) throws Exception {
            KubernetesBaseEvent event = new KubernetesBaseEvent();
            event.setEventType(ObjectType.PROBLEM);
            event.setObjectGuid(objGuid);
            event.setVendorId(vendorObj.getVendorId());
            Reference clusterRef = sessionUtils.createRef(customerId, VMwareModelUtils.getObjectGuid(vendorObj.getCluster(), managerId), ObjectType.KUBERNETES_CLUSTER);
            // The cluster name is read so that the manager, anchor and related references carry a
            // display name.
            String clusterName = session.retrieve(clusterRef.getModelKey(), com.pelvanix.model.core.BaseCoreEntity.PropertyName._name.name()).get();
            Reference clusterRefWithName = Reference.createRef(clusterRef.getModelKey(), clusterName);
            event.setManager(clusterRefWithName);
            // The cluster is the anchor only until an involved object is found; setAnchorEntities
            // below replaces it.
            event.addAnchorEntity(clusterRefWithName);
            event.addRelatedEntity(clusterRefWithName);
            if (NullOrEmpty.isFalse(vendorObj.getSourceComp())) {
                event.setSourceComponents(vendorObj.getSourceComp());
            }
            if (NullOrEmpty.isFalse(vendorObj.getSourceHost())) {
                // The node guid is derived from the host name and the manager id, and the host
                // name is also used as the reference name.
                Reference nodeRef = sessionUtils.createRefWithName(customerId, VMwareModelUtils.getObjectGuid(vendorObj.getSourceHost(), managerId), ObjectType.KUBERNETES_NODE, vendorObj.getSourceHost());
                event.setSourceNode(nodeRef);
                event.addRelatedEntity(nodeRef);
            }
            if (NullOrEmpty.isFalse(vendorObj.getNamespace())) {
                String namespaceGuid = VMwareModelUtils.getObjectGuid(vendorObj.getNamespace(), managerId);
                Reference namespaceRef = sessionUtils.createRef(customerId, namespaceGuid, ObjectType.KUBERNETES_NAMESPACE);
                event.addRelatedEntity(namespaceRef);
            }

            // This must run before the fallback message and severity below, which only apply when
            // it leaves them empty or Info.
            String vendorEventType = mapFromSystemEvent(vendorObj.getReason(), vendorObj.getMessage(), event);
            event.setVendorEventType(vendorEventType);
        logger.info("K8SEventsStoreProgram - after merging systemEventInfo {} {} {} {}",event.getVendorId(),vendorObj.getReason(),event.getMessage(),event.getEventSeverity());


            String involvedObjId = vendorObj.getInvolvedObjId();
            // Only the Pod, Namespace, Service and Node kinds are supported. Any other kind throws
            // UnsupportedOperationException, which transform rethrows.
            ObjectType objectType = getObjectType(vendorObj.getKind());
            String involvedGuid = VMwareModelUtils.getObjectGuid(involvedObjId, managerId);
            if (NullOrEmpty.isFalse(involvedObjId)) {
                // The lookup uses the customer id held in the manager reference, not the
                // customerId argument.
                IEntity entity = sessionUtils.get(nsxtManagerRef.getModelKey().getCustomerId(),
                        involvedGuid, objectType,com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
                if(entity == null) {
                    logger.warn("Source entity does not exists: guid {}, ot {}", involvedGuid, objectType);
                    return null;
                }
                // The involved object becomes the only anchor and is also a related entity.
                Reference sourceRef = Reference.createCanonicalRefWithName(entity);
                event.addRelatedEntity(sourceRef);
                event.setAnchorEntities(Sets.newHashSet(sourceRef));
                logger.info("K8SEventsStoreProgram - {} {}",sourceRef,involvedObjId);
                if(ObjectType.KUBERNETES_POD.equals(objectType)) {
                    // The container text must contain spec.containers. Names are taken between the
                    // first "{" and the next "}" and split on commas, so text ending
                    // "{app,sidecar}" gives two container references, each with a guid derived
                    // from its name and the pod guid.
                    if (NullOrEmpty.isFalse(vendorObj.getContainers()) && vendorObj.getContainers().contains(CONTAINER_SPEC_KEY)) {
                        String containerStr = StringUtils.substringBetween(vendorObj.getContainers(), "{", "}");
                        if (NullOrEmpty.isFalse(containerStr)) {
                            Set<Reference> containers = new HashSet<>();
                            for (String ctr : containerStr.split(",")) {
                                containers.add(sessionUtils.createRefWithName(customerId, VMwareModelUtils.getObjectGuid(ctr, involvedGuid), ObjectType.CONTAINER, ctr));
                            }
                            event.setContainers(containers);
                        }
                    }
                    // The kind was Pod, so the fetched entity is read as a KubernetesPod to reach
                    // its services and tags.
                    KubernetesPod pod = (KubernetesPod) entity;
                    if(NullOrEmpty.isFalse(pod.getServices())) {
                        pod.getServices().forEach(event::addRelatedEntity);
                    } else {
                        logger.info("K8SEventsStoreProgram - services not exist {} {}",sourceRef);
                        Reference serviceRef = null;
                        // With no stored services, the service is resolved from the pod's tags.
                        // Any failure is logged, and the event is kept without a service.
                        try {
                            serviceRef = K8SServiceLabelUtils.getServices(managerId, vendorObj.getCluster(), vendorObj.getNamespace(), pod.getTags(), customerId, dataModel, schema, configStore, esClient, session.getSessionInitTime());
                        } catch (Exception ex) {
                            logger.warn("Unable to get the service for the corresponding pod {} tags {} andexception {}", pod.getVendorId(),pod.getTags().toString(),ex.getMessage());
                        }
                        // The resolved service is linked only if its entity exists in the store.
                        if (serviceRef != null && sessionUtils.checkEntityExistence(serviceRef)) {
                            event.addRelatedEntity(serviceRef);
                        }
                    }
                }
            } else {
                logger.warn("Unknown source entity: type {}, id {}", vendorObj.getKind(), involvedObjId);
            }

        // No description from the system event info: derive a short message from the raw vendor message
        if(NullOrEmpty.isTrue(event.getMessage())) {
            // For example, "Error: a: b" becomes "a: b" and then "a". If the text contains
            // "combined from similar events", the second part is kept instead. Reason "Failed"
            // with message "Error: ErrImagePull" gives "Failed - ErrImagePull".
            String message = vendorObj.getMessage();
            if (message.startsWith(ERROR_MSG)) {
                message = message.split(ERROR_MSG)[1].trim();
            }
            if(message.contains(": ")) {
                String[] msgs = message.split(": ");
                message = message.contains(COMBINED_EVENTS_MSG)?msgs[1].trim():msgs[0].trim();
            }

            event.setMessage(vendorObj.getReason() + " - " + message);
        }
        // The raw vendor message is always kept as the description, whatever the short message
        // became.
        event.setDescription(vendorObj.getMessage());
        // A severity from system event info wins unless it is empty or Info. In that case a
        // Warning vendor type gives Warning, and any other type gives Moderate.
        if(NullOrEmpty.isTrue(event.getEventSeverity()) || (event.getEventSeverity() != null && "Info".equals(event.getEventSeverity()))) {
            event.setEventSeverity(vendorObj.getType().equals(WARNING_MSG) ? WARNING_MSG : "Moderate");
        }

        // An event already stored under the same guid keeps its first timestamp; a new event gets
        // currentTime.
        Reference eventRef = sessionUtils.createRef(customerId, objGuid, ObjectType.KubernetesBaseEvent);
        KubernetesBaseEvent oldEvent = (KubernetesBaseEvent) session.get(eventRef.getModelKey(), com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
        if(oldEvent == null) {
            event.setTimestampInMs(currentTime);
        } else {
            event.setTimestampInMs(oldEvent.getTimestampInMs());
        }

        return event;
    }

    /**
     * A reason missing from the table is used as it is. For a known reason, an "Error:" message
     * prefix takes priority, then the nested prefix table, then the plain mapped name. For
     * example, BackOff with "Back-off restarting failed container" gives BackOffStartContainer,
     * Killing gives KillingContainer, and Failed with "Error: ErrImagePull" gives ErrImagePull.
     * The name is returned even when no system event info exists.
     */
    public String mapFromSystemEvent(String eventReason, String message, KubernetesBaseEvent event) {
        String eventName = eventReason;
        Object reasonError =  K8SEventUtils.k8sReasonToError.get(eventName);
        if (reasonError != null) {
            if (message.startsWith(ERROR_MSG)) {
                eventName = message.split(ERROR_MSG)[1].trim();
            } else if(reasonError instanceof Map) {
                Map<String,String> reasons = ((Map<String, String>) reasonError);
                // The first prefix that matches is used; with no match, the reason itself stays
                // the name.
                for (String msg : reasons.keySet()) {
                    if(message.startsWith(msg)) {
                        eventName = reasons.get(msg);
                        break;
                    }
                }
            } else {
                eventName = (String) reasonError;
            }
        }

         SystemEventInfo systemEventInfo = eventPropertiesData.getK8SSystemEventInfo(eventName);
         if(systemEventInfo == null) {
             logger.info("SystemEventInfo for event {} not found, returning",eventName);
             return eventName;
         }
         if(systemEventInfo.hasDescription()) {
             // The description is passed to I18nUtil under EVENT_INFOS, and the result replaces
             // the event message.
             event.setMessage(I18nUtil.getMessage(I18nComponent.EVENT_INFOS, systemEventInfo.getDescription()));
         }
         if(systemEventInfo.hasSeverity()) {
             // The info's severity overwrites any severity already on the event.
             event.setEventSeverity(systemEventInfo.getSeverity());
         }
         return eventName;
    }

    private ObjectType getObjectType(String kind) {
       switch(kind) {
           case "Pod":
            return ObjectType.KUBERNETES_POD;
           case "Namespace":
               return ObjectType.KUBERNETES_NAMESPACE;
           case "Service":
            return ObjectType.KUBERNETES_SERVICE;
           case "Node":
                return ObjectType.KUBERNETES_NODE;
           default: throw new UnsupportedOperationException("getObjectType(..) is not supported for object " + kind);
       }
    }
}
