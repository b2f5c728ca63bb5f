package com.pelvanix.deployment;

public class PlatformLimits {
}
