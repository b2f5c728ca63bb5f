package com.pelvanix.externalclients.csp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Client of the cloud services platform that issues the service's access tokens: its URL is the
 * token endpoint, which trades a refresh token for an access token (OAuth 2.0 refresh grant).
 */
public class CspClient {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String tokenUrl;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    public CspClient(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getUrl() {
        return tokenUrl;
    }

    /**
     * @return the access token the platform issues for the refresh token
     * @throws IOException when the platform cannot be reached or refuses the token
     */
    public CspDto.UserAccessTokenResponse loginWithRefreshToken(String refreshToken)
            throws IOException, InterruptedException {
        String form = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Token request to " + tokenUrl + " failed with status " + response.statusCode());
        }
        return MAPPER.readValue(response.body(), CspDto.UserAccessTokenResponse.class);
    }
}
