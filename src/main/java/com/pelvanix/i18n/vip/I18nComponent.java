package com.pelvanix.i18n.vip;

/** The message bundles of the product: each component's messages live in its own bundle. */
public enum I18nComponent {
    EVENT_INFOS("i18n.event_infos"),
    EXCEPT_MESGS("i18n.except_mesgs"),
    PROGRESS_MSGS("i18n.progress_msgs"),
    RESP_MESGS("i18n.resp_mesgs");

    private final String bundleName;

    I18nComponent(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleName() {
        return bundleName;
    }
}
