/*
 * Turns firewall configurations into firewall-rule change messages for one compute manager.
 * fetchFirewallMks starts from that manager's key and walks session data to collect the keys of
 * the firewalls tied to it; the branch depends on the manager's object type. generate then reads
 * each firewall and diffs it against a copy whose rule sets are cleared. It wraps any difference
 * in a ChangeEvent inside a SelfDescribingMessageDO, keyed by the manager. Every lookup goes
 * through the one read session given at construction, so all results come from that session's view
 * of the data.
 */
package com.pelvanix.programs.security.sdmgenerator;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSAccountManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ObjectDiffer;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.firewall.core.GenericFirewallConfigData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.pan.core.PANDeviceGroup;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call fetchFirewallMks first to get the keys, then pass them to generate; the class keeps no
 * state between the two calls.
 */
public class FWRuleChangeGenerator {
    /**
     * Created from the runtime class, so a subclass logs under its own name; generateRuleAddSDMs
     * also passes this logger into ChangeEventUtils.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private final IReadSession session;
    /**
     * Parsed once from the string given to the constructor; its object type picks the branch in
     * fetchFirewallMks, and its key string becomes the hash key of every message built here.
     */
    private final ModelKey computeManagerMk;

    public FWRuleChangeGenerator(IReadSession session, String vcManagerMk) {
        this.session = session;
        this.computeManagerMk = new ModelKey(vcManagerMk);
    }

    /**
     * Builds at most one message per key, in the collection's iteration order; firewalls that are
     * missing or show no difference add nothing. For example, with three keys where the second
     * firewall has no rule sets to diff, the list holds two messages.
     */
    public List<SelfDescribingMessageDO> generate(Collection<ModelKeyDO> firewallMkDos) {
        List<SelfDescribingMessageDO> ret = new ArrayList<>();
        firewallMkDos.forEach(firewallMkDO -> {
            try {
                ModelKey firewallMk = mk(firewallMkDO);
                SelfDescribingMessageDO sdm = generateRuleAddSDMs(firewallMk);
                if (sdm != null) {
                    ret.add(sdm);
                }
            } catch (Exception e) {
                logger.error("Error in generating rule change sdm for firewall {} for vc {}", firewallMkDO,
                        computeManagerMk,
                        e);
                // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
                // ones, so the first failing firewall aborts the whole batch after logging;
                // results already built are lost.
                Throwables.propagate(e);
            }

        });
        return ret;
    }

    /**
     * Static so other code can wrap its own ChangeEvent the same way. The timestamp comes from the
     * event, the source id is this class's simple name, and the serialized event is the only
     * payload.
     */
    public static SelfDescribingMessageDO generateChangeSDM(int customerId, String vcManageMkStr,
                                                            ChangeEvent changeEvent, String type) {
        return SelfDescribingMessageDO.newBuilder().setCustomerId(customerId)
                .setTimestamp(changeEvent.getEvtTimestamp())
                .setSourceId(FWRuleChangeGenerator.class.getSimpleName())
                .setType(type).setHashKey(vcManageMkStr).addPayloads(changeEvent.toByteString())
                .build();
    }

