package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The runtime data of a AWS object, stored beside its canonical data.
 */
public class AWSInstanceRuntime extends BaseDataEntity {
}
