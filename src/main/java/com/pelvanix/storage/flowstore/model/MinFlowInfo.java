package com.pelvanix.storage.flowstore.model;

public class MinFlowInfo {
}
