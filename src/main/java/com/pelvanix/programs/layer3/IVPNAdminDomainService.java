/*
 * Contract for VPN admin domain computation that returns nothing and may throw.
 */
package com.pelvanix.programs.layer3;

public interface IVPNAdminDomainService {
    void compute() throws Exception;
}
