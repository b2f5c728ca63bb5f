package com.pelvanix.query.runner;

public interface DocIds {
}
