/*
 * Exception declared by the property mapper's getRawValues to report a stale group cache; its
 * message fills two %d placeholders with the cid and last refresh time.
 */
package com.pelvanix.plan2;

import com.pelvanix.i18n.vip.exception.I18nException;

public class StaleArkinGroupCacheException extends I18nException {
    private static String msgTmpl = "Arkin group cache for cid %d is too stale. Last refresh" +
        " happened at %d";

    public StaleArkinGroupCacheException(int cid, long lastRefreshTime) {
        super(String.format(msgTmpl, cid, lastRefreshTime));
    }
}
