package com.pelvanix.query;

public class SearchBasedEntityProvider {
}
