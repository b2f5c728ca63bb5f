package com.pelvanix.common.utils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import scala.compat.java8.FutureConverters;
import scala.concurrent.Future;

/**
 * Bridges between Guava and Scala futures.
 */
public final class FutureUtils {

    private FutureUtils() {
    }

    /** @return a Scala future completed with the Guava future's result or failure */
    public static <T> Future<T> guavaFutureToAkkaFuture(ListenableFuture<T> future) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.complete(value);
            }

            @Override
            public void onFailure(Throwable t) {
                result.completeExceptionally(t);
            }
        }, MoreExecutors.directExecutor());
        return FutureConverters.toScala(result);
    }

    /**
     * @return a future of the results of all the futures, in their order, once all have finished;
     * a future that failed gives null in its place
     */
    public static <T> Future<List<T>> successfulAsList(List<Future<T>> futures) {
        List<CompletableFuture<T>> stages = new ArrayList<>();
        for (Future<T> future : futures) {
            stages.add(FutureConverters.toJava(future).toCompletableFuture().exceptionally(t -> null));
        }
        CompletableFuture<List<T>> all = CompletableFuture.allOf(stages.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    List<T> results = new ArrayList<>();
                    for (CompletableFuture<T> stage : stages) {
                        results.add(stage.join());
                    }
                    return results;
                });
        return FutureConverters.toScala(all);
    }
}
