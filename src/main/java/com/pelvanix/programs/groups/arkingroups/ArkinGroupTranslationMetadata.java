/*
 * Mutable holder for two timestamps kept per application: when its last full translation ran and
 * when its last CI verification ran. ArkinGroupTranslationProgram keeps one instance per
 * application in memory.
 */
package com.pelvanix.programs.groups.arkingroups;

public class ArkinGroupTranslationMetadata {
    private long lastFullTranlsationTimestamp;
    private long lastCIVerifiedTimestamp;

    /**
     * Both values are read by the program as milliseconds from its clock.
     */
    public ArkinGroupTranslationMetadata(long lastFullTranlsationTimestamp, long lastCIVerifiedTimestamp) {
        this.lastFullTranlsationTimestamp = lastFullTranlsationTimestamp;
        this.lastCIVerifiedTimestamp = lastCIVerifiedTimestamp;
    }

    public long getLastFullTranlsationTimestamp() {
        return lastFullTranlsationTimestamp;
    }

    public void setLastFullTranlsationTimestamp(long lastFullTranlsationTimestamp) {
        this.lastFullTranlsationTimestamp = lastFullTranlsationTimestamp;
    }

    public long getLastCIVerifiedTimestamp() {
        return lastCIVerifiedTimestamp;
    }

    public void setLastCIVerifiedTimestamp(long lastCIVerifiedTimestamp) {
        this.lastCIVerifiedTimestamp = lastCIVerifiedTimestamp;
    }
}
