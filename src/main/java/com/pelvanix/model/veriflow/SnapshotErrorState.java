package com.pelvanix.model.veriflow;

public class SnapshotErrorState {
}
