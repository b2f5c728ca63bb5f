package com.pelvanix.resourcemanager;

public class ResourceManager {
}
