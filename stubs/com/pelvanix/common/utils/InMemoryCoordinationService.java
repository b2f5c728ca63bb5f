// Stands in for the coordination service (a ZooKeeper ensemble) that holds the distributed
// semaphores of the processes of a deployment. Here all holders are threads of this JVM: one
// semaphore per path, created with the permit count of its first user.
package com.pelvanix.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Semaphores by path, per connection string.
 */
public final class InMemoryCoordinationService {

    private static final Map<String, Semaphore> SEMAPHORES = new ConcurrentHashMap<>();

    private InMemoryCoordinationService() {
    }

    /** @return the semaphore of the path at the service, created with the permits on first use */
    public static Semaphore semaphore(String connectionString, String path, int permits) {
        return SEMAPHORES.computeIfAbsent(connectionString + "|" + path, p -> new Semaphore(permits, true));
    }
}
