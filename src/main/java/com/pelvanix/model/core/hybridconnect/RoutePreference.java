package com.pelvanix.model.core.hybridconnect;

/**
 * Values of route preference.
 */
public enum RoutePreference {
    AWS_DX_PREFERRED_OVER_VPN,
    VPN_PREFERRED_OVER_AWS_DX;
}
