/*
 * Picks the default routes out of a route set, fetching routes by key for a VRF or scanning routes
 * already in memory. Each route is checked in a task submitted through a BatchOperation on the
 * given executor; matches go into a concurrent queue, which is copied to a list after complete()
 * returns.
 */
package com.pelvanix.programs.routing;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteUtil {
  private final Logger logger = LoggerFactory.getLogger(getClass().getName());

  /**
   * A null VRF reference gives an empty list. Otherwise each route key is loaded from the
   * canonical property, and routes that are missing or not default are skipped.
   */
  public List<Route> getDefaultRoutes(Reference vrfRef, IReadSession session, ListeningExecutorService executor) throws Exception {

    if (vrfRef == null) {
      return Collections.emptyList();
    }
    Set<ModelKey> routeMks = LogicalRouterRuntimeUtil.getRouteMks(session, vrfRef.getModelKey());
    Queue<Route> defaultRoutes = new ConcurrentLinkedQueue<>();
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (ModelKey routeMk : routeMks) {
      batchOperation.submit(() -> {
        Route route = (Route)session.get(routeMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (route != null && route.isDefaultRoute()) {
          defaultRoutes.add(route);
        }
      });
    }
    batchOperation.complete();
    // The list order is the order in which tasks added matches, not the order of the route keys.
    return new ArrayList<>(defaultRoutes);
  }

  /**
   * Null entries in the set are skipped rather than failing.
   */
  public List<Route> getDefaultRoutes(Set<Route> allRoutes, ListeningExecutorService executor) throws Exception {

    Queue<Route> defaultRoutes = new ConcurrentLinkedQueue<>();
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    for (Route route : allRoutes) {
      batchOperation.submit(() -> {
          if (route != null && route.isDefaultRoute()) {
            defaultRoutes.add(route);
          }
      });
    }
    batchOperation.complete();
    return new ArrayList<>(defaultRoutes);
  }

}
