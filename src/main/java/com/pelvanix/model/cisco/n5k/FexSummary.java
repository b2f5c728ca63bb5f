/*
 * Holds the summary fields of one fabric extender as plain text, each reached through a matching
 * getter and setter pair with no checks, conversion or defaults.
 */
package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class FexSummary {
    private String chasSer;
    private String chasVendor;
    private String fexDescr;
    private String fexModel;
    /**
     * The number is kept as a String, so any ordering or equality on it is textual: by
     * String.compareTo "100" sorts before "99", and "0100" does not equal "100".
     */
    private String fexNumber;
    private String fexSer;

    public String getChasSer() {
        return chasSer;
    }

    public void setChasSer(String chasSer) {
        this.chasSer = chasSer;
    }

    public String getChasVendor() {
        return chasVendor;
    }

    public void setChasVendor(String chasVendor) {
        this.chasVendor = chasVendor;
    }

    public String getFexDescr() {
        return fexDescr;
    }

    public void setFexDescr(String fexDescr) {
        this.fexDescr = fexDescr;
    }

    public String getFexModel() {
        return fexModel;
    }

    public void setFexModel(String fexModel) {
        this.fexModel = fexModel;
    }

    public String getFexNumber() {
        return fexNumber;
    }

    public void setFexNumber(String fexNumber) {
        this.fexNumber = fexNumber;
    }

    public String getFexSer() {
        return fexSer;
    }

    public void setFexSer(String fexSer) {
        this.fexSer = fexSer;
    }
}
