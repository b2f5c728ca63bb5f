package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Reads the routes of a logical router. The routes are kept in the router's runtime info (the
 * _runtime property group under the router's own model key); routes an older canonical object
 * still carries are read too.
 */
public final class LogicalRouterRuntimeUtil {

    private LogicalRouterRuntimeUtil() {
    }

    /**
     * @return the model keys of the router's routes at the time; none for a router not stored yet
     *         (without a model key)
     */
    public static Set<ModelKey> getRouteMks(ConfigStore configStore, ModelKey routerMk, long timestamp) {
        Set<ModelKey> routes = new LinkedHashSet<>();
        if (routerMk == null) {
            return routes;
        }
        LogicalRouterRuntimeInfo runtime = ConfigStoreUtils
                .retrieveRuntimeObject(configStore, routerMk, LogicalRouterRuntimeInfo.class, timestamp).orNull();
        if (runtime != null && runtime.getRoutes() != null) {
            routes.addAll(runtime.getRoutes());
        }
        return routes;
    }

    public static Set<ModelKey> getRouteMks(ConfigStore configStore, LogicalRouter router, long timestamp) {
        Set<ModelKey> routes = getRouteMks(configStore, router.getModelKey(), timestamp);
        if (router.getRoutes() != null) {
            routes.addAll(Reference.toModelKeys(router.getRoutes()));
        }
        return routes;
    }

    /**
     * @return the model keys of the router's routes at the session's time
     */
    public static Set<ModelKey> getRouteMks(IReadSession session, ModelKey routerMk)
            throws ExecutionException, InterruptedException {
        return getRouteMks(session.getConfigStore(), routerMk, session.getSessionInitTime());
    }

    public static Set<ModelKey> getRouteMks(IReadSession session, LogicalRouter router) {
        return getRouteMks(session.getConfigStore(), router, session.getSessionInitTime());
    }

    public static Set<Reference> getRoutes(ConfigStore configStore, ModelKey routerMk, long timestamp) {
        return Reference.toReferences(getRouteMks(configStore, routerMk, timestamp));
    }

    public static Set<Reference> getRoutes(IReadSession session, ModelKey routerMk) {
        return Reference.toReferences(getRouteMks(session.getConfigStore(), routerMk, session.getSessionInitTime()));
    }

    public static Set<Reference> getRoutes(IReadSession session, LogicalRouter router) {
        return Reference.toReferences(getRouteMks(session, router));
    }

    /**
     * Drops the routes from the canonical object, once they are kept in the runtime info.
     */
    public static void clearRoutesFromCanonical(LogicalRouter router) {
        router.setRoutes(new LinkedHashSet<>());
    }
}
