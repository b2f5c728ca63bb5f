package com.pelvanix.model;

public class MkDOUtils {
}
