package com.pelvanix.model;

public class CommandOutput {
}
