/*
 * Maps a change-type string to a new firewall translation handler bound to the given read session,
 * translation cache and model key. Each call builds a fresh handler, so no handler state is shared
 * between calls; only the session and cache passed in are shared.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.storage.session.IReadSession;

public class FWTranslationHandlerFactory {

    public static FWTranslationHandler create(IReadSession session, FirewallTranslationCache translationCache,
            String changeType, ModelKeyDO mkDo) {
        FWTranslationHandler changeHandler = null;
        // A null changeType fails here with a NullPointerException, because a Java switch on a
        // String calls hashCode on its operand.
        switch (changeType) {
        case "com.pelvanix.model.change.fwrule":
            changeHandler = new RuleChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.firewall.rule":
            changeHandler = new RuleAddRemoveFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.cluster.host":
            changeHandler = new ClusterHostChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.host.vm":
            changeHandler = new HostVMChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.vm.vnic":
            changeHandler = new VMVnicChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.vm.datacenter":
            changeHandler = new VMDatacenterChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.vm.resourcepool":
            changeHandler = new VMResourcePoolChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        // The three port-group and overlay-network VNIC change types share one handler, so a
        // dvpg.vnic change is routed exactly like a stdpg.vnic change.
        case "com.pelvanix.model.change.stdpg.vnic":
        case "com.pelvanix.model.change.dvpg.vnic":
        case "com.pelvanix.model.change.l2.vxlan.vnic":
            changeHandler = new GOVnicChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.vnic.groupingobject":
            changeHandler = new VnicGOChangeFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.nsxt.ls.port":
            changeHandler = new NSXTLSPortFWTranslationHandler(session, translationCache, mkDo);
            break;
        case "com.pelvanix.model.change.nsxt.port.vm":
            changeHandler = new NSXTPortVMFWTranslationHandler(session, translationCache, mkDo);
            break;
        // Any unlisted type throws instead of returning null, so a returned handler is never null
        // and callers need no null check.
        default:
            throw new RuntimeException("Unrecognized type for FWTranslationHandlerFactory: " + changeType);
        }

        return changeHandler;
    }
}
