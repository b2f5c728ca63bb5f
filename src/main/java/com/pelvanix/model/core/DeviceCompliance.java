/*
 * Collects access-configuration findings for a device as five lists of names and one flag for a
 * default password. The lists cover accounts with no password, accounts whose password shows in
 * plain text, and unprotected VTY, console and auxiliary ports. Each list starts empty and, as a
 * plain ArrayList, keeps order and duplicates. The getters hand out the live lists, so callers add
 * findings to them directly, while the setters replace a list whole.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A device compliance, as part of the model: the weaknesses of a device's access configuration
 * (as the path-verification device model reports them).
 */
public class DeviceCompliance {
    /**
     * An empty list means nothing was recorded, and this class does not tell that apart from a
     * device checked and found clean.
     */
    private List<String> accountsNotPasswordProtected = new ArrayList<>();
    private List<String> accountPasswordsVisibleInPlainText = new ArrayList<>();
    /**
     * Primitive, so a report that never sets it reads false, the same as a device checked and
     * found without a default password.
     */
    private boolean defaultPasswordUsed;
    private List<String> vtyPortsNotProtected = new ArrayList<>();
    private List<String> consolePortsNotProtected = new ArrayList<>();
    private List<String> auxiliaryPortsNotProtected = new ArrayList<>();

    public List<String> getAccountsNotPasswordProtected() {
        return accountsNotPasswordProtected;
    }

    public void setAccountsNotPasswordProtected(List<String> accountsNotPasswordProtected) {
        this.accountsNotPasswordProtected = accountsNotPasswordProtected;
    }

    public List<String> getAccountPasswordsVisibleInPlainText() {
        return accountPasswordsVisibleInPlainText;
    }

    public void setAccountPasswordsVisibleInPlainText(List<String> accountPasswordsVisibleInPlainText) {
        this.accountPasswordsVisibleInPlainText = accountPasswordsVisibleInPlainText;
    }

    public boolean isDefaultPasswordUsed() {
        return defaultPasswordUsed;
    }

    public void setDefaultPasswordUsed(boolean defaultPasswordUsed) {
        this.defaultPasswordUsed = defaultPasswordUsed;
    }

    public List<String> getVtyPortsNotProtected() {
        return vtyPortsNotProtected;
    }

    public void setVtyPortsNotProtected(List<String> vtyPortsNotProtected) {
        this.vtyPortsNotProtected = vtyPortsNotProtected;
    }

    public List<String> getConsolePortsNotProtected() {
        return consolePortsNotProtected;
    }

    public void setConsolePortsNotProtected(List<String> consolePortsNotProtected) {
        this.consolePortsNotProtected = consolePortsNotProtected;
    }

    public List<String> getAuxiliaryPortsNotProtected() {
        return auxiliaryPortsNotProtected;
    }

    public void setAuxiliaryPortsNotProtected(List<String> auxiliaryPortsNotProtected) {
        this.auxiliaryPortsNotProtected = auxiliaryPortsNotProtected;
    }
}
