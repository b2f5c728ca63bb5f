/*
 * Works out, for one firewall manager, which security groups contain each group-like object, so
 * every group or IP set can be mapped to the set of groups that list it as a member. The manager
 * entity is loaded and its inventory references are filtered by the manager's object type. The
 * member keys of the matching inventories are then gathered into one set, and the groups are
 * loaded in batches. Each batch adds parent references into a single result map that all batches
 * share. The work runs asynchronously, and any error makes the returned Future fail.
 */
package com.pelvanix.programs.firewall.functions;

import akka.dispatch.Futures;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class SecurityGroupParentsComputation {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final ISession source;
    private final SessionUtils sessionUtils;
    private final int customerId;
    private final ExecutionContext ec;
    private final ModelKey managerModelKey;
    /**
     * Batch size passed to CommonUtils.batchIterate, which bounds how many group keys
     * updateParentSGMap loads from the session in one getEntities call.
     */
    private static final int SG_BATCH_SIZE = 500;

    public SecurityGroupParentsComputation(int customerId, ISession source,
            ExecutionContext ec, ModelKey managerModelKey) {
        this.source = source;
        this.customerId = customerId;
        this.ec = ec;
        sessionUtils = new SessionUtils(this.source);
        this.managerModelKey = managerModelKey;
    }

    /**
     * The computation runs on the supplied execution context, so the caller gets a Future at once,
     * and an exception thrown by computeSGParents surfaces as a failed Future.
     */
    public Future<Map<ModelKey, Set<Reference>>> compute() {
        return Futures.future(new Callable<Map<ModelKey, Set<Reference>>>() {
            @Override
            public Map<ModelKey, Set<Reference>> call() throws Exception {
                return computeSGParents();
            }
        }, ec);
    }

    /**
     * The result is keyed by member model key, and each value holds canonical references to the
     * groups that contain that member; every loaded group also gets an entry, which stays empty if
     * nothing contains it.
     */
    private Map<ModelKey, Set<Reference>> computeSGParents() {
        logger.info("Start SG/IPSet parents computation..");
        Stopwatch stopwatch = Stopwatch.createStarted();
        Map<ModelKey, Set<Reference>> sgToParentsMap = new HashMap<ModelKey, Set<Reference>>();
        try {
            // Only the canonical property of the manager is read, because only its inventory set
            // is needed here.
            BaseManager baseManager = ((BaseManager) source.get(managerModelKey,
                    BaseCoreEntity.PropertyName._canonical.name()).get());
            Set<Reference> inventoryRefs = baseManager.getInventorySet();
            int managerOt = managerModelKey.getObjectType();
            Set<ModelKey> modelKeys = new HashSet<ModelKey>();
            Set<Reference> goInvRefs = new HashSet<>();
            // Pick the inventory objects relevant to this manager's object type
            switch (managerOt) {
                case ObjectType.NSX_MANAGER_VALUE:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> ObjectType.SECURITY_GROUP_INVENTORY_VALUE == ref.getModelKey().getObjectType()
                            || 215 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case 168:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> 163 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case ObjectType.GENERIC_FIREWALL_MANAGER_VALUE:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> 720 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case 313:
                case 325:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> 308 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case ObjectType.FORTINET_MANAGER_VALUE:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> 761 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case ObjectType.NSXT_MANAGER_VALUE:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> ObjectType.NSGROUP_INVENTORY_VALUE == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                case 1708:
                    goInvRefs = inventoryRefs
                            .stream()
                            .filter(ref -> 1704 == ref.getModelKey().getObjectType())
                            .collect(Collectors.toSet());
                    break;
                // A manager type not listed above leaves goInvRefs empty, so no keys are collected
                // and an empty map is returned.
                default:
                    break;
            }
            // An inventory that comes back null is skipped, so a missing inventory entity does not
            // abort the computation.
            for (Reference goInvRef : goInvRefs) {
                InventoryData goInventory = (InventoryData) source.get(goInvRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (goInventory != null) {
                    List<String> goMkStrings = goInventory.getInventory()
                            .getMemberModelKeyList();
                    // Collecting into a set means a key listed by several inventories is loaded
                    // and processed only once.
                    goMkStrings.forEach(goMk -> modelKeys.add(ModelKey.create(goMk)));
                }

            }
            // With no member keys there is nothing to load, and the empty map is returned as is.
            if (!modelKeys.isEmpty()) {

                CommonUtils.batchIterate(modelKeys, SG_BATCH_SIZE,
                        sgMksBatch -> {
                            try {
                                updateParentSGMap(sgMksBatch, sgToParentsMap);
                            } catch (Exception e) {
                                // The lambda cannot throw the checked exception from
                                // updateParentSGMap, so it is wrapped here and rethrown by the
                                // outer catch.
                                throw new RuntimeException(e);
                            }
                        });
            }

            logger.info("Computed parents for {} # of SGs/IPSets", sgToParentsMap.size());
            logger.info("Time Taken for SG Parents computation in {} mills", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            stopwatch.stop();

            return sgToParentsMap;

        } catch (Exception ex) {
            logger.error("Exception occured", ex);
            // Runtime exceptions, including the wrapper from the batch callback, are rethrown
            // unchanged; any other exception is wrapped once below.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        }
    }

    /**
     * The map is filled in place, so batches processed earlier are kept. For each group, every
     * member whose type is listed receives that group as a parent, and members of any other type
     * are ignored.
     */
    private void updateParentSGMap(Iterable<ModelKey> sgMks, Map<ModelKey, Set<Reference>> sgToParentsMap)
            throws Exception {
        Iterable<SecurityGroup> allSGs = (Iterable) sessionUtils.getEntities(sgMks,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        for (SecurityGroup securityGroup : allSGs) {
            // putIfAbsent keeps parents already recorded: if group B was added as a member of
            // group A in an earlier batch, B → {A} survives when B itself is loaded later, instead
            // of being reset to an empty set.
            sgToParentsMap.putIfAbsent(securityGroup.getModelKey(), new HashSet<>());
            for (Reference member : securityGroup.getMembers()) {
                ModelKey memberModelKey = member.getModelKey();
                // Only member types that can have a parent security group are recorded
                switch (memberModelKey.getObjectType()) {
                    case ObjectType.SECURITY_GROUP_VALUE:
                    case ObjectType.IPSET_VALUE:
                    case 156:
                    case 157:
                    case 213:
                    case 214:
                    case 299:
                    case 300:
                    case 301:
                    case 302:
                    case 713:
                    case 714:
                    case 725:
                    case 756:
                    case 760:
                    case ObjectType.NSGROUP_VALUE:
                    case 806:
                    case 1704: {
                        // The entry is created on first sight of the member, which may happen
                        // before the member is itself loaded as a group.
                        Set<Reference> parents = sgToParentsMap.get(memberModelKey);
                        if (parents == null) {
                            sgToParentsMap.put(memberModelKey, new HashSet<>());
                        }
                        logger.info("Adding SG {} as parent of SG/IPSet {}", securityGroup.getObjectGuid(),
                                memberModelKey);
                        // For example, group A with members B (a security group) and a virtual
                        // machine ends with A → {} and B → {ref A}, and the machine gets no entry.
                        sgToParentsMap.get(memberModelKey).add(Reference.createCanonicalRef(securityGroup));
                    }
                    default:
                        break;
                }
            }
        }
    }

}
