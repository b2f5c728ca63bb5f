package com.pelvanix.model.cli.output;

/**
 * A device CLI output object as the collector sends it (read from JSON).
 */
public class CLIType {
}
