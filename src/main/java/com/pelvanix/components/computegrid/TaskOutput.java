package com.pelvanix.components.computegrid;

public class TaskOutput {
}
