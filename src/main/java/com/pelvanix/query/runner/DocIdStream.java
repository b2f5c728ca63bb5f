package com.pelvanix.query.runner;

public interface DocIdStream {
}
