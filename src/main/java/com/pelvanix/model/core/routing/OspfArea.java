package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.Authentication;

/**
 * A ospf area, as part of the model.
 */
public class OspfArea {
    private Integer areaId;
    private String type;
    private Authentication authentication;

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    /** @return the kind of area (e.g. normal or nssa), as the manager names it */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
