package com.pelvanix.externalclients.csp;

/** What the cloud services platform answers, in its own (JSON) field names. */
public final class CspDto {

    private CspDto() {
    }

    /** The answer to a token request. */
    public static class UserAccessTokenResponse {
        public String access_token;
        public String token_type;
        /** seconds the access token is valid */
        public long expires_in;
        public String refresh_token;
    }
}
