package com.pelvanix.query.runner;

public class QueryResultLoader {
}
