package com.pelvanix.model.utils;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.model.vrni.system.NITenantSystem;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Iterator;

/**
 * Lookups of the product's own objects: its system objects of a customer and its infrastructure
 * nodes.
 */
public final class ModelUtils {
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private ModelUtils() {
    }

    /**
     * @return the customer's system object as stored at the time
     * @throws java.util.NoSuchElementException when the customer has none
     */
    public static NISystem getNISystem(int customerId, long time, ConfigStore configStore) {
        return ConfigStoreUtils.retrieveAllLatestAt(configStore, CANONICAL, ObjectType.NI_SYSTEM.getNumber(),
                NISystem.class, time, customerId).iterator().next();
    }

    /** @return the customer's tenant system object as stored at the time, absent when it has none */
    public static Optional<NITenantSystem> getTenantSystem(int customerId, long time, ConfigStore configStore) {
        Iterator<NITenantSystem> systems = ConfigStoreUtils.retrieveAllLatestAt(configStore, CANONICAL,
                ObjectType.NI_TENANT_SYSTEM.getNumber(), NITenantSystem.class, time, customerId).iterator();
        return systems.hasNext() ? Optional.of(systems.next()) : Optional.absent();
    }

    /** @return the infrastructure node of the key as the session sees it, or null when it is not stored */
    public static InfraNode getInfraNode(IReadSession session, ModelKey nodeMk) {
        IEntity node = Futures.getUnchecked(session.get(nodeMk, CANONICAL));
        return node instanceof InfraNode ? (InfraNode) node : null;
    }

    /**
     * @return the kind of data source an SDM's source id (a data provider id such as "NSXT_m1",
     *         the data source name before the first '_') comes from
     * @throws IllegalArgumentException for a source id that names no supported data source
     */
    public static com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum getDSType(String sdmSourceId) {
        if (sdmSourceId == null) {
            throw new IllegalArgumentException("No data source type in a null source id");
        }
        int sep = sdmSourceId.indexOf('_');
        String name = (sep < 0 ? sdmSourceId : sdmSourceId.substring(0, sep)).trim().toUpperCase(java.util.Locale.ROOT);
        return com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum.valueOf(name);
    }
}
