/*
 * Decodes a Base64 vendor payload into a Kubernetes Service message and maps it onto a stored
 * service entity: shared metadata, cluster, load-balancer and external IPs, type, selectors and
 * ports. After the selectors are set, it records them with the service's model key in
 * K8SServiceLabelUtils, so pods with matching labels can later be resolved to this service. It
 * returns a one-element list, and any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.container.k8s.ObjectMeta;
import com.pelvanix.container.k8s.Service;
import com.pelvanix.container.k8s.ServicePort;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.kubernetes.KubernetesService;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class K8SServiceStoreConfigProgram extends BaseK8SStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();

        // VMware K8S entity
        BaseEntity k8SEntity = newObj.getVendorObject();

        logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(), customerId);

        try {
            // Deserialize service object
            Service service = Service
                    .parseFrom(Base64.getDecoder().decode(k8SEntity.getEntityData()));

            // The object guid keys both the service entity and the model key used for the label
            // mapping below.
            String guid = newObj.getObjectGuid();
            ObjectMeta objectMeta = service.getMetaData();

            // Returns the existing service for this guid or creates one, so repeated runs update
            // the same entity.
            KubernetesService entity = (KubernetesService) sessionUtils
                    .getOrCreateObject(customerId, guid, ObjectType.KUBERNETES_SERVICE,
                            com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            // Set object meta data
            setObjectMetaData(objectMeta, k8SEntity.getManagerId(), customerId, entity, ObjectType.KUBERNETES_SERVICE,
                    newObj, sdms, k8SEntity.getHashKey());

            // Cluster IP
            entity.setClusterIp(createEndpointIP(service.getClusterIp()));

            // LoadBalancerIP
            entity.setLoadbalancerIp(createEndpointIP(service.getLoadbalancerIp()));

            // Type
            entity.setType(service.getType());

            //External IPs
            Set<IpAddress> externalIps = Sets.newHashSet();
            // Each external IP string becomes an endpoint address, and the whole set is replaced
            // on the entity.
            for (String externalId : service.getExternalIPList()) {
                externalIps.add(createEndpointIP(externalId));
            }
            entity.setExternalIPs(externalIps);

            // set Selectors
            entity.setSelectors(convertToGenericTags(service.getSelectorsList()));

            // create map for k8s service labels
            ModelKey modelKey = sessionUtils
                    .getOrCreateModelKey(customerId, guid, ObjectType.KUBERNETES_SERVICE);
            // Must run after setSelectors, because it reads the selectors back from the entity; if
            // the cluster, namespace or selectors are empty, no mapping is stored.
            K8SServiceLabelUtils.mapLabelsToService(k8SEntity.getManagerId(), objectMeta.getCluster(),
                    objectMeta.getNamespace(), entity.getSelectors(), modelKey.getKey());

            //ServicePort
            entity.setPorts(setServicePorts(service.getServicePortsList()));

            // Only the service is returned, and nothing is added to sdms here beyond what
            // setObjectMetaData may add.
            ret.add(entity);
            return ret;

        } catch (Exception e) {
            logger.error("Error in mapping K8S service entity", e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Convert list of k8s service ports to set of model service ports
     *
     * @param k8sServicePorts list of K8S Service Port from k8s object
     * @return set of service ports
     */
    private Set<com.pelvanix.model.core.kubernetes.ServicePort> setServicePorts(List<ServicePort> k8sServicePorts) {
        Set<com.pelvanix.model.core.kubernetes.ServicePort> servicePorts = new HashSet<>();
        // Null or empty input yields an empty set, so the entity's ports are always set to a
        // non-null value.
        if (NullOrEmpty.isTrue(k8sServicePorts)) {
            return servicePorts;
        }
        for (ServicePort port : k8sServicePorts) {
            // A new model port is built for each source port, with name, port, protocol, node port
            // and target port copied field by field.
            com.pelvanix.model.core.kubernetes.ServicePort servicePort = new com.pelvanix.model.core.kubernetes.ServicePort();
            servicePort.setName(port.getName());
            servicePort.setPort(port.getPort());
            servicePort.setProtocol(port.getProtocol());
            servicePort.setNodePort(port.getNodePort());
            servicePort.setTargetPort(port.getTargetPort());
            servicePorts.add(servicePort);
        }
        return servicePorts;
    }
}
