package com.pelvanix.i18n.vip;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages. A message is looked up by key in the component's resource bundle for the
 * locale; a key the bundle lacks (or a component with no bundle) is its own message, so English
 * keys read as they are. Arguments fill the message's {0}, {1}, ... places.
 *
 * <p>A JSON key carries a key with its arguments, for a message to be localized later (e.g. by the
 * receiver of an exception): {"key": "...", "args": ["...", ...]}.
 */
public final class I18nUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private I18nUtil() {
    }

    public static String getMessage(Locale locale, I18nComponent component, String key, Object... args) {
        String pattern = key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(component.getBundleName(), locale);
            if (key != null && bundle.containsKey(key)) {
                pattern = bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // no bundle of the component: the key is the message
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    public static String getMessage(I18nComponent component, String key, Object... args) {
        return getMessage(LocaleUtility.getLocale(), component, key, args);
    }

    /** @return the JSON key of the key and its arguments (as strings) */
    public static String getJsonKey(String key, Object... args) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("key", key);
        ArrayNode array = node.putArray("args");
        if (args != null) {
            for (Object arg : args) {
                array.add(String.valueOf(arg));
            }
        }
        return node.toString();
    }

    /**
     * @return the message of a JSON key (see getJsonKey) or, for any other text, of the text as a key
     */
    public static String getMixedKeyMessage(I18nComponent component, String mixedKey) {
        return getMixedKeyMessage(LocaleUtility.getLocale(), component, mixedKey);
    }

    /** The same as getMixedKeyMessage(component, mixedKey) in the locale given. */
    public static String getMixedKeyMessage(Locale locale, I18nComponent component, String mixedKey) {
        if (mixedKey != null && mixedKey.trim().startsWith("{")) {
            try {
                JsonNode node = MAPPER.readTree(mixedKey);
                if (node.has("key")) {
                    List<Object> args = new ArrayList<>();
                    for (JsonNode arg : node.path("args")) {
                        args.add(arg.asText());
                    }
                    return getMessage(locale, component, node.get("key").asText(), args.toArray());
                }
            } catch (IOException e) {
                // not a JSON key: taken as a key below
            }
        }
        return getMessage(locale, component, mixedKey);
    }
}
