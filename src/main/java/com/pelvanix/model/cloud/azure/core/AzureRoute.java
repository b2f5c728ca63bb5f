package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.cloud.core.CloudRoute;

/**
 * A canonical Azure route of the config store: a cloud route whose next-hop type is one of
 * Azure's (AzureNextHopType values).
 */
public class AzureRoute extends CloudRoute {
}
