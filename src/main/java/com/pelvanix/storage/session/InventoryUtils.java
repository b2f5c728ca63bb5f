package com.pelvanix.storage.session;

/**
 * Inventory helpers of a store program, working on the program's session.
 */
public class InventoryUtils {

    private final ISession session;

    public InventoryUtils(ISession session) {
        this.session = session;
    }
}
