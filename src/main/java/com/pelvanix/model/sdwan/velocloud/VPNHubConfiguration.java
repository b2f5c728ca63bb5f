package com.pelvanix.model.sdwan.velocloud;

public interface VPNHubConfiguration {
}
