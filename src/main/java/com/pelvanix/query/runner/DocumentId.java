package com.pelvanix.query.runner;

public class DocumentId {
}
