/*
 * A callable for one anchor entity that returns a future of the events it generates.
 */
package com.pelvanix.events;

import com.pelvanix.model.core.events.IEvent;

import java.util.concurrent.Callable;

import scala.concurrent.Future;

public interface EventFunction<T> extends Callable<Future<Iterable<IEvent>>> {
    T getAnchorEntity();

    @Override
    Future<Iterable<IEvent>> call() throws Exception;
}
