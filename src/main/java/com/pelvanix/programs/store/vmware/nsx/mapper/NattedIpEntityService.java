/*
 * Keeps one NattedIpEntity per NAT rule type and IP address, and records on it a VrfNatInfo for
 * each vrf that uses it. Each VrfNatInfo holds the vrf, the parent of the vrf's NAT domain and the
 * vrf's active edge device. process compares a vrf's NAT rules as read just before the session
 * started with the current ones and sorts the affected type-and-IP keys into added and deleted
 * sets. It then, in a fixed order, removes vrf entries, drops stale entries, adds new entries, and
 * writes or deletes the entities. All working sets and the entity cache are instance fields shared
 * by these steps, and nothing shown clears them, so each call adds to what earlier calls on the
 * same instance left.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatDomain;
import com.pelvanix.model.core.NatFunction;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NattedIpEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RuleWrapper;
import com.pelvanix.model.core.VrfNatInfo;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Service is used for
 *  1) creating or maintaining the {@link NattedIpEntity}
 *  2) creating or maintaining the {@link VrfNatInfo} info.
 */
public final class NattedIpEntityService {
    private static final Logger logger =  LoggerFactory.getLogger(NattedIpEntityService.class);
    private final ISession session;
    private final SessionUtils sessionUtils;
    /**
     * Messages returned by process; only raiseEventForLargeSubnets adds to it, so the list is
     * shared by every call on this instance.
     */
    private final List<SelfDescribingMessageDO> sdms;
    /**
     * Cache of entities already read or created by this instance, keyed by guid string;
     * getNatIpEntity fills it and storeNatIpEntities writes or deletes every entry, so changes to
     * a cached entity persist only through that final step.
     */
    private final Map<String, NattedIpEntity> guidToNatIpEntity;
    /**
     * storeEips writes every value held here.
     */
    private final Map<String, EndpointIPEntity> guidToEips;
    /**
     * Rules of the vrf as they read now, keyed by rule key; rules that are unchanged and whose
     * entities are already complete are removed before the changed rules are found.
     */
    private final Map<ModelKey, NatRule> currentNatRuleMap;
    /**
     * Same as the current map, but read at the instant just before the session began.
     */
    private final Map<ModelKey, NatRule> oldNatRuleMap;
    /**
     * Type-and-IP keys whose VrfNatInfo for the vrf must be removed; these are applied before
     * addedIpGuids, so a key in both sets ends with a fresh entry.
     */
    private final Set<NatRuleTypeIpGuid> deletedIpGuids;
    /**
     * Type-and-IP keys that need an entry for the vrf; the entity is created if it is absent.
     */
    private final Set<NatRuleTypeIpGuid> addedIpGuids;
    /**
     * DNAT keys built from the original addresses of reflexive rules; deleteStaleNattedIpEntities
     * removes the vrf from them and persists the result at once.
     */
    private final Set<NatRuleTypeIpGuid> deletedStaleIpGuids;
    private final DebugContext debugContext;
    private final ModelGraph modelGraph;
    private final Layer3DomainHelper l3DomainHelper;
    /**
     * Keys of rules with at least one range too large to expand (see shouldProcess); filled as a
     * side effect of getNatIpEntitiesGuids.
     */
    private final Set<ModelKey> largeSubnetRuleMks;
    /**
     * Graph path from a vrf through its router device's associated devices to the active device,
     * followed by getActiveEdgeVM.
     */
    private static final String VRF_TO_ACTIVE_DEVICE_PATH = "routerDevice.associatedDevices->activeDevice";

    /**
     * Only the session is checked for null; l3DomainHelper is needed by getParentLayer3Ref
     * whenever a vrf has a NAT domain.
     */
    public NattedIpEntityService(final ISession session, final Layer3DomainHelper l3DomainHelper) {
        Preconditions.checkNotNull(session,"session");
        this.session = session;
        this.l3DomainHelper = l3DomainHelper;
        this.sessionUtils = new SessionUtils(this.session);
        this.sdms = Lists.newArrayList();
        this.guidToNatIpEntity = Maps.newHashMap();
        this.guidToEips = Maps.newHashMap();
        this.currentNatRuleMap = Maps.newHashMap();
        this.oldNatRuleMap = Maps.newHashMap();
        this.deletedIpGuids = Sets.newHashSet();
        this.addedIpGuids = Sets.newHashSet();
        this.deletedStaleIpGuids = Sets.newHashSet();
        this.modelGraph = new ModelGraph(session,StoreProgramLibrary.schema);
        this.debugContext = DebugContext.create(getClass().getName());
        largeSubnetRuleMks = Sets.newHashSet();
    }

