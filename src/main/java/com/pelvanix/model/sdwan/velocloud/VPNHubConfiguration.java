package com.pelvanix.model.sdwan.velocloud;

/**
 * VPNHubConfiguration of the SD-WAN model.
 */
public interface VPNHubConfiguration {
}
