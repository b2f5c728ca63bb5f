package com.pelvanix.query.common;

public class EsQueryIndex {
}
