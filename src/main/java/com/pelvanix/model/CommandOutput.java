package com.pelvanix.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What one command run on an entity (e.g. a CLI command on a host) printed, with the parameters it
 * was run with and whether it failed.
 */
public class CommandOutput {

    private List<KeyValue> commandParams = new ArrayList<>();
    private String output;
    private Boolean commandError;

    public List<KeyValue> getCommandParams() {
        return commandParams;
    }

    public void setCommandParams(List<KeyValue> commandParams) {
        this.commandParams = commandParams;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public Boolean isCommandError() {
        return commandError;
    }

    public void setCommandError(Boolean commandError) {
        this.commandError = commandError;
    }
}
