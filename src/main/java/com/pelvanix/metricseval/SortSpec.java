package com.pelvanix.metricseval;

/** How results are sorted. */
public class SortSpec {

    public enum Dir {
        ASC,
        DESC
    }
}
