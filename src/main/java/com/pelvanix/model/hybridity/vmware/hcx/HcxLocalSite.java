package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical hcx local site as the programs store it in the config store.
 */
public class HcxLocalSite extends HcxSite {
    private List<Reference> remoteSites = new ArrayList<>();

    public List<Reference> getRemoteSites() {
        return remoteSites;
    }

    public void setRemoteSites(List<Reference> remoteSites) {
        this.remoteSites = remoteSites;
    }

    public void addRemoteSite(Reference value) {
        if (!getRemoteSites().contains(value)) {
            getRemoteSites().add(value);
        }
    }
}
