/*
 * Registers types with start, cancel and a blocking watch that may throw.
 */
package com.pelvanix.programs.flow;

import com.pelvanix.model.protobufs.ObjectType;

public interface Watcher {
    void registerType(String type, ObjectType objectType);

    void start();

    void cancel();

    void watch()
        throws Exception;
}
