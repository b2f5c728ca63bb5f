package com.pelvanix.storage.flowstore.dpi;

public class CHRow {
}
