/*
 * Publishes an entity by POSTing it to the receiver path under a configured base URL with Spring's
 * RestTemplate, optionally adding a bearer token. publish builds the URL and delegates to call.
 * call adds the authorization header, performs the exchange and turns a non-2xx status into an
 * exception, so failures reach the caller as thrown exceptions.
 */
package com.pelvanix.programs.publish;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.programs.publish.model.BaseEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Handles the publishing of entities
 */
public class RICSEntityPublisher implements EntityPublisher {
    private static final Logger logger = LoggerFactory.getLogger(RICSEntityPublisher.class);
    public static final String RICS_NI_RECEIVER_SVC_LINK = "/bourne/receivers/ni";
    public static final String AUTHORIZATION_HEADER = "authorization";
    public static final String AUTH_TOKEN_PREFIX = "Bearer ";
    private final String baseURL;
    private final RestTemplate restClient;
    private final boolean authRequired;
    /**
     * Read only when authRequired is true, so it may be null otherwise.
     */
    private final CspServiceTokenRefresher tokenRefresher;

    public RICSEntityPublisher(String baseURL, boolean authRequired, CspServiceTokenRefresher tokenRefresher) {
        Preconditions.checkArgument(NullOrEmpty.isFalse(baseURL), "base URL empty");

        this.baseURL = baseURL;
        logger.info("Base URL {}", baseURL);
        this.restClient = new RestTemplate();
        this.authRequired = authRequired;
        this.tokenRefresher = tokenRefresher;
    }

    @Override public Object publish(BaseEntity entity) {
        // With a base URL of B, the target is B/bourne/receivers/ni.
        String url = baseURL + RICS_NI_RECEIVER_SVC_LINK;

        logger.info("Publishing entity to RICS URL {} entity {}", url, entity.getEntityId());

        ResponseEntity<Object> response = call(HttpMethod.POST, url, entity, new ParameterizedTypeReference<Object>() {});
        return response.getBody();
    }

    private <T, R> ResponseEntity<R> call(HttpMethod method, String url, T in, ParameterizedTypeReference<R> out) {
        HttpHeaders httpHeaders = new HttpHeaders();

        if (authRequired) {
            // A token is fetched on every call, and a null token aborts the request before
            // anything is sent.
            String authToken = tokenRefresher.getToken();

            if (authToken == null) {
                throw new RuntimeException("CSP Service Token is null");
            }
            httpHeaders.add(AUTHORIZATION_HEADER, AUTH_TOKEN_PREFIX + authToken);
        }
        HttpEntity<T> request = new HttpEntity<>(in, httpHeaders);

        ResponseEntity<R> response = this.restClient.exchange(url, method, request, out);

        HttpStatus status = response.getStatusCode();

        // RestTemplate's default error handler already throws for 4xx and 5xx responses, so this
        // check catches the remaining non-2xx codes, such as 3xx.
        if (!status.is2xxSuccessful()) {
            throw new RuntimeException(url + " returned " + status.value());
        }
        return response;
    }
}
