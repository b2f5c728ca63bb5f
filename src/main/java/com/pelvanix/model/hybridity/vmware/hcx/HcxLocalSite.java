package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical hcx local site as the programs store it in the config store.
 */
public class HcxLocalSite extends BaseDataEntity {
    private List<Reference> computeManagers = new ArrayList<>();
    private String endpointId;
    private List<Reference> remoteSites = new ArrayList<>();

    public List<Reference> getComputeManagers() {
        return computeManagers;
    }

    public void setComputeManagers(List<Reference> computeManagers) {
        this.computeManagers = computeManagers;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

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
