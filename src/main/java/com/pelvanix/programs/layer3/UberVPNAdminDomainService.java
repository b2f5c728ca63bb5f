/*
 * Wraps one VPNAdminDomainService built from cid, the session, the layer-3 graph, the domain
 * helper and the VPN service, and forwards compute to it unchanged, so callers only see the
 * IVPNAdminDomainService interface.
 */
package com.pelvanix.programs.layer3;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;

public class UberVPNAdminDomainService implements IVPNAdminDomainService {

    private final IVPNAdminDomainService vpnAdminDomainService;

    public UberVPNAdminDomainService(int cid, ISession session,
                                     Graph l3Graph,
                                     Layer3DomainHelper l3DomainHelper,
                                     L3VPNService l3VPNService,
                                     ListeningExecutorService pool) {
        // The delegate takes the graph before the session, the reverse of this constructor's
        // parameter order.
        this.vpnAdminDomainService = new VPNAdminDomainService(cid, l3Graph, session, l3DomainHelper, l3VPNService);
    }

    @Override
    public void compute() throws Exception {
        vpnAdminDomainService.compute();
    }

}