    /**
     * Process the {@link LogicalRouter} vrf and add the {@link VrfNatInfo}
     * to {@link NattedIpEntity}. When a {@link NatRule} changes , it may result in an
     * update, add or deletion of a  {@link NattedIpEntity}.
     *
     * @param customerId
     * @param vrfMk
     * @return SelfDescribingMessageDOs
     */
    public final List<SelfDescribingMessageDO> process(final int customerId,final ModelKey vrfMk){
        // Rejects a non-positive customer id or a null key up front, through the Preconditions
        // exceptions.
        Preconditions.checkArgument(customerId > 0, "CustomerId should be greater than 0");
        Preconditions.checkNotNull(vrfMk, "VRF ModelKey");
        logger.info("Process vrf {}",vrfMk);

        // Any exception that escapes the steps below is logged and rethrown unchecked through
        // Throwables.propagate. Failures of single rules or keys inside the loops are caught and
        // logged there instead, so one bad entry does not stop the rest.
        try{
            // sanity check, Check for the presence of vrf in current version
            LogicalRouter vrf = (LogicalRouter) session.get(vrfMk,BaseCoreEntity.PropertyName._canonical.name()).get();
            if(vrf == null){
                logger.info("vrf {} is null ",vrfMk);
                // Returning here also skips the event message, so the list carries only what
                // earlier calls added.
                return sdms;
            }

            // A read session one unit before this session's start time gives the state as it stood
            // before the change being processed; every "old" read goes through it.
            IReadSession readSessionAtOldTime =
                SessionFactory.getInstance().getReadSession(session.getConfigStore(),session.getSessionInitTime()-1);
            LogicalRouter oldVrf = (LogicalRouter) readSessionAtOldTime.get(vrfMk,BaseCoreEntity.PropertyName._canonical.name()).get();
            Set<RuleWrapper> oldRules = Sets.newHashSet();
            // check for the presence of vrf in last known version
            // if not present , it means a vrf is created
            if(oldVrf == null){
                logger.info("VRF {} earlier version is null at {} ",vrfMk,readSessionAtOldTime.getSessionInitTime());
            }else{
                // Get the rules in last known version of vrf
                logger.info("VRF {} earlier version found at {} ",vrfMk,readSessionAtOldTime.getSessionInitTime());
                oldRules.addAll(getRules(readSessionAtOldTime, vrfMk,oldVrf.getNatFunction()));
            }
            // get the natRules in current version of vrf
            Set<RuleWrapper> newRules = getRules(session, vrfMk,vrf.getNatFunction());

            // If both old and new rules are empty then nothing to process
            if(NullOrEmpty.isTrue(oldRules) && NullOrEmpty.isTrue(newRules)){
                logger.info("Skip processing of NattedIpEntity :: Old and new nat rules are empty for vrf {}",
                        vrfMk);
                return sdms;
            }

            // Only rule keys are compared at first; the full rules are then read by key from the
            // matching session.
            Set<ModelKey> newRulesMk = geNatRuleModelKeys(newRules);
            Set<ModelKey> oldRulesMk = geNatRuleModelKeys(oldRules);

            logger.info("For Vrf={}, oldNatRuleMap={}, currentNatRuleMap={}",vrfMk,oldRulesMk,newRulesMk);
            // populate the old and current map with ruleMk as key and natRule as value
            // this will be used later for natRules comparison.
            for(ModelKey mk : oldRulesMk){
                // A rule that cannot be read is left out of its map. Its key then shows up as
                // present in one version only, which later sends it down the null branches of
                // processChangedNatRule.
                NatRule natRule = (NatRule) readSessionAtOldTime.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if(null != natRule){
                    oldNatRuleMap.put(mk, natRule);
                }
            }
            for(ModelKey mk : newRulesMk){
                NatRule natRule = (NatRule) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if(null != natRule){
                    currentNatRuleMap.put(mk, natRule);
                }
            }

            // Get the parentL3, Currently active edgeVm of a vrf
            final Reference parentL3Ref = getParentLayer3Ref(vrf.getNatDomain());
            final Reference edgeVmRef = getActiveEdgeVM(vrfMk);
            logger.info("For VRF {} parentL3={}, edgeVm={} at time {}",
                vrfMk, parentL3Ref, edgeVmRef,session.getSessionInitTime());
            // process old and current rules.
            if(vrf.isNatEnabled()){
                // get the set of modelKeys which are present in old and current rules
                Set<ModelKey> commonMks = Sets.intersection(oldRulesMk, newRulesMk);

                // process the common modelKyes of rules present in old and current version
                // and remove them from old and new nat rule map if their NattedIpEntities already exist.
                commonMks.stream().forEach(mk -> {
                    try{
                        if(!isNatRuleChanged(mk, oldNatRuleMap.get(mk),currentNatRuleMap.get(mk))){
                            if(natIpEntityExist(customerId,vrfMk,currentNatRuleMap.get(mk),parentL3Ref,edgeVmRef)){
                                // Remove the modelKey from the set.
                                if(oldNatRuleMap.containsKey(mk)){
                                    oldNatRuleMap.remove(mk);
                                }
                                if(currentNatRuleMap.containsKey(mk)){
                                    currentNatRuleMap.remove(mk);
                                }
                            }
                        }
                    }catch(Exception e1){
                        logger.error("Error in processing common natRule {}",mk, e1);
                    }
                });

                // rules whose ModelKey is present only in old rules --> deleted
                Set<ModelKey> deletedMks = getDeletedRulesMk(oldRulesMk, newRulesMk);
                Set<ModelKey> addedMks = getAddedRulesMk(oldRulesMk, newRulesMk);

                deletedMks.stream().forEach(mk ->{
                    // The rule comes from the old map; a key whose old read failed gives null here
                    // and therefore no keys.
                    NatRule natRule = oldNatRuleMap.get(mk);
                    deletedIpGuids.addAll(getNatIpEntitiesGuids(natRule));
                });
                addedMks.stream().forEach(mk ->{
                    NatRule natRule = currentNatRuleMap.get(mk);
                    // If rule is enabled then add it to addedIpGuid
                    // else add it to deteletedIpGuids.
                    if(natRule != null && natRule.isEnabled()){
                      addedIpGuids.addAll(getNatIpEntitiesGuids(natRule));
                    }else{
                      deletedIpGuids.addAll(getNatIpEntitiesGuids(natRule));
                    }
                });

                // Keys left in either map that are neither added nor deleted: common rules that
                // changed, that lack complete entries, or that read as null in one session.
                Set<ModelKey> changedMks = getChangedModelKeys(deletedMks, addedMks);

                // Process the remaining rules which are neither added nor deleted
                for(ModelKey changeMk : changedMks) {
                    processChangedNatRule(customerId,vrfMk,changeMk, parentL3Ref,edgeVmRef);
                }

            }else{
                logger.info("VRF {} is non natted",vrfMk);
                // delete all old and current nat map.
                oldNatRuleMap.values().stream().forEach(natRule ->{
                    deletedIpGuids.addAll(getNatIpEntitiesGuids(natRule));

                });
                currentNatRuleMap.values().stream().forEach(natRule ->{
                    deletedIpGuids.addAll(getNatIpEntitiesGuids(natRule));

                });
            }
            // its the event which tell user if any large subnet is found.
            raiseEventForLargeSubnets(vrfMk, vrf.getManager().getModelKey());
            // Process all the deleted ipGuids for the vrf
            processDeletedIpGuids(customerId, vrfMk);

            // deleted stale ipGuids if any
            deleteStaleNattedIpEntities(customerId, vrfMk);

            // Process all the new added ipGuids
            processAddedIpGuids(customerId,Reference.createCanonicalRef(vrf), parentL3Ref,
                edgeVmRef);

            // Store all the NattedIpEntity
            storeNatIpEntities(customerId);

            // Store all the EndpointIps
            storeEips(customerId);

        }catch (Exception e){
            logger.error("Error processing vrf {}", vrfMk, e);
            throw Throwables.propagate(e);
        }

        return sdms;
    }

