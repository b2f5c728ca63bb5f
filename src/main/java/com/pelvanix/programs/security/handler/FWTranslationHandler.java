/*
 * Base for handlers that translate change events on inventory objects into per-rule
 * FWRuleVnicRelUpdateSet entries. run walks the event map, hands each event to the subclass's
 * doRun with one shared output map, and logs and rethrows any failure unchecked, so one bad event
 * aborts the whole run. The helpers write into that map. addToUpdateSet adds vnic keys to every
 * rule that the cache lists for a group, and checkDeleteAndSetRecompute marks those rules for
 * recompute when an event deletes from a collection. getDatacenter, getCluster and getHost read an
 * entity's canonical data from the session and return the related key, or null when it is missing.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.storage.session.IReadSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FWTranslationHandler implements IFWTranslationHandler {

    /**
     * The logger is named after the runtime subclass, so log lines show which handler produced
     * them.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final IReadSession session;
    protected final FirewallTranslationCache translationCache;
    protected final ModelKeyDO vcMkDo;

    public FWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache, ModelKeyDO vcMkDo) {
        this.session = session;
        this.translationCache = translationCache;
        this.vcMkDo = vcMkDo;
    }

    /**
     * Applies the single-key overload to each group key, all with the same vnic set.
     */
    protected void addToUpdateSet(FirewallTranslationCache translationCache, Collection<ModelKeyDO> goMks, Set<ModelKeyDO> vnicsAdded, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        goMks.forEach(goMk -> {
            addToUpdateSet(translationCache, goMk, vnicsAdded, out);
        });
    }

    /**
     * Entries are created lazily with computeIfAbsent, even when vnicsAdded is empty. A rule that
     * lists goMk as both source and destination receives the vnics on both sides.
     */
    protected void addToUpdateSet(FirewallTranslationCache translationCache, ModelKeyDO goMk, Set<ModelKeyDO> vnicsAdded, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        translationCache.getSrcFWRules(goMk).forEach(ruleMk -> {
            FWRuleVnicRelUpdateSet fwRuleVnicRel = out.computeIfAbsent(ruleMk, key -> new FWRuleVnicRelUpdateSet());
            fwRuleVnicRel.getSrcVnicSet().addAddedMks(vnicsAdded);
        });

        translationCache.getDstFWRules(goMk).forEach(ruleMk -> {
            FWRuleVnicRelUpdateSet fwRuleVnicRel = out.computeIfAbsent(ruleMk, key -> new FWRuleVnicRelUpdateSet());
            fwRuleVnicRel.getDstVnicSet().addAddedMks(vnicsAdded);
        });
    }

    protected boolean checkDeleteAndSetRecompute(ModelKeyDO goMkDo, ChangeEvent changeEvent, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        return checkDeleteAndSetRecompute(Sets.newHashSet(goMkDo), changeEvent, out);
    }

    protected boolean checkDeleteAndSetRecompute(Collection<ModelKeyDO> goMkDos, ChangeEvent changeEvent, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        List<PropertyChange> propertyChanges = changeEvent.getChangeList();
        return checkDeleteAndSetRecompute(goMkDos, propertyChanges, out);
    }

    /**
     * The loop does not stop early; a single change that deletes from a collection and whose old
     * value passes NullOrEmpty.isTrue is enough to mark every rule using goMkDos.
     */
    private boolean checkDeleteAndSetRecompute(Collection<ModelKeyDO> goMkDos, Collection<PropertyChange> propertyChanges, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        boolean recomputeRules = false;
        for (PropertyChange propertyChange : propertyChanges) {
            if (propertyChange.getDeletedFromCollectionCount() > 0 && NullOrEmpty.isTrue(propertyChange.getOldValue())) {
                recomputeRules = true;
            }
        }
        if (recomputeRules) {
            setForRecompute(goMkDos, out);
        }
        return recomputeRules;
    }

    /**
     * Looks up rules in the handler's own cache field rather than in a cache passed as a
     * parameter. The flags only ever go from false to true.
     */
    protected void setForRecompute(Collection<ModelKeyDO> goMkDos, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        goMkDos.forEach(goMkDo -> {
            translationCache.getSrcFWRules(goMkDo).forEach(ruleMk -> {
                out.computeIfAbsent(ruleMk, key -> new FWRuleVnicRelUpdateSet()).setSrcRecompute(true);
            });
            translationCache.getDstFWRules(goMkDo).forEach(ruleMk -> {
                out.computeIfAbsent(ruleMk, key -> new FWRuleVnicRelUpdateSet()).setDstRecompute(true);
            });
        });
    }

    /**
     * Returns null, after logging, when the VM or its datacenter is missing. Any exception is
     * logged and rethrown unchecked.
     */
    protected ModelKeyDO getDatacenter(ModelKeyDO vmMkDO) {
        try {
            VirtualMachineData vm = (VirtualMachineData) session.get(MkDOUtils.mk(vmMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vm == null) {
                logger.error("VM data null for for vm mk: " + MkDOUtils.mk(vmMkDO));
                return null;
            }
            if (vm.getDatacenter() == null) {
                logger.error("Datacenter is null for vm mk: " + MkDOUtils.mk(vmMkDO));
                return null;
            }
            return MkDOUtils.mkDO(vm.getDatacenter().getModelKey());
        } catch (Exception e) {
            logger.error("Error in fetching vmMk: " + MkDOUtils.mk(vmMkDO), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Follows the same pattern as getDatacenter but reads host data and returns the key of its
     * cluster.
     */
    protected ModelKeyDO getCluster(ModelKeyDO hostMkDO) {
        try {
            HostData host = (HostData) session.get(MkDOUtils.mk(hostMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (host == null) {
                logger.error("Host data null for for host mk: " + MkDOUtils.mk(hostMkDO));
                return null;
            }
            if (host.getCluster() == null) {
                logger.error("Cluster is null for host mk: " + MkDOUtils.mk(hostMkDO));
                return null;
            }
            return MkDOUtils.mkDO(host.getCluster().getModelKey());
        } catch (Exception e) {
            logger.error("Error in fetching vmMk: " + MkDOUtils.mk(hostMkDO), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Returns null when the VM has no host data; any failure of the session read is rethrown
     * unchecked.
     */
    protected ModelKeyDO getHost(ModelKeyDO vmMkDO) {
        try {
            VirtualMachineData vm = (VirtualMachineData) session.get(MkDOUtils.mk(vmMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vm == null) {
                logger.error("VM data null for for vm mk: " + MkDOUtils.mk(vmMkDO));
                return null;
            }
            if (vm.getHost() == null) {
                logger.error("Host is null for vm mk: " + MkDOUtils.mk(vmMkDO));
                return null;
            }
            return MkDOUtils.mkDO(vm.getHost().getModelKey());
        } catch (Exception e) {
            logger.error("Error in fetching vmMk: " + MkDOUtils.mk(vmMkDO), e);
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Map<ModelKeyDO, FWRuleVnicRelUpdateSet> run(FirewallTranslationCache translationCache, Map<ModelKeyDO, ChangeEvent> mkChangeEventMap) {
        Map<ModelKeyDO, FWRuleVnicRelUpdateSet> output = new HashMap<>();

        mkChangeEventMap.forEach((mkDo, changeEvent) -> {
            ModelKey eventMk = MkDOUtils.mk(mkDo);
            try {
                // output.size() before and after doRun shows how many rule entries the event
                // added.
                logger.info("Processing change for eventMk: {}, changeEvent size: {}, ret: {}", eventMk, changeEvent.getChangeCount(), output.size());
                doRun(mkDo, changeEvent, translationCache, output);
                logger.info("Change processed for eventMk: {}, ret: {}", eventMk, output.size());

            } catch (Exception e) {
                // The full event is printed in protobuf text format so the failing input can be
                // seen in the log.
                logger.error(String.format("Error in processing eventMK: %s changeEvent: %s", eventMk, TextFormat.printToString(changeEvent)), e);
                throw Throwables.propagate(e);
            }
        });

        return output;
    }

    /**
     * Implementations add to out and merge into existing entries through computeIfAbsent; despite
     * the parameter name, the key belongs to whatever object the handler processes.
     */
    protected abstract void doRun(ModelKeyDO clusterMkDo, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out);

}
