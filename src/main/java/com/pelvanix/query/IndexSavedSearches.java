package com.pelvanix.query;

public class IndexSavedSearches {
}
