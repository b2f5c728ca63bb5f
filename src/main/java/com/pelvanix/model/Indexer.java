package com.pelvanix.model;

public class Indexer {
}
