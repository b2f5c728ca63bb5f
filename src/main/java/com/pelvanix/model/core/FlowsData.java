package com.pelvanix.model.core;

/**
 * A flows data, as part of the model.
 */
public class FlowsData extends BaseDataEntity {
}
