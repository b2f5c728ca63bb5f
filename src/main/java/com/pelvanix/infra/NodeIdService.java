package com.pelvanix.infra;

public class NodeIdService {
}
