package com.pelvanix.common;

public class TimeTracker {
}
