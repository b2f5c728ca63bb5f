package com.pelvanix.model.cli.output;

import com.pelvanix.common.KeyValueDO;

/**
 * A device CLI output object as the collector sends it (read from JSON).
 */
public class Output {
    private KeyValueDO commandParams;
    private String output;

    public KeyValueDO getCommandParams() {
        return commandParams;
    }

    public void setCommandParams(KeyValueDO commandParams) {
        this.commandParams = commandParams;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
