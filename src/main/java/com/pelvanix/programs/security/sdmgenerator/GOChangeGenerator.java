/*
 * Collects grouping-object model keys from the inventories reachable from one context manager and
 * turns each key into at most one IP-range change message. getGoMksFromInv starts from the
 * manager, which is a VC, an AWS account manager or an Azure subscription. It gathers the
 * inventories of that manager and of the managers linked to it, keeps those of grouping-object
 * types, and flattens their member keys. generate then spreads those keys over an executor and
 * builds one message per key from its current IP ranges. The Fortinet ADOM key recorded by
 * getGoMksFromInv is read later by generate, so on a given instance getGoMksFromInv must run first
 * for Fortinet addresses to produce anything.
 */
package com.pelvanix.programs.security.sdmgenerator;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.firewall.core.GenericFirewallAddressData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.GroupingObjectSingletonDO;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.security.store.GOIPTranslationStore;
import com.pelvanix.programs.store.aws.AWSProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.programs.utils.IPRangeDiffUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GOChangeGenerator {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private final IReadSession session;
    private final ModelKey contextManagerMk;

    // Used to filter fortinet addresses.
    // Only fortinet ADOM mapped to the NSX manager is considered.
    private ModelKey fortinetNSXManagedADOMMk;

    /**
     * The string key is parsed once here; the same read session is later shared by every worker
     * task that generate submits.
     */
    public GOChangeGenerator(IReadSession session, String contextManagerMk) {
        this.session = session;
        this.contextManagerMk = new ModelKey(contextManagerMk);
    }

    /**
     * Returns the distinct grouping-object keys found in the inventories tied to the context
     * manager. Keys repeated across inventories collapse because results go into a HashSet. A
     * context manager of an unsupported type, or an AWS or Azure manager that cannot be loaded,
     * gives an empty set rather than an exception. Any other exception is logged and rethrown
     * unchecked.
     */
    public Set<ModelKeyDO> getGoMksFromInv() {
        try {
            ObjectType managerOT = ObjectType.valueOf(contextManagerMk.getObjectType());
            // A set, so an inventory reachable through two managers is fetched only once below.
            Set<Reference> allInventoryRefs = new HashSet<>();
            switch (managerOT) {
                case VC_MANAGER:
                    // get all NSX-T managers for VC and collect all their inventories
                    VmwareUtils vmwareUtils = new VmwareUtils(session);
                    // Every NSX-T manager mapped to this VC contributes its inventories; the
                    // lookup is scoped by the VC key's own customer id.
                    Map<ModelKey, NSXTManager> mkNSXTManagerMap = vmwareUtils.getNSXTForVC(Sets.newHashSet(contextManagerMk), contextManagerMk.getCustomerId());
                    mkNSXTManagerMap.values().forEach(nsxtManager -> allInventoryRefs.addAll(nsxtManager.getInventorySet()));

                    // get NSX manager assigned to VC.
                    BaseManager manager = getNsxManager();
                    // A missing NSX manager is logged but not fatal: NSX-T inventories already
                    // added and the policy manager inventories below are still returned.
                    if (manager == null) {
                        logger.error("Error in getting nsx manager for vc: " + contextManagerMk.getKey());
                    } else {
                        allInventoryRefs.addAll(manager.getInventorySet());

                        // The NSX manager's customer id and manager id scope the PAN, Checkpoint
                        // and Fortinet lookups that follow.
                        int customerId = manager.getModelKey().getCustomerId();
                        // get only single PAN manager assigned to NSX.
                        PANManager panManager = vmwareUtils.getPANManagerByNSXManagerId(customerId, manager.getManagerId());
                        if (panManager != null) {
                            allInventoryRefs.addAll(panManager.getInventorySet());
                        }
                        // get only single Checkpoint manager assigned to NSX.
                        GenericFirewallManagerData checkPointManager = vmwareUtils.getCheckpointManagerByNSXManagerId(customerId, manager.getManagerId());
                        if (checkPointManager != null) {
                            logger.info("Checkpoint manager found {} for VC {}. Adding inventory", checkPointManager.getModelKey(), contextManagerMk);
                            allInventoryRefs.addAll(checkPointManager.getInventorySet());
                        }
                        // get only single Fortinet ADOM assigned to NSX.
                        GenericFirewallManagerData fortinetNSXManagedADOM = vmwareUtils.getFortinetADOMByNSXManagerId(customerId, manager.getManagerId());
                        if (fortinetNSXManagedADOM != null) {
                            // needed later for filtering fortinet addresses
                            fortinetNSXManagedADOMMk = fortinetNSXManagedADOM.getModelKey();
                            // The inventories come from the ADOM's parent Fortinet manager, not
                            // from the ADOM record; get() blocks until the read completes.
                            GenericFirewallManagerData fortinetMgr = (GenericFirewallManagerData) session.get(
                                    fortinetNSXManagedADOM.getManager().getModelKey(),
                                    BaseCoreEntity.PropertyName._canonical.name()).get();
                            if (fortinetMgr != null) {
                                logger.info("Fortinet manager found {} for VC {}. Adding inventory", fortinetMgr.getModelKey(), contextManagerMk);
                                allInventoryRefs.addAll(fortinetMgr.getInventorySet());
                            }
                        }
                    }
                    PolicyManagerMappingFunctions policyMapper = new PolicyManagerMappingFunctions(session);
                    // The VC is wrapped as a reference to find the policy manager mapped to it;
                    // this runs whether or not an NSX manager was found.
                    Reference vcRef = Reference.createRef(contextManagerMk, null);
                    NSXPolicyManager policyManager = policyMapper.getPolicyManagerForVMCVCenter(contextManagerMk.getCustomerId(), vcRef);
                    if (policyManager == null) {
                        logger.info("No associated Policy Manager for VC {}", contextManagerMk.getKey());
                    } else {
                        allInventoryRefs.addAll(policyManager.getInventorySet());
                    }
                    break;
                case AWS_ACCOUNT_MANAGER:
                case AZURE_SUBSCRIPTION:
                    // AWS account manager or Azure subscription
                    BaseManager manager_ = getContextManager();
                    if (manager_ == null) {
                        logger.error("Error in getting manager entity for {} : {} ", managerOT.toString(), contextManagerMk.getKey());
                        return new HashSet<>();
                    }
                    allInventoryRefs.addAll(manager_.getInventorySet());
                    break;
                default:
                    logger.error("Unsupported manager encountered");
                    return new HashSet<>();
            }
            // keep only inventories whose members are grouping objects
            Set<Reference> goInvRefs = allInventoryRefs.stream().filter(
                    ref -> {
                        // Only the listed object types pass, given both as named constants and as
                        // raw numbers; any inventory of a type not listed is dropped.
                        switch (ref.getModelKey().getObjectType()) {
                            case ObjectType.IPSET_INVENTORY_VALUE:
                            case ObjectType.SECURITY_GROUP_INVENTORY_VALUE:
                            case 162:
                            case 163:
                            case 215:
                            case 216:
                            case 307:
                            case 308:
                            case 332:
                            case 333:
                            case 654:
                            case 757:
                            case 759:
                            case 761:
                            case 763:
                            case ObjectType.NSGROUP_INVENTORY_VALUE:
                            case ObjectType.NSXT_IPSET_INVENTORY_VALUE:
                            case 959:
                            case 1756:
                                return true;
                            default:
                                return false;
                        }
                    }).collect(Collectors.toSet());

            Set<ModelKeyDO> goMksFromInv = new HashSet<>();
            for (Reference goInvRef : goInvRefs) {
                // Each inventory read blocks on its future. A missing inventory is logged and
                // skipped, so one dangling reference does not fail the whole call.
                InventoryData goInventory = (InventoryData) session.get(goInvRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (goInventory == null) {
                    logger.error("Go Inventory is null for mk={}", goInvRef.getModelKey());
                    continue;
                }
                List<String> goMkStrings = goInventory.getInventory().getMemberModelKeyList();
                // Each member key string is parsed into customer id, object type and object id.
                Set<ModelKeyDO> goMks = goMkStrings.stream().map(GOChangeGenerator::mkDO).collect(Collectors.toSet());
                goMksFromInv.addAll(goMks);
            }
            return goMksFromInv;
        } catch (Exception e) {
            logger.error("Error in fetching GO modelkeys from inventory", e);
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked exceptions in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * The AWS account manager type is resolved to its AWS manager; any other type is read from the
     * session and cast to BaseManager.
     */
    private BaseManager getContextManager() throws Exception {
        if (contextManagerMk.getObjectType() == ObjectType.AWS_ACCOUNT_MANAGER_VALUE) {
            return new AWSProgramUtils(session).getAWSManagerFromAccountManager(contextManagerMk);
        } else {
            return (BaseManager)session.get(contextManagerMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
    }

    /**
     * Casts the context manager to VCManager, so it is only meaningful for a VC context, which is
     * the only branch that calls it. It returns null when the VC or its NSX reference is missing.
     */
    private NSXManager getNsxManager() throws Exception {
        VCManager vcEntity = (VCManager) getContextManager();
        if (vcEntity == null) {
            logger.error("Error in obtaining VC with modelKey : {} ", contextManagerMk);
            return null;
        }
        Reference nsxRef = vcEntity.getNsxManager();
        if (nsxRef == null) {
            logger.error("Error in obtaining NSX manager for VC: " + contextManagerMk);
            return null;
        }
        return (NSXManager) session.get(nsxRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    /**
     * Submits one task per key to a BatchOperation and returns the messages collected after
     * complete(). Keys that yield no message add nothing, so the list can be shorter than the
     * input. Its order follows the order in which tasks finished, not the input order.
     */
    public List<SelfDescribingMessageDO> generate(Collection<ModelKeyDO> goMks, ListeningExecutorService executor) {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        // Synchronized because tasks add to it concurrently from executor threads.
        List<SelfDescribingMessageDO> retSdms = Collections.synchronizedList(Lists.newArrayList());
        goMks.forEach(goMk ->
                batchOperation.submit(() -> {
                            SelfDescribingMessageDO sdm = generateChangeSDM(session, goMk);
                            if (sdm == null) {
                                return;
                            }
                            retSdms.add(sdm);
                        }
                ));
        batchOperation.complete();
        return retSdms;
    }

    /**
     * Picks a source for the key's IP ranges by object type. Plain address objects are read from
     * the session, groups from the GO IP translation store, and Fortinet addresses from the
     * session after an ADOM check. Each family passes an empty list as the previous state to
     * IPRangeDiffUtils and keeps only the first message it appends. A null return means no
     * message, and generate drops it.
     */
    private SelfDescribingMessageDO generateChangeSDM(IReadSession session, ModelKeyDO goMkDO) {
        ConfigStore.KeyValueStore keyValStore = session.getConfigStore().getKeyValStore();
        ModelKey goMk = mk(goMkDO);
        ObjectType objectType = ObjectType.valueOf(goMkDO.getOt());
        SelfDescribingMessageDO ret;
        switch (objectType) {
            case IP_COLLECTION:
            case AWS_IPSET:
            case AZURE_IPSET:
            case IPSET:
            case UNIVERSAL_IPSET:
            case CHECKPOINT_ADDRESS:
            case CHECKPOINT_NETWORK:
            case CHECKPOINT_HOST:
            case PAN_ADDRESS:
            case NSXT_IPSET:
            try {
                List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
                // A key whose object is no longer in the session yields no message.
                IPSet ipSet = (IPSet) session.get(goMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (ipSet == null) {
                    return null;
                }
                IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), goMk,
                        contextManagerMk, new ArrayList<>(),
                        ipSet.getNumericRanges(), this.getClass().getSimpleName(), retSdms);
                // Only the first appended message is returned, even if the diff appended more than
                // one.
                if (retSdms.size() != 0) {
                    ret = retSdms.get(0);
                } else {
                    return null;
                }
            } catch (Exception e) {
                logger.error("Error processoing ip translation for: " + goMkDO, e);
                throw Throwables.propagate(e);
            }
            break;
            case SECURITY_GROUP:
            case CHECKPOINT_GROUP:
            case PAN_ADDRESS_GROUP:
            case UNIVERSAL_SECURITY_GROUP:
            case POLICY_GROUPS:
            case NSGROUP:
            case FORTINET_ADDRESS_GROUP:
            case FORTINET_REALIZED_ADDRESS_GROUP:
                // Group IP ranges are not read from the session entity but from the translation
                // store built on the config store's key-value store.
                GOIPTranslationStore ipTranStore = new GOIPTranslationStore(keyValStore);
                try {
                    List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
                    GroupingObjectSingletonDO groupingObjectSingletonDO = ipTranStore.get(goMk);
                    // A group with no stored translation yields no message.
                    if (groupingObjectSingletonDO == null) {
                        return null;
                    }
                    IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), goMk,
                            Sets.newHashSet(contextManagerMk), new ArrayList<>(),
                            groupingObjectSingletonDO.getIpRangeList(), this.getClass().getSimpleName(), retSdms);

                    if (retSdms.size() != 0) {
                        ret = retSdms.get(0);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    logger.error("Error processoing ip translation for: " + goMkDO, e);
                    throw Throwables.propagate(e);
                }
                break;
        case FORTINET_ADDRESS:
        case FORTINET_REALIZED_ADDRESS:
        try {
            List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
            GenericFirewallAddressData fortinetAddressData = (GenericFirewallAddressData)session.get(goMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (fortinetAddressData == null) {
                return null;
            }
            
            // skip addresses not associated with the ADOM mapped to the NSX manager
            boolean isValid = fortinetAddressData.getAssociations().get("adomAssociation").stream().anyMatch(ref -> ref.getModelKey().equals(fortinetNSXManagedADOMMk));
            if(!isValid) {
                return null;
            }
        
            IPRangeDiffUtils.diffAndAppendChangeSDM(session.getSessionInitTime(), goMk,
                    contextManagerMk, new ArrayList<>(),
                    fortinetAddressData.getNumericRanges(), this.getClass().getSimpleName(), retSdms);
            if (retSdms.size() != 0) {
                ret = retSdms.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("Error processoing ip translation for: " + goMkDO, e);
            throw Throwables.propagate(e);
        }
        break;
            default:
                // Any key whose object type is outside the three families makes its task throw a
                // RuntimeException that names the key.
                throw new RuntimeException("Unexpected object type at generate change SDM mk: " + goMk);
        }
        return ret;
    }

    /**
     * Rebuilds a ModelKey from the customer id, object type and object id of the message form.
     */
    private ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    /**
     * Inverse of mk: parses the string form of a key and copies its three parts into a ModelKeyDO.
     */
    private static ModelKeyDO mkDO(String mkeyString) {
        ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId()).build();
    }
}
