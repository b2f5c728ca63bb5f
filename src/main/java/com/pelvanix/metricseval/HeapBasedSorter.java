package com.pelvanix.metricseval;

public class HeapBasedSorter {
}
