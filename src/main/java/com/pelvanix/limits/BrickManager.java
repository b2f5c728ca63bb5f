package com.pelvanix.limits;

import com.pelvanix.deployment.BrickSize;
import com.pelvanix.deployment.BrickType;

import java.util.Collections;
import java.util.List;

/**
 * The bricks (node sizes) the product's nodes are deployed as: for each brick size and node type,
 * the CPU cores and memory a node of that brick has. The project names no brick size but UNKNOWN,
 * so no brick is defined and every node matches UNKNOWN.
 */
public class BrickManager {

    private static final BrickManager INSTANCE = new BrickManager(Collections.emptyList());

    /** A brick of one node type: its size, and the cores and memory (bytes) a node of it has. */
    private static final class Brick {
        private final BrickSize size;
        private final BrickType type;
        private final int cores;
        private final long memoryBytes;

        private Brick(BrickSize size, BrickType type, int cores, long memoryBytes) {
            this.size = size;
            this.type = type;
            this.cores = cores;
            this.memoryBytes = memoryBytes;
        }
    }

    /** The bricks, smallest first. */
    private final List<Brick> bricks;

    private BrickManager(List<Brick> bricks) {
        this.bricks = bricks;
    }

    public static BrickManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return the largest brick of the node type that a node with the cores and memory (bytes)
     *         accommodates, UNKNOWN when it accommodates none
     */
    public BrickSize getMatchingBrick(int cores, long memoryBytes, BrickType type) {
        BrickSize match = BrickSize.UNKNOWN;
        for (Brick brick : bricks) {
            if (brick.type == type && brick.cores <= cores && brick.memoryBytes <= memoryBytes) {
                match = brick.size;
            }
        }
        return match;
    }
}
