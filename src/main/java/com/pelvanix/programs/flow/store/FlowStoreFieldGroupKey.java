package com.pelvanix.programs.flow.store;

/**
 * The groups of flow store fields (see {@link FlowStoreField}) a reader asks the store to populate
 * together: the VMs of the two sides with their object types, their IP entities, and their
 * Kubernetes services.
 */
public enum FlowStoreFieldGroupKey {
    /** srcVm, dstVm, srcVmOt, dstVmOt */
    VM,
    /** srcIpEntity, dstIpEntity */
    IP_ENTITY,
    /** srcK8sService, dstK8sService */
    K8S_SERVICE
}