    /**
     * Rebuilds a ModelKey from the customer id, object type and object id fields; mkDO performs
     * the opposite conversion from a key string.
     */
    private ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    /**
     * Returns null when the firewall cannot be read or the diff reports nothing, and generate
     * skips nulls. Any session failure is thrown to generate.
     */
    private SelfDescribingMessageDO generateRuleAddSDMs(ModelKey firewallMk) throws Exception {
        FirewallConfigData firewall = (FirewallConfigData) this.session
                .get(firewallMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Read a second time with the same key, so the entity that gets its rule sets cleared is a
        // separate object from the one being diffed.
        FirewallConfigData baseFirewall = (FirewallConfigData) this.session
                .get(firewallMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // A cast of null yields null, so the casts above do not fail for a missing entity; this
        // check covers that case.
        if (firewall == null || baseFirewall == null)
            return null;
        // Diff against a copy without rule sets so the current rules show up as changes
        baseFirewall.setRuleSets(null);

        ObjectDiffer differ = new ObjectDiffer();
        // Base goes first and current second, so the diff describes moving from an empty rule set
        // to the present rules.
        DiffResult diff = differ.diff(baseFirewall, firewall);
        if (diff != null && diff.isExists()) {
            // The event is built from the firewall's key, the session's start time and the diff;
            // Long.MIN_VALUE is passed as given for the other time argument.
            ChangeEvent changeEvent = new ChangeEventUtils(logger).createChangeEvent(
                    BaseCoreEntity.PropertyName._canonical.name(), firewall.getModelKey(), Long.MIN_VALUE,
                    this.session.getSessionInitTime(), diff);
            return generateChangeSDM(firewall.getModelKey().getCustomerId(), computeManagerMk.getKey(),
                    changeEvent,
                    "com.pelvanix.model.change.firewall.rule");
        }
        return null;
    }

    /**
     * A HashSet of protobuf messages compares them by value, so a firewall found by more than one
     * path appears once. Object types with no branch here return an empty set. Any failure is
     * logged and rethrown unchecked.
     */
    public Set<ModelKeyDO> fetchFirewallMks() {
        logger.info("fetching firewall info for {}", computeManagerMk);
        Set<ModelKeyDO> ret = new HashSet<>();
        int customerId = computeManagerMk.getCustomerId();

        try {
            VmwareUtils vmwareUtils = new VmwareUtils(this.session);

            switch (computeManagerMk.getObjectType()) {
                case ObjectType.VC_MANAGER_VALUE:
                    // A missing NSX-V or NSX-T firewall only logs a warning; the lookups that
                    // follow still run, so a manager can yield some firewall types and not others.
                    ModelKey nsxFWMk = vmwareUtils.getNSXFirewallMk(computeManagerMk);
                    if (nsxFWMk == null) {
                        logger.warn("No nsx-v firewall found for vc: {} ", computeManagerMk);
                    } else {
                        ret.add(mkDO(nsxFWMk.getKey()));
                    }
                    ModelKey nsxtFwMk = vmwareUtils.getNSXTFirewallMk(computeManagerMk);
                    if (nsxtFwMk != null) {
                        ret.add(mkDO(nsxtFwMk.getKey()));
                    } else {
                        logger.warn("No nsx-t firewall found for vc: {} ", computeManagerMk);
                    }

                    Set<ModelKey> policyManagerFwMks = vmwareUtils.getPolicyManagerFirewallMk(computeManagerMk);
                    // Each policy manager firewall key is added; when this check fails, only a
                    // warning is logged.
                    if (NullOrEmpty.isFalse(policyManagerFwMks)) {
                        for (ModelKey policyManagerFwMk : policyManagerFwMks) {
                            ret.add(mkDO(policyManagerFwMk.getKey()));
                        }
                    } else {
                        logger.warn("No policy manager firewall found for vc: {} ", computeManagerMk);
                    }

                    // Only this manager's key is passed in, so the map holds at most the NSX
                    // managers found for it. Each entry drives the PAN, Checkpoint and Fortinet
                    // lookups below.
                    Map<ModelKey, NSXManager> mkNSXMap = vmwareUtils
                            .getNSXForVC(Sets.newHashSet(computeManagerMk));
                    logger.info("vc mk nsx map size {}", mkNSXMap.size());
                    for (ModelKey vcMk : mkNSXMap.keySet()) {
                        // Matching uses the NSX manager's key string, not its manager id; the
                        // Checkpoint and Fortinet helpers below match by manager id instead.
                        Iterable<ModelKey> panFWMks = getPANVMSeriesFirewallMKs(customerId,
                                mkNSXMap.get(vcMk).getModelKey().getKey());
                        logger.info("pan fw mks {} corresponding vc mk {}", panFWMks, vcMk);
                        panFWMks.forEach(panFWMk -> ret.add(mkDO(panFWMk.getKey())));
                        addCheckpointFirewallMks(customerId, ret, vmwareUtils, mkNSXMap, vcMk);
                        addFortinetFirewallMks(customerId, ret, vmwareUtils, mkNSXMap, vcMk);
                    }

                    break;
                case ObjectType.AWS_ACCOUNT_MANAGER_VALUE:
                    // Loads every AWS firewall of the customer and keeps only those whose manager
                    // key equals this manager, so the cost grows with the customer's total
                    // firewall count.
                    Iterable<ModelKey> awsFWMks = this.session
                            .getAllModelKeys(customerId, ObjectType.AWS_FIREWALL,
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                    Iterable<IEntity> awsFws = new SessionUtils(this.session)
                            .getEntities(awsFWMks, BaseCoreEntity.PropertyName._canonical.name()).get();
                    awsFws.forEach(awsFw -> {
                        if (computeManagerMk.equals(awsFw.getManager().getModelKey())) {
                            ret.add(mkDO(awsFw.getModelKey().getKey()));
                        }
                    });
                    AWSAccountManager awsMgr = (AWSAccountManager) this.session
                            .get(computeManagerMk, BaseCoreEntity.PropertyName._canonical.name()).get();

                    Reference nsxtMgrRef = null;
                    // Only associated managers of NSX-T type are read, and each has its own try
                    // block, so one that fails to load is logged and skipped without dropping
                    // firewalls already collected.
                    for (Reference associatedMgr : awsMgr.getAssociatedManagers()) {
                        if (ObjectType.NSXT_MANAGER_VALUE == associatedMgr.getModelKey().getObjectType()) {
                            nsxtMgrRef = associatedMgr;
                            try {
                                NSXTManager nsxtManager = (NSXTManager) this.session
                                        .get(nsxtMgrRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                                        .get();
                                // A manager with no firewall reference adds nothing and logs
                                // nothing.
                                if (null != nsxtManager.getFirewall()) {
                                    String fwMKString = nsxtManager.getFirewall().getModelKey().getKey();
                                    logger.info(
                                            "Adding NSXT Firewall for AWS Account(MK : {}) fwMK : {} for customer : {}",
                                            computeManagerMk.getKey(), fwMKString, customerId);
                                    ret.add(mkDO(fwMKString));
                                }
                            } catch (Exception ex) {
                                logger.error(
                                        "NSX Cloud manager not found in AWS Account Manager(MK:{}) of Customer {} throws error : {}",
                                        computeManagerMk.getKey(), customerId, ex.getMessage());
                            }
                        }
                    }
                    break;
                case 1708:
                    // Same filter as the AWS branch, applied to all AZURE_NETWORK_SECURITY_GROUP
                    // entities of the customer: only those whose manager key equals this manager
                    // are kept.
                    Iterable<ModelKey> azureMks = session.getAllModelKeys(
                            customerId, ObjectType.AZURE_NETWORK_SECURITY_GROUP,
                            BaseCoreEntity.PropertyName._canonical.name())
                            .get();
                    Iterable<IEntity> azureFws = new SessionUtils(session).getEntities(azureMks,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
                    azureFws.forEach(azureFw -> {
                        if (computeManagerMk.equals(azureFw.getManager().getModelKey())) {
                            ret.add(mkDO(azureFw.getModelKey().getKey()));
                        }

                    });
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            logger.error("Error in getting firewall model key for computeManagerMk: {}", computeManagerMk, e);
            // Unlike generate, the result of propagate is thrown, so the compiler sees that this
            // path ends.
            throw Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Adds to ret the Checkpoint firewalls that belong to the Checkpoint manager found for this
     * NSX manager's id. Nothing is added when no such manager exists, and a failed check on any
     * entity aborts the call.
     */
    private void addCheckpointFirewallMks(int customerId, Set<ModelKeyDO> ret,
                                          VmwareUtils vmwareUtils, Map<ModelKey, NSXManager> mkNSXMap,
                                          ModelKey vcMk) throws Exception {
        GenericFirewallManagerData genericFirewallManagerData = vmwareUtils
                .getCheckpointManagerByNSXManagerId(customerId, mkNSXMap.get(vcMk).getManagerId());
        if (genericFirewallManagerData != null) {
            // All Checkpoint firewalls of the customer are loaded on each call, once per NSX
            // manager entry, and then filtered in memory.
            Iterable<ModelKey> cpFwMks = this.session
                    .getAllModelKeys(customerId, ObjectType.CHECKPOINT_FIREWALL,
                            BaseCoreEntity.PropertyName._canonical.name()).get();
            logger.info("cp fw mks in system {}", cpFwMks);
            Iterable<GenericFirewallConfigData> cpFws = new SessionUtils(this.session)
                    .<GenericFirewallConfigData>getEntities(cpFwMks, BaseCoreEntity.PropertyName._canonical.name()).get();
            cpFws.forEach(cpFw -> {
                if (VmwareUtils.isCheckpointManaged(cpFw, genericFirewallManagerData.getModelKey())) {
                    ret.add(mkDO(cpFw.getModelKey().getKey()));
                }
            });
        }
    }

    /**
     * Same pattern as addCheckpointFirewallMks, but for Fortinet policy packages matched against
     * the ADOM found for the NSX manager id.
     */
    private void addFortinetFirewallMks(int customerId, Set<ModelKeyDO> ret,
                                        VmwareUtils vmwareUtils, Map<ModelKey, NSXManager> mkNSXMap,
                                        ModelKey vcMk) throws Exception {
        GenericFirewallManagerData adomData = vmwareUtils
                .getFortinetADOMByNSXManagerId(customerId, mkNSXMap.get(vcMk).getManagerId());
        if (adomData != null) {
            Iterable<ModelKey> fortinetFwMks = this.session
                    .getAllModelKeys(customerId,
                            ObjectType.FORTINET_POLICY_PACKAGE,
                            BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            logger.info("Fortinet policy package mks in system {}", fortinetFwMks);
            Iterable<GenericFirewallConfigData> fortinetFws = new SessionUtils(
                    this.session)
                    .<GenericFirewallConfigData>getEntities(fortinetFwMks,
                            BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            fortinetFws.forEach(fortinetFw -> {
                // Each package's check is caught on its own, so a package that fails is logged and
                // skipped while the rest are still checked.
                try {
                    if (VmwareUtils.isFortinetManaged(fortinetFw, adomData)) {
                        ret.add(mkDO(fortinetFw.getModelKey().getKey()));
                    }
                } catch (Exception e) {
                    logger.error(
                            "Error when checking if fortinet managed", e);
                }
            });
        }
    }

    /**
     * Returns the PAN firewall keys reached through the device groups of every PAN manager linked
     * to the given NSX manager key. Null managers, references, device groups and firewall
     * references are skipped, so the result may be empty but is never null.
     */
    private Iterable<ModelKey> getPANVMSeriesFirewallMKs(int customerId, String nsxManagerMk) throws Exception {
        Set<ModelKey> panFWMks = new HashSet<>();

        final Iterable<ModelKey> modelKeys = this.session
                .getAllModelKeys(customerId, ObjectType.PAN_MANAGER, BaseCoreEntity.PropertyName._canonical.name())
                .get();
        final Iterable<PANManager> panManagers = new SessionUtils(this.session)
                .<PANManager>getEntities(modelKeys, BaseCoreEntity.PropertyName._canonical.name()).get();

        // An empty result is returned when no manager entities come back, so callers can iterate
        // without a null check.
        if (panManagers == null)
            return panFWMks;

        for (final PANManager panManager : panManagers) {
            if (panManager.getNsxManager() != null && panManager.getNsxManager().getModelKey() != null
                    && nsxManagerMk.equals(panManager.getNsxManager().getModelKey().getKey())) {

                final Set<Reference> deviceGroups = panManager.getDeviceGroups();

                for (final Reference deviceGroup : deviceGroups) {
                    if (deviceGroup != null) {

                        // Each device group is a separate session read, so the cost grows with the
                        // number of device groups under the matching managers.
                        final PANDeviceGroup panDeviceGroup = (PANDeviceGroup) this.session
                                .get(deviceGroup.getModelKey(),
                                        BaseCoreEntity.PropertyName._canonical.name())
                                .get();

                        if (panDeviceGroup != null) {
                            final Reference panFWRef = panDeviceGroup.getPanFirewall();

                            if (panFWRef != null && panFWRef.getModelKey() != null) {
                                panFWMks.add(panFWRef.getModelKey());
                            }
                        }
                    }
                }
            }
        }

        return panFWMks;
    }

    /**
     * Parses a full key string and copies its customer id, object type and object id into the
     * protobuf form that the other methods collect and that generate accepts.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId()).setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId()).build();
    }

}
