package com.pelvanix.datacontracts.appexport.hcx;

import java.util.List;

/**
 * A local HCX (source) paired with the remote HCXs (destinations) it can migrate to.
 */
public class HcxSitePairing {

    private HcxDef srcHcx;
    private List<HcxDef> destHcx;

    public HcxDef getSrcHcx() {
        return srcHcx;
    }

    public void setSrcHcx(HcxDef srcHcx) {
        this.srcHcx = srcHcx;
    }

    public List<HcxDef> getDestHcx() {
        return destHcx;
    }

    public void setDestHcx(List<HcxDef> destHcx) {
        this.destHcx = destHcx;
    }

}
