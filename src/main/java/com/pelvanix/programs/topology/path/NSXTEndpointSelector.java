/*
 * Turns a Kubernetes endpoint (a container interface, a pod or a service) into a NetworkEndpoint
 * for path computation. A service is first narrowed to a single pod, and a pod or CIF key is
 * resolved to the matching pod/CIF pair through session reads. With no other endpoint, the CIF's
 * own address is returned with no next hop. Otherwise the CIF's first layer-2 network decides the
 * result: no next hop when the other CIF sits on that same network, else that network's first
 * numbered interface address as next hop. Null comes back whenever the pair, the network or a
 * gateway cannot be found.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.CIF;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NSXTEndpointSelector implements IEndpointSelector {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final EPSelectorFacade selectorFacade;

    /**
     * Property name passed to every session read so each object is fetched in its canonical form.
     */
    public static final String canonical = BaseCoreEntity.PropertyName._canonical.name();

    NSXTEndpointSelector(EPSelectorFacade facade) {
        this.selectorFacade = facade;
    }

    @Override
    public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection,
                               NetworkEndpoint otherEndpoint) throws Exception {
        KubernetesPod kubernetesPod = null;
        CIF cif = null;
        ModelKey endpointMk = pe.getModelKey();
        IReadSession session = selectorFacade.getSession();
        // A missing CIF, or one with no connected pod, is not an error here; the pod stays null
        // and the method ends by returning null.
        if (KubernetesUtils.isCIF(endpointMk)) {
            cif = (CIF) session.get(endpointMk, canonical).get();
            if (cif != null && cif.getConnectedTo() != null) {
                kubernetesPod = (KubernetesPod) session.get(cif
                        .getConnectedTo().getModelKey(), canonical).get();
            }
        } else if (KubernetesUtils.isKubernetesPod(endpointMk)) {
            kubernetesPod = (KubernetesPod) session.get(endpointMk, canonical).get();
            // A missing pod throws 6096 inside checkPodExistence, so the null test below only
            // guards the getCif call.
            checkPodExistence(kubernetesPod, endpointMk);

            if (kubernetesPod != null && kubernetesPod.getCif() != null) {
                cif = (CIF) session.get(kubernetesPod.getCif().getModelKey(), canonical).get();
            }
        } else if (KubernetesUtils.isKubernetesService(endpointMk)) {
            ModelKey podMk = null;
            // An entry in the parameter bag wins over the query; if the entry holds an empty list,
            // podMk stays null, the query is skipped and 6083 is thrown.
            if (selectorFacade.getParamPropertyBag().containsKey(endpointMk.getKey())) {
                List<String> values = (List) selectorFacade.getParamPropertyBag().get(endpointMk.getKey());
                if (NullOrEmpty.isFalse(values)) {
                    podMk = ModelKey.create(values.get(0));
                }
            } else {
                // Picks the earliest-created pod of this service that has a host set, limited to
                // one result.
                String selectPodFromService = "Kubernetes Pod where " +
                        "Kubernetes Services.modelkey = '%s' and host is set order by Creation Time Asc limit 1";
                String query = String.format(selectPodFromService, endpointMk);
                Set<ModelKey> modelKeys = selectorFacade.getQueryRunner().runQuery
                        (query, selectorFacade.getSearchUtils(), endpointMk.getCustomerId(),
                                session.getSessionInitTime(), false);
                if (NullOrEmpty.isFalse(modelKeys)) {
                    podMk = modelKeys.iterator().next();
                }
            }
            // Neither the parameter bag nor the query produced a pod for the service.
            if (podMk == null) {
                String errorMsg = ErrorCodeUtils.getErrorMessage(session,
                        6083,
                        endpointMk);
                throw new PathComputationException(6083, errorMsg);
            }

            kubernetesPod = (KubernetesPod) session.get(podMk, canonical).get();
            checkPodExistence(kubernetesPod, podMk);

            if (kubernetesPod != null && kubernetesPod.getCif() != null) {
                cif = (CIF) session.get(kubernetesPod.getCif().getModelKey(), canonical).get();
            }
        }

        // Keys that are not a CIF, pod or service leave both values null and fall through to the
        // final null.
        if (null != kubernetesPod && cif != null) {
            if (otherEndpoint == null) {
                // With no other endpoint to route toward, the CIF address and key are returned as
                // is, with no next hop and no NAT domain.
                return new NetworkEndpoint(cif.getIPv4Address(), cif.getModelKey(), null);
            } else {
                // Only a CIF on the other side is checked: identical CIF keys mean both ends are
                // the same pod, which is rejected with 6005.
                if (KubernetesUtils.isCIF(otherEndpoint.getModelKey())) {
                    if (cif.getModelKey().equals(otherEndpoint.getModelKey())) {
                        // Src and Target EPs' point to the same Pod
                        logger.warn("src {} and dest {} point to same pod.", pe.getModelKey(), otherEndpoint.getModelKey());
                        String errorMessage = ErrorCodes.getPathErrorMsg("Can not compute path between same entities");
                        throw new PathComputationException(6005, errorMessage);
                    }
                }
                VMToVMTopologyUtils vmToVMTopologyUtils = selectorFacade.getVmToVMTopologyUtils();
                // assumes the Pod is only attached to one L2 N/W
                Set<NSXTLayer2Network> l2s = vmToVMTopologyUtils.traverseRelation(cif.getModelKey(), "layer2Network",
                        selectorFacade.getModelGraph());
                // Only the first layer-2 network found is used; an empty result falls through to
                // null.
                if (NullOrEmpty.isFalse(l2s)) {
                    NSXTLayer2Network l2 = l2s.iterator().next();
                    if (otherEndpoint != null && KubernetesUtils.isCIF(otherEndpoint.getModelKey())) {
                        Set<Reference> otherL2 = vmToVMTopologyUtils.traverseRelation(otherEndpoint.getModelKey(),
                                "->layer2Network", selectorFacade.getModelGraph());
                        // Both CIFs count as on the same network only when the first network
                        // reached from the other CIF has the same key as this one.
                        if (NullOrEmpty.isFalse(otherL2)
                                && otherL2.iterator().next().getModelKey().equals(l2.getModelKey())) {

                            logger.info("both cif are on same l2",
                                    cif.getModelKey(), otherEndpoint.getModelKey(), l2.getModelKey());

                            NetworkEndpoint podEndpoint = new NetworkEndpoint(cif.getIPv4Address(),
                                    cif.getModelKey(), null);
                            //set nat domain from the l2 network
                            podEndpoint.setNatDomain(l2.getNatDomain());
                            return podEndpoint;
                        }
                    }
                    // The other endpoint is on a different network or is not a CIF, so the first
                    // numbered interface of the network, in set iteration order, acts as gateway
                    // and its IPv4 address becomes the next hop.
                    Set<Reference> ris = l2.getNumberedNetworkInterfaces();
                    if (NullOrEmpty.isFalse(ris)) {
                        Reference defGateway = ris.iterator().next();
                        NumberedNetworkInterface ri = (NumberedNetworkInterface)
                                session.get(defGateway.getModelKey(), canonical).get();
                        if (ri == null) {
                            // A gateway reference that no longer resolves yields null rather than
                            // an exception.
                            return null;
                        }
                        NetworkEndpoint podEndpoint = new NetworkEndpoint(cif.getIPv4Address(),
                                cif.getModelKey(), ri.getIPv4Address().getIpAddress());
                        //set nat domain from the l2 network
                        podEndpoint.setNatDomain(l2.getNatDomain());
                        logger.info(podEndpoint.toString());
                        return podEndpoint;
                    }
                }
            }
        }

        // Reached when the pod/CIF pair is incomplete, the CIF has no layer-2 network, or that
        // network has no numbered interfaces.
        return null;
    }

    /**
     * Throws 6096, with a message looked up for the given key, when the pod is null; does nothing
     * otherwise.
     */
    private void checkPodExistence(KubernetesPod kubernetesPod, ModelKey podMk) throws Exception {
        if (kubernetesPod == null) {
            logger.warn("Pod doesnt exists {}", podMk);
            String errorMessage = ErrorCodeUtils.getErrorMessage(selectorFacade.getSession(),
                    6096,
                    podMk);
            throw new PathComputationException(6096,
                    errorMessage);
        }
    }
}
