/*
 * A plain holder of four strings (type, status, reason and message) with no entity base class.
 * KubernetesNode keeps a list of them.
 */
package com.pelvanix.model.core.kubernetes;

/**
 * A condition, as part of the model.
 */
public class Condition {
    private String message;
    private String reason;

    private String type;
    /**
     * Stored as free text, so values are not limited to any fixed set.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
