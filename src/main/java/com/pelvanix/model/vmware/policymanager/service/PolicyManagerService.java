package com.pelvanix.model.vmware.policymanager.service;

import com.pelvanix.model.core.Service;

/**
 * The canonical policy manager service as the programs store it in the config store.
 */
public class PolicyManagerService extends Service {
}
