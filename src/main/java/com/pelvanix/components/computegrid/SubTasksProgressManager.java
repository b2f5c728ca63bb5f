package com.pelvanix.components.computegrid;

public class SubTasksProgressManager {
}
