// Stand-in for com.vmware.nsx.model.LogicalPortAttachment, a model class of the network manager
// SDK, which no registry serves: a data holder with only the members the project calls; what is set
// is what is read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;

public class LogicalPortAttachment implements StaticStructure {

    private String id;
    private String attachmentType;
    private Structure context;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public Structure getContext() {
        return context;
    }

    public void setContext(Structure context) {
        this.context = context;
    }
}
