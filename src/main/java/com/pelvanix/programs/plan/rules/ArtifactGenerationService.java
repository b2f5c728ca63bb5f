package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.PelvanixExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs entity generators in parallel on a fixed-size pool.
 */
public class ArtifactGenerationService {

    public static final Logger logger = LoggerFactory.getLogger(ArtifactGenerationService.class);
    final ListeningExecutorService executorService =
            PelvanixExecutors.instance().getFixedSizeExecutor("artifact-gen-exec");

    /**
     * Generates the artifacts with the given artifact generators in a thread pool
     * @param callableList List of artifact generators
     * @return the management artifacts with a list of NSX artifacts generated for a manager
     */
    public ListMultimap<String, Artifact> generateArtifacts(List<Callable<ListMultimap<String, Artifact>>> callableList)
            throws InterruptedException {
        // Futures are read in submission order, so merged artifacts keep that order per key.
        List<ListenableFuture<ListMultimap<String, Artifact>>> futures = new ArrayList<>();

        // submit generation
        callableList.forEach(callable -> futures.add(executorService.submit(callable)));
        ListMultimap<String, Artifact> managerArtifactsMap = ArrayListMultimap.create();
        for (ListenableFuture<ListMultimap<String, Artifact>> future : futures) {
            try {
                // Blocks for each generator in turn. A failed generator is logged and fails
                // the whole generation.
                managerArtifactsMap.putAll((Multimap<String, Artifact>) future.get());
            } catch (ExecutionException e) {
                logger.error("Error while getting artifacts", e);
                throw new IllegalStateException("Error while getting artifacts", e.getCause());
            }
        }

        return managerArtifactsMap;
    }
}
