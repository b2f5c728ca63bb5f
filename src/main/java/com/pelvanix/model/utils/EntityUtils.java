package com.pelvanix.model.utils;

public class EntityUtils {
}
