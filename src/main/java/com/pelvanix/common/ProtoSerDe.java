package com.pelvanix.common;

public class ProtoSerDe {
}
