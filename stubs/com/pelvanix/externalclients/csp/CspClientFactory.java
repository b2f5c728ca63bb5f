package com.pelvanix.externalclients.csp;

/** Stand-in: hands out the sign-in service client stand-in for a platform URL. */
public final class CspClientFactory {

    private CspClientFactory() {
    }

    public static CspClient getInstance(String cspUrl) {
        return new CspClient(cspUrl);
    }
}
