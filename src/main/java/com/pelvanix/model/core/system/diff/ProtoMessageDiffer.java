package com.pelvanix.model.core.system.diff;

/**
 * A proto message differ, as part of the model.
 */
public class ProtoMessageDiffer {
}
