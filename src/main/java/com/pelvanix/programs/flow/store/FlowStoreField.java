package com.pelvanix.programs.flow.store;

/**
 * A field of the flows in the flow store that a reader asks the store to populate: the source
 * and destination VMs (and their object types), IP entities and Kubernetes services of a flow.
 */
public enum FlowStoreField {
    srcVm,
    dstVm,
    srcVmOt,
    dstVmOt,
    srcIpEntity,
    dstIpEntity,
    srcK8sService,
    dstK8sService
}
