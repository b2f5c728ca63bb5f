/*
 * Keeps a directed hierarchy of model keys as two mirrored adjacency maps: one from each key to
 * its direct children, one from each key to its direct parents. addDirectChild and
 * removeDirectChild update both maps together. Only the child map is written by serializeToBase64,
 * and the Base64 constructor replays each stored pair through addDirectChild, so the parent map is
 * rebuilt from it. Ancestor and descendant queries share one memoized walk over whichever map they
 * are given, and the memo also stops the walk on cycles.
 */
package com.pelvanix.programs.security.cache;

import com.amazonaws.annotation.NotThreadSafe;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.model.protobufs.MKKeyMKVals;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.SecurityHierarchyCacheDO;
import com.pelvanix.programs.StatefulProcessor;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class SecurityHierarchyCache implements StatefulProcessor.IState {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Reverse of goToDirectChildren: the key is a child, and the value holds the keys that list it
     * as a direct child.
     */
    private Map<ModelKeyDO, Set<ModelKeyDO>> goToDirectParents;

    private Map<ModelKeyDO, Set<ModelKeyDO>> goToDirectChildren;

    /**
     * Decodes the Base64 text, parses the protobuf and adds each key-to-child pair. Any failure is
     * logged and rethrown by Throwables.propagate, unchecked exceptions as they are and checked
     * ones wrapped in a RuntimeException.
     */
    public SecurityHierarchyCache(String base64State) {
        goToDirectParents = new HashMap<>();
        goToDirectChildren = new HashMap<>();
        try {
            SecurityHierarchyCacheDO goHierarchyDO = SecurityHierarchyCacheDO.newBuilder()
                    .mergeFrom(Base64.getDecoder().decode(base64State))
                    .build();
            goHierarchyDO
                    .getGoToDirectChildrenList()
                    .forEach(
                            keyVals -> keyVals.getValList().forEach(childMk -> addDirectChild(keyVals.getKey(), childMk)));
        } catch (Exception e) {
            logger.error("Error in parsing SecurityHierarchyCacheDO", e);
            Throwables.propagate(e);
        }
    }

    public SecurityHierarchyCache() {
        goToDirectParents = new HashMap<>();
        goToDirectChildren = new HashMap<>();
    }

    @Override
    public String serializeToBase64() {
        SecurityHierarchyCacheDO.Builder goHierarchyDO = SecurityHierarchyCacheDO.newBuilder();
        goToDirectChildren.forEach((goMk, childrenMk) -> {
            goHierarchyDO.addGoToDirectChildren(MKKeyMKVals.newBuilder().setKey(goMk).addAllVal(childrenMk));
        });
        return Base64.getEncoder().encodeToString(goHierarchyDO.build().toByteArray());
    }

    @Override
    public void clear() {

    }

    /**
     * Returns the live set from the map, or null for a key that was never added as a child.
     */
    public Set<ModelKeyDO> getDirectParents(ModelKeyDO goMk) {
        return goToDirectParents.get(goMk);
    }

    public Set<ModelKeyDO> getAllAncestors(ModelKeyDO goMk) {
        return getAllAncestors(goMk, Maps.newHashMap());
    }

    /**
     * Passing the same memo to several calls reuses sets already computed. The sets in the memo
     * are the same objects that are returned, so changing a returned set changes later answers
     * drawn from that memo.
     */
    public Set<ModelKeyDO> getAllAncestors(ModelKeyDO goMk, Map<ModelKeyDO, Set<ModelKeyDO>> memo) {
        return getAllRecursively(goToDirectParents, goMk, memo);

    }

    public Set<ModelKeyDO> getDirectChildren(ModelKeyDO goMk) {
        return goToDirectChildren.get(goMk);
    }

    public Set<ModelKeyDO> getAllDescendants(ModelKeyDO goMk) {
        return getAllDescendants(goMk, Maps.newHashMap());
    }

    public Set<ModelKeyDO> getAllDescendants(ModelKeyDO goMk, Map<ModelKeyDO, Set<ModelKeyDO>> memo) {
        return getAllRecursively(goToDirectChildren, goMk, memo);
    }

    private Set<ModelKeyDO> getAllRecursively(Map<ModelKeyDO, Set<ModelKeyDO>> goToDirectGOSet, ModelKeyDO goMk,
            Map<ModelKeyDO, Set<ModelKeyDO>> memo) {
        Set<ModelKeyDO> ret = new HashSet<>();
        // Memo is filled before recursing so that loops in the model data objects terminate
        if (memo.containsKey(goMk)) {
            return memo.get(goMk);
        }
        // With A->B and B->A, A is memoized first, then B recurses back to A and receives A's set,
        // which already holds B. B's result is therefore {A, B}, and A's becomes {B, A}, each
        // including itself through the cycle.
        memo.put(goMk, ret);
        Set<ModelKeyDO> directGOs = goToDirectGOSet.get(goMk);
        if (directGOs != null && directGOs.size() > 0) {
            directGOs.forEach(directGOMk -> {
                ret.add(directGOMk);
                ret.addAll(getAllRecursively(goToDirectGOSet, directGOMk, memo));
            });
        }
        return ret;
    }

    /**
     * Creates the set on first use in each map, so every edge is recorded in both directions;
     * adding an edge that already exists changes nothing.
     */
    public void addDirectChild(ModelKeyDO goMk, ModelKeyDO directChildMk) {
        Set<ModelKeyDO> directChildren = goToDirectChildren.computeIfAbsent(goMk, T -> Sets.newHashSet());
        directChildren.add(directChildMk);

        Set<ModelKeyDO> directParent = goToDirectParents.computeIfAbsent(directChildMk, T -> Sets.newHashSet());
        directParent.add(goMk);
    }

    /**
     * Removes the edge from both maps. A set left empty stays in its map, so getDirectChildren
     * then returns an empty set rather than null.
     */
    public void removeDirectChild(ModelKeyDO goMk, ModelKeyDO directChildMk) {
        if (goToDirectChildren.containsKey(goMk)) {
            goToDirectChildren.get(goMk).remove(directChildMk);
        }
        if (goToDirectParents.containsKey(directChildMk)) {
            goToDirectParents.get(directChildMk).remove(goMk);
        }
    }



    public void recurseThroughDecendants(ModelKeyDO startMk, Map<ModelKeyDO, Set<ModelKeyDO>> memo,
            Function<ModelKeyDO, Boolean> callback) {
    }
}
