package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter tag data object as the collector sends it, read from JSON.
 */
public class TagData {
    private String categoryName;
    private boolean tagName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean getTagName() {
        return tagName;
    }

    public void setTagName(boolean tagName) {
        this.tagName = tagName;
    }
}
