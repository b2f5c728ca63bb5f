package com.pelvanix.model.appdiscovery.flowbased;

import com.pelvanix.model.core.BaseManager;

/**
 * A flow based application discovery manager of the config store (object type
 * FLOW_BASED_APP_MANAGER): the flow based applications and their inventory are stored under it, and
 * are skipped while it is absent.
 */
public class FlowBasedAppManager extends BaseManager {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FlowBasedAppManager.config";
}
