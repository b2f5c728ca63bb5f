package com.pelvanix.common;

public class RecursiveBatchOperation {
}
