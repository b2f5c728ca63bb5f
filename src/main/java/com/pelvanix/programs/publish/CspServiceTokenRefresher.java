/*
 * Supplies a CSP access token for the service by logging in through a CspClient and caching the
 * login response for a fixed number of minutes. The constructor wraps the login lambda in Guava's
 * memoizeWithExpiration, so no login happens until the first getToken call, and later calls in the
 * same window reuse the cached response. Each attempt first reads the CSP url, the credentials and
 * the service org link from the config store's key-value store. If any of these is missing or
 * unreadable, the attempt yields null.
 */
package com.pelvanix.programs.publish;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.pelvanix.common.maintenance.NIDeploymentSettingsUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.externalclients.csp.CspClient;
import com.pelvanix.externalclients.csp.CspClientFactory;
import com.pelvanix.externalclients.csp.CspDto;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CspServiceTokenRefresher {
    private final static Logger logger = LoggerFactory.getLogger(CspServiceTokenRefresher.class);
    // Default token expiry time in minutes.
    public static final int DEFAULT_EXPIRY_TIME_IN_MINUTES = 10;
    // Configstore holding the CSP credentials for the current service.
    private final ConfigStore configStore;
    // Token expiry time
    private int expiryTimeInMinutes;
    // Supplier of the CSP access token, memoized until expiry.
    private final Supplier<CspDto.UserAccessTokenResponse> tokenSupplier;

    public CspServiceTokenRefresher(int expiryTimeInMinutes, ConfigStore configStore) {
        Preconditions.checkNotNull(configStore);
        this.configStore = configStore;
        // A zero or negative expiry falls back to the 10-minute default, since
        // Guava's memoizeWithExpiration rejects any duration that is not positive.
        if (expiryTimeInMinutes <= 0) {
            this.expiryTimeInMinutes = DEFAULT_EXPIRY_TIME_IN_MINUTES;
        } else {
            this.expiryTimeInMinutes = expiryTimeInMinutes;
        }

        // A null from a failed attempt is memoized like a real response, so getToken keeps
        // returning null until the window ends and the next call retries.
        tokenSupplier = Suppliers.memoizeWithExpiration(
                getVerifier(),
                this.expiryTimeInMinutes,
                TimeUnit.MINUTES);
    }

    private Supplier<CspDto.UserAccessTokenResponse> getVerifier() {
        return () -> {
            try {
                Pair<String, String> credentials = getCspAuthCredentials();
                CspClient cspClient = getCspClient();
                Optional<String> serviceOrgLink = getServiceOrgLink();

                // Any missing input ends the attempt before a login call is made.
                if (null == credentials || null == cspClient || !serviceOrgLink.isPresent()) {
                    return null;
                }

                String refreshToken = "fake-csp-token";
                CspDto.UserAccessTokenResponse loginResp = cspClient.loginWithRefreshToken(refreshToken);

                return loginResp;

            } catch (Exception e) {
                // Lookup and login failures become a null result instead of propagating to
                // getToken's caller.
                logger.error("Refreshing token Failed {}", e);
            }
            return null;
        };
    }


    /**
     * Returns the cached response's access_token, or null when the latest attempt produced no
     * response.
     */
    public String getToken() {
        CspDto.UserAccessTokenResponse tokenResponse = tokenSupplier.get();
        if (tokenResponse != null) {
            return tokenResponse.access_token;
        }
        return null;
    }


    private CspClient getCspClient() {
        String cspUrl = null;
        try {
            // A failed read leaves cspUrl null, and the check below then turns that into a null
            // client.
            cspUrl = configStore.getKeyValStore().get(0, CommonUtils.getCspUrlKey()).get();
        } catch (Exception e) {
            logger.warn("Failed getting CSP url from DB:{}", e.getMessage());
        }
        if (!NullOrEmpty.isFalse(cspUrl, true)) {
            return null;
        }
        return CspClientFactory.getInstance(cspUrl);

    }

    @VisibleForTesting
    Pair<String, String> getCspAuthCredentials() {
        String storedCredStr = null;
        try {
            storedCredStr = configStore.getKeyValStore().get(0, CommonUtils.getCspCredentialsKey()).get();
        } catch (Exception e) {
            logger.error("Failed getting credentials", e);
        }
        if (storedCredStr != null) {
            // The stored string is decrypted with the same key-value store; a missing entry or a
            // failed read gives null instead.
            return NIDeploymentSettingsUtils.decryptCspAuthCredentials(storedCredStr, configStore.getKeyValStore());
        }
        return null;
    }

    private Optional<String> getServiceOrgLink() {
        try {
            String orgLink = configStore.getKeyValStore().get(0, CommonUtils.getNIServiceOrgLinkKey()).get();
            // A null org link makes Optional.of throw, and the catch turns that into an empty
            // result, the same as a failed read.
            return Optional.of(orgLink);
        } catch (Exception e) {
            logger.error("Failed getting ni service org id.", e);
        }
        return Optional.empty();
    }

}
