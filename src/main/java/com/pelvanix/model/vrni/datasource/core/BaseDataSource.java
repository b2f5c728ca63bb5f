package com.pelvanix.model.vrni.datasource.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A data source the product collects from (a manager, switch or service): whether collection from
 * it is on, and the proxy node that collects it.
 */
public class BaseDataSource extends BaseDataEntity {
    private Boolean enabled;
    private Reference proxyNode;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Reference getProxyNode() {
        return proxyNode;
    }

    public void setProxyNode(Reference proxyNode) {
        this.proxyNode = proxyNode;
    }
}
