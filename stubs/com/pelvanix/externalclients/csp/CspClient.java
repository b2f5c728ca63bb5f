package com.pelvanix.externalclients.csp;

import java.io.IOException;

/**
 * Stand-in for the client of the cloud services platform, the sign-in service that issues the
 * service's access tokens. The sign-in service is not part of this build: every token request is
 * refused, so the token refresher has no token to hand out.
 */
public class CspClient {

    private final String url;

    public CspClient(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** @throws IOException always: there is no sign-in service to ask */
    public CspDto.UserAccessTokenResponse loginWithRefreshToken(String refreshToken) throws IOException {
        throw new IOException("No sign-in service in this build: token request to " + url + " refused");
    }
}
