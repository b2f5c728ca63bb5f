/*
 * Four optional strings of contact details: name, phone, mobile and email. Each is null until set
 * and is stored as given, with no format check. It is a plain bean with a getter and setter per
 * field.
 */
package com.pelvanix.model.core;

/**
 * A contact detail, as part of the model.
 */
public class ContactDetail {
    private String contactPhone;
    private String contactName;
    private String contactMobile;
    /**
     * Any string is accepted, the empty one included.
     */
    private String contactEmail;

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public void setContactMobile(String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }
}
