/*
 * Holds an ordered list of named arguments plus a type tag, of which APPLET is the only value.
 * Each Argument pairs a name with an ordered list of string values; both lists start empty and
 * accept duplicates.
 */
package com.pelvanix.model.core.system;

import java.util.ArrayList;
import java.util.List;

/**
 * A arguments, as part of the model.
 */
public class Arguments {
    private List<Argument> arguments = new ArrayList<>();
    private ArgumentsType argumentsType;

    public List<Argument> getArguments() {
        return arguments;
    }

    public void setArguments(List<Argument> arguments) {
        this.arguments = arguments;
    }

    public ArgumentsType getArgumentsType() {
        return argumentsType;
    }

    public void setArgumentsType(ArgumentsType argumentsType) {
        this.argumentsType = argumentsType;
    }

    /**
     * Appends through getArguments, so after setArguments the value lands in the caller's list,
     * which must then be non-null and modifiable.
     */
    public void addArgument(Argument value) {
        getArguments().add(value);
    }

    /** One named argument with its values, e.g. APPLET_ARGUMENTS with the keys an applet opens on. */
    public static class Argument {
        private String name;
        private List<String> values = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<String> getValues() {
            return values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }
    }

    public enum ArgumentsType {
        APPLET;

    }
}
