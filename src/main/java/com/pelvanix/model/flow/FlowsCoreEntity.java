package com.pelvanix.model.flow;

public class FlowsCoreEntity {
}
