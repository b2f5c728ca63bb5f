package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter tag data object as the collector sends it, read from JSON.
 */
public class TagData {
    private String categoryName;
    private String tagName;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
