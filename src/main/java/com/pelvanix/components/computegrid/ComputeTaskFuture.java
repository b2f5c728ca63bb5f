package com.pelvanix.components.computegrid;

public interface ComputeTaskFuture {
}
