package com.pelvanix.storage.flowstore;

public class IpTagsHelper {
}
