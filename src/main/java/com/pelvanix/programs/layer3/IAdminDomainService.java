/*
 * Contract for services that compute an admin domain and report collected results.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.system.ModelKey;

import java.util.HashSet;
import java.util.Set;

public interface IAdminDomainService {
    /**
     * The fields are package-private and start as empty sets, so implementations in this package
     * fill them directly.
     */
    final class Result {
        Set<LookupEntry> globalLookupEntries = new HashSet<>();
        Set<ModelKey> globalDomainChildren = new HashSet<>();
        Set<ModelKey> globalChildNatDomains = new HashSet<>();
    }

    Result compute() throws Exception;
}
