package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class HcxL2Extension extends BaseDataEntity {
    private Reference destL2Network;
    private String gateway;
    private Reference layer3Domain;
    private Reference sourceL2Network;

    public Reference getDestL2Network() {
        return destL2Network;
    }

    public void setDestL2Network(Reference destL2Network) {
        this.destL2Network = destL2Network;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public Reference getSourceL2Network() {
        return sourceL2Network;
    }

    public void setSourceL2Network(Reference sourceL2Network) {
        this.sourceL2Network = sourceL2Network;
    }
}
