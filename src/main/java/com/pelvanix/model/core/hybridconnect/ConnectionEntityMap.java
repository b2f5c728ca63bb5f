/*
 * A BaseDataEntity that holds an ordered list of ConnectionEntityInfo entries.
 */
package com.pelvanix.model.core.hybridconnect;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: connection entity map.
 */
public class ConnectionEntityMap extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.hybridconnect.ConnectionEntityMap.config";

    private List<ConnectionEntityInfo> connectionEntityInfos = new ArrayList<>();

    public List<ConnectionEntityInfo> getConnectionEntityInfos() {
        return connectionEntityInfos;
    }

    public void setConnectionEntityInfos(List<ConnectionEntityInfo> connectionEntityInfos) {
        this.connectionEntityInfos = connectionEntityInfos;
    }

    /**
     * Appends through getConnectionEntityInfos, so duplicates are kept and order is preserved. If
     * setConnectionEntityInfos(null) has left a null list, this throws NullPointerException.
     */
    public void addConnectionEntityInfo(ConnectionEntityInfo value) {
        getConnectionEntityInfos().add(value);
    }
}
