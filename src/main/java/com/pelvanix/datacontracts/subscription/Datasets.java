package com.pelvanix.datacontracts.subscription;

import java.util.List;

/**
 * The datasets a subscription reports on, with a context for all of them.
 */
public class Datasets {

    public List<Dataset> datasets;
    public String context;

    /** One dataset by model key, with its own context. */
    public static class Dataset {
        public String modelKey;
        public String context;
    }
}
