package com.pelvanix.saasrpc.interfaces;

/** Outcome codes that data providers report in their health reports. */
public enum ERROR_CODE {
    SUCCEEDED,
    FAILED,
    AUTHENTICATION_FAILED,
    CONNECTION_FAILED,
    TIMED_OUT
}
