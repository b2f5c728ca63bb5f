package com.pelvanix.model.vmware.nsxalb;

/**
 * The values the load balancer controller reports, by their names; values this model does not
 * know are UNKNOWN.
 */
public enum NSXALBCloudType {
    CLOUD_NONE,
    CLOUD_VCENTER,
    CLOUD_OPENSTACK,
    CLOUD_AWS,
    CLOUD_VCA,
    CLOUD_APIC,
    CLOUD_MESOS,
    CLOUD_LINUXSERVER,
    CLOUD_DOCKER_UCP,
    CLOUD_RANCHER,
    CLOUD_OSHIFT_K8S,
    CLOUD_AZURE,
    CLOUD_GCP,
    CLOUD_NSXT,
    UNKNOWN;

    /** @return the constant named by the value the controller reported */
    public static NSXALBCloudType getCloudType(String value) {
        for (NSXALBCloudType constant : values()) {
            if (constant.name().equals(value)) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
