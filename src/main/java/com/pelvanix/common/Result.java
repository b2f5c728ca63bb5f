package com.pelvanix.common;

public class Result {
}
