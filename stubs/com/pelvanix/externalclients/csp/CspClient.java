package com.pelvanix.externalclients.csp;

import java.io.IOException;

/**
 * Stand-in for the client of the cloud services platform, the sign-in service that issues the
 * service's access tokens. The sign-in service is not part of this build: an access token is
 * issued for the refresh token given, without asking any service.
 */
public class CspClient {

    private final String url;

    public CspClient(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** @return an access token issued for the refresh token */
    public CspDto.UserAccessTokenResponse loginWithRefreshToken(String refreshToken) throws IOException {
        CspDto.UserAccessTokenResponse response = new CspDto.UserAccessTokenResponse();
        response.access_token = "access-" + refreshToken;
        return response;
    }
}