    /**
     * Each call emits one event message, stamped with the session start time. It is OPEN, listing
     * the keys of rules that had a range too large to expand, or CLOSE with an empty list when
     * there were none.
     */
    private void raiseEventForLargeSubnets(final ModelKey vrfMk, final ModelKey managerMk){
        if(NullOrEmpty.isFalse(largeSubnetRuleMks)){
            logger.info("Raising event for vrf {} manager {} for rules {}",vrfMk, managerMk, largeSubnetRuleMks.size());
            SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NatRuleLargeSubnetEvent,
                    vrfMk, new ArrayList(largeSubnetRuleMks), managerMk,
                    CustomEventInfo.OperationType.OPEN, session.getSessionInitTime());
            sdms.add(openEventSDM);
        }else{
            logger.info("Closing event for vrf {} manager {}",vrfMk, managerMk);
            SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NatRuleLargeSubnetEvent,
                    vrfMk, new ArrayList(), managerMk,
                    CustomEventInfo.OperationType.CLOSE, session.getSessionInitTime());
            sdms.add(closeEventSDM);
        }
    }

    /**
     * Writes every endpoint IP held in guidToEips under the canonical property.
     */
    private void storeEips(final int customerId) throws Exception {
        for(EndpointIPEntity eip : guidToEips.values()){
            session.store(customerId,BaseCoreEntity.PropertyName._canonical.name(),eip,debugContext);
        }
    }
    /**
     * Delete the NattedIpEntities for the {@link ModelKey}
     *
     * @param mk ModelKey.
     * @throws Exception .
     */
    public final void deleteNattedIpEntitiesForNatRule(ModelKey mk) throws Exception {
        // Works apart from process. The rule, its NAT function and its vrf are read from the
        // current session, and each touched entity is stored or deleted right away rather than
        // through the cache. Nothing happens when the rule, its function reference, the function
        // or the vrf is missing.
        logger.info("Delete NattedIpEntities for natRule {}",mk);
        NatRule natRule = (NatRule) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(natRule != null && natRule.getNatFunction() != null){
            NatFunction natFunction = (NatFunction) session.get(natRule.getNatFunction().getModelKey(),BaseCoreEntity.PropertyName._canonical.name()).get();
            int customerId = mk.getCustomerId();
            if(natFunction != null && natFunction.getVrf() != null){
                ModelKey vrfMk = natFunction.getVrf().getModelKey();
                Set<NatRuleTypeIpGuid> natIpGuids = getNatIpEntitiesGuids(natRule);
                logger.info("Delete vrf {} from natIpGuids {} for natRule {}",vrfMk,natIpGuids,mk);
                      // Keys are computed from the rule as it reads now. For a reflexive rule, its
                      // DNAT keys from original addresses also land in deletedStaleIpGuids, and
                      // any range over the size limit adds the rule to largeSubnetRuleMks.
                      for(NatRuleTypeIpGuid natIpGuid : natIpGuids){

                        NattedIpEntity nattedIpEntity =
                            (NattedIpEntity) sessionUtils.get(customerId, natIpGuid.guid(),ObjectType.NAT_IP_ENTITY, BaseCoreEntity.PropertyName._canonical.name()).get();
                        if(nattedIpEntity == null){
                            logger.info("NatIpEntiy {} already deleted", natIpGuid);
                            continue;
                        }
                        // An entity is written only when the vrf was actually present in it; an
                        // entity whose last vrf was removed is deleted rather than stored.
                        if(nattedIpEntity.removeVrfNatInfo(vrfMk)){
                            logger.info("Successfully removed vrf {} from nattedIpEntity {}",vrfMk, nattedIpEntity.getModelKey());
                            if(NullOrEmpty.isTrue(nattedIpEntity.getVrfNatInfos())){
                                logger.info("Deleting NattedIpEntity {} :: No getNatIpEntityData present", nattedIpEntity.getModelKey());
                                session.delete(nattedIpEntity,  BaseCoreEntity.PropertyName._canonical.name(),debugContext);
                             }else{
                                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nattedIpEntity,debugContext);
                              }
                        }
                       }
                storeEips(customerId);
            }

        }
    }

    /**
     * Both rules come from the maps that the common-rule pass trimmed, so either may be null. The
     * key sets can be built before the null checks because getNatIpEntitiesGuids returns an empty
     * set for null.
     */
    private void processChangedNatRule(final int customerId,
                                          final ModelKey vrfMk,
                                          final ModelKey mk,
                                          final Reference parentL3Ref,
                                          final Reference deviceRef) throws Exception{
        NatRule currentNatRule = currentNatRuleMap.get(mk);
        NatRule oldNatRule = oldNatRuleMap.get(mk);
        Set<NatRuleTypeIpGuid> oldGuids = getNatIpEntitiesGuids(oldNatRule);
        Set<NatRuleTypeIpGuid> newGuids = getNatIpEntitiesGuids(currentNatRule);

        if(currentNatRule == null && oldNatRule == null){
            logger.info("Do Nothing as Current and old nat rule {} is null ",mk);
        }else if(currentNatRule == null){
            logger.info("Nat rule {}, present earlier and null now",mk);
            // Nat rule is not present now, so we delete the corresponding guids
            deletedIpGuids.addAll(oldGuids);
        }else if(oldNatRule == null){
            logger.info("Nat rule {}, null earlier and present now",mk);

            // Nat rule found now and was not found earlier, so we add the corresponding guids if the rule is enabled
            if(currentNatRule.isEnabled()){
               addedIpGuids.addAll(newGuids);
            }else{
               deletedIpGuids.addAll(newGuids);
            }
        }else{
            // check for the state change
            if(!currentNatRule.isEnabled() && !oldNatRule.isEnabled()){
                logger.info("Nat Rule {} state: earlier={}, current={}",mk,oldNatRule.isEnabled(),currentNatRule.isEnabled());
                deletedIpGuids.addAll(newGuids);
                deletedIpGuids.addAll(oldGuids);
            }
            // now its enabled , earlier it was disabled
            if(currentNatRule.isEnabled() && !oldNatRule.isEnabled()){
                logger.info("Nat Rule {} state: earlier={}, current={}",mk,oldNatRule.isEnabled(),currentNatRule.isEnabled());
                // add the current guids
                addedIpGuids.addAll(newGuids);
                // delete the old guids
                deletedIpGuids.addAll(oldGuids);
            }
            // now its disabled, earlier it was enabled
            if(!currentNatRule.isEnabled() && oldNatRule.isEnabled()){
                logger.info("Nat Rule {} state: earlier={}, current={}",mk,oldNatRule.isEnabled(),currentNatRule.isEnabled());
               deletedIpGuids.addAll(newGuids);
               deletedIpGuids.addAll(oldGuids);
            }
            // Check the change in type of NatRule
            if(currentNatRule.getType() != oldNatRule.getType()){
                logger.info("Nat Rule {} type: earlier={}, current={}",mk,oldNatRule.getType(),currentNatRule.getType());
                addedIpGuids.addAll(newGuids);
                deletedIpGuids.addAll(oldGuids);
            }
            // Find the deleted and added guids
            Set<NatRuleTypeIpGuid> deletedGuids = Sets.difference(oldGuids ,newGuids);
            Set<NatRuleTypeIpGuid> addedGuids = Sets.difference(newGuids,oldGuids);

            Set<NatRuleTypeIpGuid> commonGuids = Sets.intersection(oldGuids,newGuids);
            // Process the common guids
            if(currentNatRule.isEnabled()){
                processCommonGuids(customerId, vrfMk, commonGuids, parentL3Ref,deviceRef);
            }

            logger.info("For NatRule {}, deletedGuids={}, addedGuids={}",mk,deletedGuids,addedGuids);
            // add these guids to the corresponding sets so we can process it later
            deletedIpGuids.addAll(deletedGuids);
            // Added keys of a disabled rule are not queued, because a disabled rule's keys were
            // already queued for deletion above.
            if(currentNatRule.isEnabled()){
                addedIpGuids.addAll(addedGuids);
            }

        }

    }

    /**
     * Adds straight into addedIpGuids, so it has to run before processAddedIpGuids.
     */
    private void processCommonGuids(final int customerId,
                                    final ModelKey vrfMk,
                                    final Set<NatRuleTypeIpGuid> commonGuids,
                                    final Reference parentL3Ref,
                                    final Reference deviceRef) throws Exception {
        for(NatRuleTypeIpGuid commonGuid : commonGuids){
            // Re-add the guid if its NattedIpEntity is missing or outdated for this vrf
            if(!isNattedIPEntityExist(customerId, commonGuid,vrfMk,parentL3Ref,deviceRef)){
                addedIpGuids.add(commonGuid);
            }
        }
    }

    /**
     * A null rule counts as existing, and so does a rule with no keys (a DNAT rule with any
     * original address, or one with only oversized ranges). Returns false at the first key whose
     * entity is incomplete for this vrf.
     */
    private boolean natIpEntityExist(final int customerId,final ModelKey vrfMk,final NatRule natRule,
                                     final Reference parentL3Ref,
                                     final Reference deviceRef) throws Exception {

        if(natRule == null){
            return true;
        }
        // Get the natIpGuid corresponding to the nat rules
        Set<NatRuleTypeIpGuid> natIpGuids = getNatIpEntitiesGuids(natRule);
        for(NatRuleTypeIpGuid natIpGuid : natIpGuids){
            if(!isNattedIPEntityExist(customerId, natIpGuid,vrfMk,parentL3Ref,deviceRef)){
                return false;
            }
        }
        return true;
    }



    /**
     * Reads through the cache without creating anything. An entry is complete only when the entity
     * has an ip and a type and a VrfNatInfo for the vrf whose layer-3 domain and device match
     * parentL3Ref and deviceRef by model key. Both devices being null also counts as complete, but
     * a null parentL3Ref never does.
     */
    private boolean isNattedIPEntityExist(final int customerId,
                                          final NatRuleTypeIpGuid natIpGuid,
                                          final ModelKey vrfMk,
                                          final Reference parentL3Ref,
                                          final Reference deviceRef) throws Exception {
        NattedIpEntity nattedIpEntity = getNatIpEntity(customerId, natIpGuid, false);
        if(nattedIpEntity == null || nattedIpEntity.getVrfNatInfo(vrfMk) == null ||
                NullOrEmpty.isTrue(nattedIpEntity.getIp()) || nattedIpEntity.getType() == null){
            logger.info("NattedIpEntity {} doesn't exist for vrf {}",natIpGuid,vrfMk);
            return  false;
        }
        VrfNatInfo vrfInfo = nattedIpEntity.getVrfNatInfo(vrfMk);
        if(vrfInfo.getLayer3Domain() == null || parentL3Ref == null){
            logger.info("Entry for vrf {} dosent exist in NattedIpEntity {} or parentL3 is null",vrfMk,natIpGuid);
            return false;
        }
        if(!vrfInfo.getLayer3Domain().getModelKey().equals(parentL3Ref.getModelKey())){
            logger.info("In NattedIpEntity {} for vrf {} nat domain's parent is changed from {} to {}",
                    natIpGuid, vrfMk, vrfInfo.getLayer3Domain().getModelKey(), parentL3Ref);
            return false;
        }

        if(vrfInfo.getDevice() == null && deviceRef == null){
            logger.info("Device info and current active device ref both are null in vrfMk {} for natIpGuid {}",
                vrfMk, natIpGuid);
           return true;
        }
        if(vrfInfo.getDevice() == null || deviceRef == null){
            logger.info("Either device info in vrfInfo is null or current activeDevice is null for vrf {}, natIpGuid {}",
                vrfMk, natIpGuid);
            return false;
        }
        if(!vrfInfo.getDevice().getModelKey().equals(deviceRef.getModelKey())){
            logger.info("Device info {} in vrfInfo is different than current active device {} for vrf {} and natIpGuid {}",
                vrfInfo.getDevice().getModelKey(),deviceRef.getModelKey(), vrfMk, natIpGuid);
            return false;
        }
        return true;
    }



    /**
     * Covers both entities read for deletion and entities created for addition, since both pass
     * through the cache.
     */
    private void storeNatIpEntities(final int customerId) throws Exception {
        for(NattedIpEntity nattedIpEntity : guidToNatIpEntity.values()){
            if(NullOrEmpty.isTrue(nattedIpEntity.getVrfNatInfos())){
                session.delete(nattedIpEntity,BaseCoreEntity.PropertyName._canonical.name(),debugContext);
            }else{
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nattedIpEntity,debugContext);
            }
        }
    }

    private void processAddedIpGuids(final int customerId, final Reference vrf,
                                     final Reference parentL3Ref, final Reference edgeVmRef){
        // Skipped entirely when there is nothing to add, or when both parentL3Ref and edgeVmRef
        // are null; if only one is null, the entry is still added with that field null.
        if(NullOrEmpty.isTrue(addedIpGuids)){
            logger.info("No addedIpGuids present to process for vrf {}",vrf);
            return;
        }
        if(parentL3Ref == null && edgeVmRef == null ){
            logger.info("Both parentL3 and edgeVm is null for vrf {}",vrf);
            return;
        }
        addedIpGuids.stream().forEach(natRuleTypeIpGuid -> {
            try{
                // forceCreate makes sure the entity exists, read or new, and caches it; name, ip
                // and type are set from the key each time, so they are the same for every vrf
                // sharing the entity.
                NattedIpEntity nattedIpEntity = getNatIpEntity(customerId, natRuleTypeIpGuid,true);
                nattedIpEntity.addVrfNatInfo(new VrfNatInfo(vrf, parentL3Ref,edgeVmRef));
                nattedIpEntity.setName(natRuleTypeIpGuid.guid());
                nattedIpEntity.setIp(IpAddressUtils.intToIp(natRuleTypeIpGuid.ip));
                nattedIpEntity.setType(natRuleTypeIpGuid.natRuleType);
            }catch(Exception e){
                logger.error("Error in processing added ipGuid {}", natRuleTypeIpGuid, e);
            }
        });
    }

    /**
     * Only removes the vrf's entry from cached or stored entities; an entity that is not found is
     * skipped and none are created. An emptied entity is deleted later, in storeNatIpEntities.
     */
    private void processDeletedIpGuids(final int customerId, final ModelKey vrfMk){
        if(NullOrEmpty.isTrue(deletedIpGuids)){
            logger.info("No deletedIpGuids present to process for vrf {}",vrfMk);
            return;
        }
        deletedIpGuids.stream().forEach(natRuleTypeIpGuid -> {
            try {
                NattedIpEntity nattedIpEntity = getNatIpEntity(customerId, natRuleTypeIpGuid,false);
                if(nattedIpEntity != null) {
                    nattedIpEntity.removeVrfNatInfo(vrfMk);
                }
            } catch (Exception e) {
                logger.error("Error in processing deleted ipGuid {}", natRuleTypeIpGuid, e);
            }

        });
    }

    /**
     * Example: maps holding {A,B} and {B,C}, with deleted {A} and added {C}, give {B}; a common
     * rule trimmed from both maps earlier does not appear.
     */
    private Set<ModelKey> getChangedModelKeys(Set<ModelKey> deletedMks, Set<ModelKey> addedMks){
        Set<ModelKey> allKeys = Sets.newHashSet(currentNatRuleMap.keySet());
        allKeys.addAll(Sets.newHashSet(oldNatRuleMap.keySet()));
        Set<ModelKey> allAddedAndDeletedMks = Sets.newHashSet(addedMks);
        allAddedAndDeletedMks.addAll(deletedMks);
        Set<ModelKey> changedMks = Sets.difference(allKeys, allAddedAndDeletedMks);
        return changedMks;
    }

    private Set<ModelKey> getAddedRulesMk(Set<ModelKey> oldRulesMk, Set<ModelKey> newRulesMk){
        return Sets.difference(newRulesMk, oldRulesMk);
    }

    private Set<ModelKey> getDeletedRulesMk(Set<ModelKey> oldRulesMk, Set<ModelKey> newRulesMk) throws Exception {
        return Sets.difference(oldRulesMk, newRulesMk);
    }

    /**
     * Decides whether a rule present in both versions needs work by checking state, then type,
     * then only the address sets the type turns into keys: translated for SNAT, original for DNAT,
     * both for reflexive. Other types never count as changed here. Example: a DNAT rule whose
     * translated addresses change but whose original addresses stay the same is unchanged.
     */
    private boolean isNatRuleChanged(final ModelKey mk,
                                     final NatRule oldNatRule,
                                     final NatRule newNatRule){
        // if old and new nat is null the nat rule is not changed
        if(oldNatRule == null && newNatRule == null) {
            logger.info("Old and new nat rule is null for mk {}", mk);
            return false;
        }
        // if either of old or new nat is null then nat is changed
        if(oldNatRule == null || newNatRule == null ){
            logger.info("Either of old or new nat is null for mk {}", mk);
            return  true;
        }
        if(oldNatRule.isEnabled() !=  newNatRule.isEnabled()){
            logger.info("NatRule {} state is changed from {} to {}",mk,oldNatRule.isEnabled(),newNatRule.isEnabled());
            return true;
        }
        if(oldNatRule.getType() != newNatRule.getType()){
            logger.info("Type of NatRule {} is changed form {} to {}",mk,oldNatRule.getType(),newNatRule.getType());
            return true;
        }

        // Compare the ip addresses relevant for the rule type
        if(newNatRule.getType() == NatRuleType.SNAT){
            return !newNatRule.getTranslatedIpAddresses().equals(oldNatRule.getTranslatedIpAddresses());
        }else if(newNatRule.getType() == NatRuleType.DNAT){
            return !newNatRule.getOriginalIpAddresses().equals(oldNatRule.getOriginalIpAddresses());
        }else if(newNatRule.getType() == NatRuleType.REFLEXIVE){
            return !newNatRule.getOriginalIpAddresses().equals(oldNatRule.getOriginalIpAddresses()) ||
                       !newNatRule.getTranslatedIpAddresses().equals(oldNatRule.getTranslatedIpAddresses());
        }
        return false;
    }

    private NattedIpEntity getNatIpEntity(final int customerId,final NatRuleTypeIpGuid ruleTypeIpGuid,boolean forceCreate)
            throws Exception {
        // Cache first: a key already seen returns the cached entity even when forceCreate is
        // false, so later steps see earlier in-memory changes. A failed plain read returns null
        // and is not cached, so a later forced call can still create the entity.
        if(guidToNatIpEntity.containsKey(ruleTypeIpGuid.guid())){
            return guidToNatIpEntity.get(ruleTypeIpGuid.guid());
        }
        NattedIpEntity nattedIpEntity =
            forceCreate? (NattedIpEntity) sessionUtils.getOrCreateObject(customerId,ruleTypeIpGuid.guid(),ObjectType.NAT_IP_ENTITY,BaseCoreEntity.PropertyName._canonical.name())
                : (NattedIpEntity) sessionUtils.get(customerId,ruleTypeIpGuid.guid(),ObjectType.NAT_IP_ENTITY,BaseCoreEntity.PropertyName._canonical
                .name()).get();
        if(nattedIpEntity != null){
            guidToNatIpEntity.put(ruleTypeIpGuid.guid(), nattedIpEntity);
        }
        return nattedIpEntity;
    }


    /**
     * Follows the vrf to its router device's active device and uses only the first vertex found
     * (the stored device entity), as a reference. Returns null when the path has no end.
     */
    @Nullable
    private Reference getActiveEdgeVM(ModelKey vrf) {
        final Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph).start(vrf.getKey()).rel(VRF_TO_ACTIVE_DEVICE_PATH).build();
        if (processor.hasNext()) {
            final Vertex v = processor.next();
            return Reference.createCanonicalRef((IEntity) v.getRawElement());
        }
        return null;
    }

    /**
     * Null wrappers are dropped; a wrapper whose rule is null would throw here.
     */
    private Set<ModelKey> geNatRuleModelKeys(Set<RuleWrapper> newRules){
        return newRules.stream().filter(r -> r != null).map(r -> r.getRule().getModelKey()).collect(Collectors.toSet());
    }

    /**
     * Returns an empty set when the vrf has no NAT function reference, or the function cannot be
     * read in the given session; this lets the same code read either version.
     */
    private Set<RuleWrapper> getRules(final IReadSession readSession, final ModelKey vrfMk,
                                      final Reference natFunctionRef) throws Exception {
       if(natFunctionRef == null){
            logger.info("NatFunction ref is null for vrf {}",vrfMk);
            return Sets.newHashSet();
        }

        NatFunction natFunction = (NatFunction) readSession.get(natFunctionRef.getModelKey(),BaseCoreEntity.PropertyName._canonical.name()).get();
        if(natFunction == null){
            logger.info("NatFunction is null for vrf {}",vrfMk);
            return Sets.newHashSet();
        }
        return Sets.newHashSet(natFunction.getNatRules());

    }

    /**
     * Returns the parent of the vrf's NAT domain, read in the current session. Returns null when
     * the domain reference or entity is missing, when l3DomainHelper reports the global domain, or
     * when the domain has no parent.
     */
    @Nullable
    private Reference getParentLayer3Ref(final Reference layer3Ref) throws Exception {
        if(layer3Ref == null){
            logger.info("nat is not set");
            return null;
        }

        ModelKey layer3MK = layer3Ref.getModelKey();
        NatDomain layer3Domain = (NatDomain) session.get(layer3MK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if(layer3Domain == null){
            logger.info("NatDomain  {} is null",layer3MK );
            return null;
        }else if(l3DomainHelper.isGlobalNatDomain(layer3Domain)){
            logger.info("NatDomain  {} is default, so no need to get the parent",layer3MK );
            return null;
        }else if(layer3Domain.getParentDomain() == null){
            logger.info("Parent of natDomain {} is not set", layer3MK );
            return null;
        }
        return layer3Domain.getParentDomain();
    }

    /**
     * Get the natIpEntities guids for NatRule
     *
     * @param natRule NatRule
     * @return set of NatRuleTypes and ip address guids.
     */
    public Set<NatRuleTypeIpGuid> getNatIpEntitiesGuids(final NatRule natRule){
        if(natRule == null){
           return Sets.newHashSet();
        }
        NatRuleType natRuleType  = natRule.getType();
        ModelKey natRuleMk = natRule.getModelKey();
        Set<NatRuleTypeIpGuid> natIpEntitiesGuids = Sets.newHashSet();

        // SNAT keys come from translated addresses, and DNAT keys from original addresses unless
        // the rule matches any original address. Reflexive rules yield both through
        // createSnatDnatRules, and any other type yields none.
        if(natRuleType == NatRuleType.SNAT) {
            natIpEntitiesGuids.addAll(getNatIpEntitiesGuids(natRuleType, natRule.getTranslatedIpAddresses(), natRuleMk));
        }else if(natRuleType == NatRuleType.DNAT){
            if(natRule.isOriginalAddressAny()) {
               logger.info("Skip NatIPEntity processing :: DNAT Rule {} has original address any",natRule.getModelKey());
            }else{
                natIpEntitiesGuids.addAll(getNatIpEntitiesGuids(natRuleType, natRule.getOriginalIpAddresses(), natRuleMk));
            }

        }else if(natRuleType == NatRuleType.REFLEXIVE){
            createSnatDnatRules(natRule, natIpEntitiesGuids);
        }
        return natIpEntitiesGuids;
    }

    private void createSnatDnatRules(NatRule natRule, Set<NatRuleTypeIpGuid> natIpEntitiesGuids) {
        ModelKey natRuleMk = natRule.getModelKey();
        natIpEntitiesGuids.addAll(getNatIpEntitiesGuids(NatRuleType.SNAT, natRule.getTranslatedIpAddresses(),natRuleMk));
        if(natRule.isOriginalAddressAny()) {
            logger.info("Skip NatIPEntity processing :: DNAT Rule {} has original address any",natRule.getModelKey());
        }else{
            deletedStaleIpGuids.addAll(getNatIpEntitiesGuids(NatRuleType.DNAT, natRule.getOriginalIpAddresses(),natRuleMk));
            natIpEntitiesGuids.addAll(getNatIpEntitiesGuids(NatRuleType.DNAT, natRule.getTranslatedIpAddresses(),natRuleMk));
        }
    }

    /**
     * Reads from the store, not the cache, and persists at once. The vrf's entry is removed, and
     * an entity left without entries is deleted along with its _denorm property; otherwise it is
     * stored. Errors on a key are logged as warnings and the loop goes on.
     */
    private void deleteStaleNattedIpEntities(final int customerId, final ModelKey vrfMk) {
        deletedStaleIpGuids.forEach(natRuleTypeIpGuid -> {
            try {
                NattedIpEntity nattedIpEntity =
                    (NattedIpEntity) sessionUtils.get(customerId, natRuleTypeIpGuid.guid(), ObjectType.NAT_IP_ENTITY, BaseCoreEntity
                        .PropertyName._canonical.name())
                        .get();
                if(nattedIpEntity == null){
                    logger.info("NatIpEntiy {} already deleted", natRuleTypeIpGuid.guid());
                }
                if(nattedIpEntity != null && nattedIpEntity.removeVrfNatInfo(vrfMk)) {
                    ModelKey nattedIpMk = nattedIpEntity.getModelKey();
                    logger.info("Successfully removed vrf {} from nattedIpEntity {}", vrfMk, nattedIpMk);
                    if (NullOrEmpty.isTrue(nattedIpEntity.getVrfNatInfos())) {
                        logger.info("Deleting NattedIpEntity {} :: No getNatIpEntityData present",nattedIpMk);
                        session.delete(nattedIpEntity, BaseCoreEntity.PropertyName._canonical.name(), debugContext);
                        session.delete(nattedIpMk, BaseCoreEntity.PropertyName._denorm.name());
                    } else {
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), nattedIpEntity,
                            debugContext);
                    }
                }
            } catch (Exception e) {
                logger.warn("Error while creating stale natted ip entity", e);
            }
        });
    }


    /**
     * Expands each address range into one key per address, from start to end inclusive. A range
     * whose span fails shouldProcess yields no keys and records the rule in largeSubnetRuleMks
     * instead.
     */
    private Set<NatRuleTypeIpGuid> getNatIpEntitiesGuids(final NatRuleType natRuleType,
                                                         final Set<IpAddress> ipAddressRanges,
                                                         final ModelKey natRuleMk){
        Set<NatRuleTypeIpGuid> guids = Sets.newHashSet();
        for(IpAddress range : ipAddressRanges){
            Pair<Long,Long> subnetRange = IpAddressUtils.getStartAndEnd(range);

            if(shouldProcess(subnetRange.getLeft(), subnetRange.getRight())){
                for (long start = subnetRange.getLeft(); start <= subnetRange.getRight(); start++) {
                    // Each long is turned into text and then into the int form that the key
                    // stores.
                    String ipString = IpAddressUtils.longToIp(start);
                    int ip = IpAddressUtils.ipToInt(ipString);
                    guids.add(new NatRuleTypeIpGuid(natRuleType, ip));
                }
            }else{
                logger.info("Not creating NatRuleTypeIpGuid for range {} and rule {}", range.toString(), natRuleMk.getKey());
                largeSubnetRuleMks.add(natRuleMk);
            }
        }
        return guids;
    }


    /**
     * Accepts spans from 0 to 65536, that is at most 65537 addresses. Example: start 100 and end
     * 65636 give a span of 65536, which is expanded; end 65637 is rejected, and so is any end
     * below start.
     */
    private boolean shouldProcess(long left, long right){
        return (right - left) >= 0 && (right - left) <= 65536;
    }

    /**
     * This class represents the guid of NattedIpEntity,
     * see {@link GuidUtils#getNatIpEntityGuid(NatRuleType, String)}
     */
    public static final class NatRuleTypeIpGuid {
        private final NatRuleType natRuleType;
        /**
         * The address in int form; guid() turns it back into text for GuidUtils. equals and
         * hashCode use it together with the type, so keys from different rules for the same type
         * and address collapse into one.
         */
        private final int  ip;


        /**
         * Private, so keys are made only inside this service.
         */
        private NatRuleTypeIpGuid(final NatRuleType natRuleType, final int ip) {
            this.natRuleType = natRuleType;
            this.ip = ip;
        }

        public String guid() {
            return GuidUtils.getNatIpEntityGuid(natRuleType, IpAddressUtils.intToIp(ip));
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            final NatRuleTypeIpGuid that= (NatRuleTypeIpGuid) o;
            return natRuleType == that.natRuleType && Objects.equals(ip,that.ip);
        }

        @Override
        public int hashCode() {
            // Example: type hash h and ip 5 give 31*h+5; a null type contributes 0.
            int result = natRuleType != null ? natRuleType.hashCode() : 0;
            result = 31 * result + ip;
            return result;
        }

        @Override
        public String toString(){
           // Prints the raw int form of the address, not the dotted text.
           return "NatRuleTypeIpGuid{"
                 +"natRuleType="+natRuleType
                 +", ip='"+ip+'\''
                 + '}';
        }
    }

}
