package com.pelvanix.model.cli.output;

public class CLIType {
}
