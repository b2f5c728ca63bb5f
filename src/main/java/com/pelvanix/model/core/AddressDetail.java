/*
 * A plain value holder for a postal and geographic address rather than a config-store entity: it
 * does not extend BaseDataEntity and has no ENTITY_TYPE. Every field is a String and is null until
 * set.
 */
package com.pelvanix.model.core;

/**
 * A address detail, as part of the model.
 */
public class AddressDetail {
    /**
     * Timezone and locale are free text with no format check.
     */
    private String timezone;
    private String locale;
    private String streetAddress;
    private String state;
    private String postalCode;
    /**
     * Coordinates are kept as text; nothing here parses them or checks their range, so a latitude
     * of "200" is stored as given.
     */
    private String longitude;
    private String latitude;
    private String country;
    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
