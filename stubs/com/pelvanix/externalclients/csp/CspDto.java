package com.pelvanix.externalclients.csp;

/** Stand-in for the sign-in service's answers: the access token answer the refresher reads. */
public final class CspDto {

    private CspDto() {
    }

    /** The answer to a token request. */
    public static class UserAccessTokenResponse {
        public String access_token;
    }
}
