package com.pelvanix.events.change;

import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Handles one threshold message per call. Failures are thrown to the caller rather than reported
 * through a return value.
 */
public interface IThresholdExceededEventMessageHandler {

    /**
     * Processes a single threshold exceeded message.
     *
     * @param thresholdExceededEventMessage
     * @param configStore
     * @param timestamp
     * @throws Exception
     */
    public void doProcess(final ThresholdExceededEventMessage thresholdExceededEventMessage,
                          final ConfigStore configStore, long timestamp) throws Exception;
}
