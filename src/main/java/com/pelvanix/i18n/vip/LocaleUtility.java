package com.pelvanix.i18n.vip;

import java.util.Locale;

/** The locale messages are given in: the process's default. */
public final class LocaleUtility {

    private LocaleUtility() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
