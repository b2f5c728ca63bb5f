/*
 * Interns model keys as small ints in process-wide static maps: each distinct oid gets the next
 * id, counting from 1, and each id maps back to the first ModelKeyDO seen with that oid.
 */
package com.pelvanix.programs.security;

import com.pelvanix.model.protobufs.ModelKeyDO;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.util.HashSet;
import java.util.Set;

/**
 * Functions to translate ModelKeyDO objects to integer.
 */
public final class ModelKeyDOMapper{

    private static Int2ObjectLinkedOpenHashMap<ModelKeyDO> keyModelKeyDOMap = new Int2ObjectLinkedOpenHashMap<>();
    private static Long2IntLinkedOpenHashMap oidKeyMap = new Long2IntLinkedOpenHashMap();

    /**
     * Example: oids 42, 7 and 42 in turn give ids 1, 2 and 1.
     */
    public static int getMappedKey(ModelKeyDO mkDO) {
        if (!oidKeyMap.containsKey(mkDO.getOid())) {
            int id = keyModelKeyDOMap.size() + 1;
            keyModelKeyDOMap.put(id, mkDO);
            oidKeyMap.put(mkDO.getOid(), id);
        }
        return oidKeyMap.get(mkDO.getOid());
    }

    public static Set<ModelKeyDO> getMappedMkDOs(Set<Integer> keys) {
        Set<ModelKeyDO> mkDOs = new HashSet<>();
        keys.forEach(key -> mkDOs.add(keyModelKeyDOMap.get(key)));
        return mkDOs;
    }

    public static Set<Integer> getMappedKeys(Set<ModelKeyDO> mkDOs) {
        Set<Integer> keys = new HashSet<>();
        mkDOs.forEach(mkDO -> keys.add(getMappedKey(mkDO)));
        return keys;
    }

    /**
     * Replaces both maps, so numbering restarts at 1 and ids handed out earlier no longer resolve.
     */
    public static void clearMappedKeys() {
        oidKeyMap = new Long2IntLinkedOpenHashMap();
        keyModelKeyDOMap = new Int2ObjectLinkedOpenHashMap<>();
    }
}
