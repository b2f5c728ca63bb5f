package com.pelvanix.progress;

/** Names shared by the tasks that report progress. */
public final class ProgressConstants {

    private ProgressConstants() {
    }

    /** The sub tasks of a flow-based computation, in the order they run. */
    public enum Tasks {
        FETCH_FLOW_REQUESTS,
        PROCESS_FLOWS
    }
}
