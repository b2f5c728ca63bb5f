package com.pelvanix.storage;

/**
 * Names the caller of a store operation, so that the store's log lines say who wrote.
 */
public class DebugContext {
    private final String name;

    private DebugContext(String name) {
        this.name = name;
    }

    public static DebugContext create(String name) {
        return new DebugContext(name);
    }

    public String getName() {
        return name;
    }

    /** @return who wrote: the name */
    public String getSource() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
