package com.pelvanix.common;

public class IntervalTreeIndex {
}
