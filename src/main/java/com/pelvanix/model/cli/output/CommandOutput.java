package com.pelvanix.model.cli.output;

/**
 * The output of a CLI command run on a device of a manager.
 */
public class CommandOutput {

    private String managerId;

    private String commandName;

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }
}
