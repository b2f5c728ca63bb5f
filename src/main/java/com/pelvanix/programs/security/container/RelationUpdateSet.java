/*
 * Tracks three independent sets of model keys for one relation: added, deleted and previous. Each
 * key is stored as the int from ModelKeyDOMapper in a fastutil IntOpenHashSet, so every add and
 * remove maps the ModelKeyDO first. The getters map the ints back to ModelKeyDO sets on every
 * call. merge unions another instance into this one, and getTotaNumOfMks is the quantity
 * FWRuleVnicRelUpdateSet.merge uses to measure how much a merge added.
 */
package com.pelvanix.programs.security.container;

import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.ModelKeyDOMapper;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Set;

public class RelationUpdateSet {

    /**
     * The sets are not kept disjoint: adding a key to addedKeys does not remove it from
     * deletedKeys or prevKeys.
     */
    private final IntOpenHashSet addedKeys = new IntOpenHashSet();
    private final IntOpenHashSet deletedKeys = new IntOpenHashSet();
    private final IntOpenHashSet prevKeys = new IntOpenHashSet();

    public Set<ModelKeyDO> getAddedMKs() {
        return ModelKeyDOMapper.getMappedMkDOs(addedKeys);
    }

    public Set<ModelKeyDO> getPrevMks() {
        return ModelKeyDOMapper.getMappedMkDOs(prevKeys);
    }

    public Set<ModelKeyDO> getDeletedMKs() {
        return ModelKeyDOMapper.getMappedMkDOs(deletedKeys);
    }

    public void addAddedMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        addedKeys.add(key);
    }

    public void addDeletedMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        deletedKeys.add(key);
    }

    public void addPrevMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        prevKeys.add(key);
    }

    public void removeAddedMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        addedKeys.remove(key);
    }

    public void removeDeletedMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        deletedKeys.remove(key);
    }

    public void removePrevMk(ModelKeyDO mkDO) {
        int key = ModelKeyDOMapper.getMappedKey(mkDO);
        prevKeys.remove(key);
    }

    public void clearAddedMKs() {
        addedKeys.clear();
    }

    public void clearDeletedMKs() {
        deletedKeys.clear();
    }

    public void clearPrevMKs() {
        prevKeys.clear();
    }

    /**
     * The mapped keys arrive as boxed Integers and are unboxed as they are added to the int set.
     */
    public void addAddedMks(Set<ModelKeyDO> mkDOs) {
        Set<Integer> keys = ModelKeyDOMapper.getMappedKeys(mkDOs);
        addedKeys.addAll(keys);
    }

    public void addDeletedMks(Set<ModelKeyDO> mkDOs) {
        Set<Integer> keys = ModelKeyDOMapper.getMappedKeys(mkDOs);
        deletedKeys.addAll(keys);
    }

    public void addPrevMks(Set<ModelKeyDO> mkDOs) {
        Set<Integer> keys = ModelKeyDOMapper.getMappedKeys(mkDOs);
        prevKeys.addAll(keys);
    }

    /**
     * Unions each of the three sets of the second instance into the matching set of the first; the
     * second is left unchanged.
     */
    public static void merge(RelationUpdateSet relUpdateSet1, RelationUpdateSet relUpdateSet2) {
        relUpdateSet1.addedKeys.addAll(relUpdateSet2.addedKeys);
        relUpdateSet1.deletedKeys.addAll(relUpdateSet2.deletedKeys);
        relUpdateSet1.prevKeys.addAll(relUpdateSet2.prevKeys);
    }

    /**
     * A key that sits in more than one set is counted once for each set: added {4}, deleted {4}
     * and prev {} give 2.
     */
    public int getTotaNumOfMks() {
        return addedKeys.size() + deletedKeys.size() + prevKeys.size();
    }

    @Override
    public String toString() {
        return "RelationUpdateSet{" +
                "addedKeys=" + addedKeys +
                ", deletedKeys=" + deletedKeys +
                ", prevKeys=" + prevKeys +
                '}';
    }
}
