package com.pelvanix.model.core.system;

/**
 * A arguments, as part of the model.
 */
public class Arguments {
    public enum Argument {
        ;
    }

    public enum ArgumentsType {
        ;
    }
}
