package com.pelvanix.common.maintenance;

import com.pelvanix.storage.config.ConfigStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings of the deployment kept in the system key-value store (customer 0). The credentials of
 * the cloud services platform are kept encrypted: AES-GCM with the base64 key stored under
 * CSP_CREDENTIALS_KEY_KEY; the stored value is base64(12-byte IV + cipher text) of "id:secret".
 */
public final class NIDeploymentSettingsUtils {

    public static final String CSP_CREDENTIALS_KEY_KEY = "csp_credentials_encryption_key";
    static final int IV_LENGTH = 12;
    static final int TAG_BITS = 128;

    private NIDeploymentSettingsUtils() {
    }

    /**
     * @return (id, secret) of the stored credentials, or null when the key is missing or the value
     * does not decrypt to "id:secret"
     */
    public static Pair<String, String> decryptCspAuthCredentials(String storedCredentials,
            ConfigStore.KeyValueStore keyValueStore) {
        try {
            String key = keyValueStore.get(0, CSP_CREDENTIALS_KEY_KEY).get();
            if (key == null) {
                return null;
            }
            ByteBuffer stored = ByteBuffer.wrap(Base64.getDecoder().decode(storedCredentials));
            byte[] iv = new byte[IV_LENGTH];
            stored.get(iv);
            byte[] cipherText = new byte[stored.remaining()];
            stored.get(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            String plain = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
            int colon = plain.indexOf(':');
            return colon < 0 ? null : Pair.of(plain.substring(0, colon), plain.substring(colon + 1));
        } catch (Exception e) {
            return null;
        }
    }
}
