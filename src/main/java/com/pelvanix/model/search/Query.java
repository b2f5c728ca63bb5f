package com.pelvanix.model.search;

public class Query {
}
