package com.pelvanix.datacontracts.appsuggestion;

/**
 * One scope of a membership property check: a search and the object type (number) it returns.
 */
public class ScopeItem {

    public String search;
    public int objectType;

    @Override
    public String toString() {
        return "ScopeItem{search=" + search + ", objectType=" + objectType + "}";
    }
}
