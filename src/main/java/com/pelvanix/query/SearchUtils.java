package com.pelvanix.query;

public class SearchUtils {

    public static class QueryResult {
    }
}
