package com.pelvanix.model.utils;

public class NoCacheEntitySource {
}
