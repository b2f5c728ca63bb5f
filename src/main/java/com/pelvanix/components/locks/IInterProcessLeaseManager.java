package com.pelvanix.components.locks;

public interface IInterProcessLeaseManager {
}
