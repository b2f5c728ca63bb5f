package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical Azure object of the config store.
 */
public class AzureVirtualNetwork extends BaseDataEntity {
    private List<IpAddress> addressSpaces = new ArrayList<>();
    private List<Reference> peerCloudNetworks = new ArrayList<>();

    public List<IpAddress> getAddressSpaces() {
        return addressSpaces;
    }

    public void setAddressSpaces(List<IpAddress> addressSpaces) {
        this.addressSpaces = addressSpaces;
    }

    public List<Reference> getPeerCloudNetworks() {
        return peerCloudNetworks;
    }

    public void setPeerCloudNetworks(List<Reference> peerCloudNetworks) {
        this.peerCloudNetworks = peerCloudNetworks;
    }
}
