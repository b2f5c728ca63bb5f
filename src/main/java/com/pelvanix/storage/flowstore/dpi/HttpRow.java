package com.pelvanix.storage.flowstore.dpi;

public class HttpRow {
}
