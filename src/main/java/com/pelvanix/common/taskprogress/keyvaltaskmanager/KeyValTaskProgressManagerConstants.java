package com.pelvanix.common.taskprogress.keyvaltaskmanager;

/** Names of the tasks whose progress is kept in the key-value store. */
public final class KeyValTaskProgressManagerConstants {

    private KeyValTaskProgressManagerConstants() {
    }

    public enum Tasks {
        APP_BULK_SAVE,
        APP_BULK_UPDATE,
        APP_BULK_DELETE,
        FILTER_APPS
    }
}
