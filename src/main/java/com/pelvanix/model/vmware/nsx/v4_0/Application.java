/*
 * Holds an NSX application: its identity fields objectId, objectTypeName and revision, its scope
 * and type, the layer, an inheritance flag kept as text, a universal flag and a client handle. It
 * also holds a nested Element carrying the application protocol, an app guid name and a value.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical application as the programs store it in the config store.
 */
public class Application extends BaseDataEntity {
    private String clientHandle;
    /**
     * Null until setElement is called; no default Element is created.
     */
    private Element element;
    /**
     * Kept as a String, not a boolean, so whatever text is stored comes back unchanged; nothing
     * here parses it.
     */
    private String inheritanceAllowed;
    /**
     * A boxed Boolean, unlike revision, so a missing flag stays null; isIsUniversal returns that
     * null, and unboxing it in a condition throws NullPointerException.
     */
    private Boolean isUniversal;
    private String layer;
    private String objectId;
    private String objectTypeName;
    /**
     * A primitive long, so an unset revision reads as 0 and cannot be told apart from a real
     * revision 0.
     */
    private long revision;
    private Scope scope;
    private Type type;

    public String getClientHandle() {
        return clientHandle;
    }

    public void setClientHandle(String clientHandle) {
        this.clientHandle = clientHandle;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public String getInheritanceAllowed() {
        return inheritanceAllowed;
    }

    public void setInheritanceAllowed(String inheritanceAllowed) {
        this.inheritanceAllowed = inheritanceAllowed;
    }

    public Boolean isIsUniversal() {
        return isUniversal;
    }

    public void setIsUniversal(Boolean isUniversal) {
        this.isUniversal = isUniversal;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectTypeName() {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        this.objectTypeName = objectTypeName;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The NSX element object as the collector sends it, read from JSON.
     */
    public static class Element {
        private String appGuidName;
        private String applicationProtocol;
        private String value;

        public String getAppGuidName() {
            return appGuidName;
        }

        public void setAppGuidName(String appGuidName) {
            this.appGuidName = appGuidName;
        }

        public String getApplicationProtocol() {
            return applicationProtocol;
        }

        public void setApplicationProtocol(String applicationProtocol) {
            this.applicationProtocol = applicationProtocol;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
