package com.pelvanix.externalclients.csp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One client per platform URL. */
public final class CspClientFactory {

    private static final Map<String, CspClient> CLIENTS = new ConcurrentHashMap<>();

    private CspClientFactory() {
    }

    public static CspClient getInstance(String cspUrl) {
        return CLIENTS.computeIfAbsent(cspUrl, CspClient::new);
    }
}
