package com.pelvanix.externalclients.csp;

public class CspClient {
}
