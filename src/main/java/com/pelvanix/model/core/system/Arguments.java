package com.pelvanix.model.core.system;

import java.util.ArrayList;
import java.util.List;

/**
 * A arguments, as part of the model.
 */
public class Arguments {
    private List<Object> arguments = new ArrayList<>();
    private ArgumentsType argumentsType;

    public List<Object> getArguments() {
        return arguments;
    }

    public void setArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    public ArgumentsType getArgumentsType() {
        return argumentsType;
    }

    public void setArgumentsType(ArgumentsType argumentsType) {
        this.argumentsType = argumentsType;
    }

    public void addArgument(Object value) {
        getArguments().add(value);
    }

    public enum Argument {
        ;

    }

    public enum ArgumentsType {
        APPLET;

    }
}
