/*
 * Sets an NI system's platform-node and proxy-node references to cover every platform node and
 * proxy node that the customer has. execute takes the system's model key from the incoming
 * message's hash key and opens a session as of the current time. It loads the system, replaces
 * both reference sets and stores the system once through that same session. It returns an absent
 * result whenever it does not throw. If the system lookup gives null, only a warning is logged and
 * nothing is written.
 */
package com.pelvanix.programs.store.infra;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A NI system computation program resolves the following properties:
 * <ul>
 * <li>Platform nodes</li>
 * <li>Proxy nodes</li>
 * </ul>
 */
public class InfraNodeToNISystemAssociationProgram extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("InfraNodeToNISystemAssociation Computation Message Type {}",
                inputSDM.getType());
        // The customer id comes from the system's own key, so both node lookups and the final
        // store are scoped to that customer.
        ModelKey systemMK = ModelKey.create(inputSDM.getHashKey());
        int customerId = systemMK.getCustomerId();
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Processing InfraNode To NISystem Association Computation message for NISystem {}",
                systemMK.getKey());
        long time = Clock.instance().getCurrentTimeMillis();
        // Every read and the final store go through this one session, which is created with the
        // time taken just before it.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                dataModel, time, changeEventQueue);

        NISystem system = (NISystem) session
                .get(systemMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (null != system) {
            try {
                // The raw Iterable cast turns the lookup result into model keys; the lookup
                // returns all platform-node keys for the customer.
                Iterable<ModelKey> platformMKs = (Iterable) session
                        .getAllModelKeys(customerId, ObjectType.PLATFORM_NODE,
                                BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                // This is a hash set, so keys whose references are equal end up as one entry.
                Set<Reference> platformNodes = Sets.newHashSet();
                // A null or empty lookup skips the loop, so the system gets an empty platform set
                // rather than keeping its old one.
                if (NullOrEmpty.isFalse(platformMKs)) {
                    platformMKs.forEach(modelKey -> {
                        Reference ref = new Reference(modelKey);
                        platformNodes.add(ref);
                    });
                }
                // The set is replaced rather than merged, so a platform node that no longer exists
                // drops out of the system's references.
                system.setPlatformNodes(platformNodes);

                Set<Reference> proxyNodes = Sets.newHashSet();
                // The same pattern as the platform nodes, applied to proxy-node keys; an empty
                // result also clears the old proxy references.
                Iterable<ModelKey> proxyMKs = (Iterable) session
                        .getAllModelKeys(customerId, ObjectType.PROXY_NODE,
                                BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                if (NullOrEmpty.isFalse(proxyMKs)) {
                    proxyMKs.forEach(modelKey -> {
                        Reference ref = new Reference(modelKey);
                        proxyNodes.add(ref);
                    });
                }
                system.setProxyNodes(proxyNodes);
                // The store happens only after both sets are replaced, so one write carries both
                // changes.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), system,
                        DebugContext.create(this.getClass().getCanonicalName()));
            } catch (Exception ex) {
                // Any failure in lookup or store is logged and passed on to the caller, so the run
                // fails and the system can be processed again.
                logger.error("Exception occurred while NI system.", ex);
                // The original exception is rethrown unchanged after logging.
                throw ex;
            }

        } else {
            // The system is left untouched here, and the method still logs the timing and returns
            // absent.
            logger.warn("NI System is null");
        }

        stopwatch.stop();
        logger.info("Completed InfraNodeToNISystemAssociationProgram for NI System {} in {} ms",
                systemMK.getKey(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return Optional.absent();
    }
}
