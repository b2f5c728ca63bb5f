package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class DcxVIf {
    private Long id;
    private String operState;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOperState() {
        return operState;
    }

    public void setOperState(String operState) {
        this.operState = operState;
    }
}
