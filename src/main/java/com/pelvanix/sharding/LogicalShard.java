package com.pelvanix.sharding;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Logical shards of a customer's data and the search index shards they live in: logical shard n
 * is in index shard n modulo the number of index shards.
 */
public final class LogicalShard {

    private LogicalShard() {
    }

    /** @return the index shards that hold the logical shards */
    public static Set<Integer> getEsShards(Collection<Integer> logicalShards, int numEsShards) {
        Set<Integer> shards = new TreeSet<>();
        if (numEsShards <= 0) {
            return shards;
        }
        for (Integer shard : logicalShards) {
            shards.add(Math.floorMod(shard, numEsShards));
        }
        return shards;
    }
}
