package com.pelvanix.model.vmware.vcenter;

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
