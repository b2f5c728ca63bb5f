package com.pelvanix.common;

public class BatchOperation {
}
