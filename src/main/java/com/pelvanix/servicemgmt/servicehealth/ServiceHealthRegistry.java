package com.pelvanix.servicemgmt.servicehealth;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Locale;

/**
 * The errors the platform's services report: each set error is kept in the config store's key-value
 * store (customer 0 for the platform) under its service, instance and code until it is cleared.
 */
public class ServiceHealthRegistry {

    private static volatile ServiceHealthRegistry instance;

    private final ConfigStore configStore;
    private final ServiceErrorTypes errorTypes;

    private ServiceHealthRegistry(ConfigStore configStore, ServiceErrorTypes errorTypes) {
        this.configStore = configStore;
        this.errorTypes = errorTypes;
    }

    /** @return the registry, created over the store and error types on the first call */
    public static ServiceHealthRegistry instance(ConfigStore configStore, ServiceErrorTypes errorTypes) {
        if (instance == null) {
            synchronized (ServiceHealthRegistry.class) {
                if (instance == null) {
                    instance = new ServiceHealthRegistry(configStore, errorTypes);
                }
            }
        }
        return instance;
    }

    /** @return every error code of every service, described by "service.health.<service>.<code>" */
    public static ServiceErrorTypes getDefaultTypes() {
        ServiceErrorTypes types = new ServiceErrorTypes();
        for (ServiceType serviceType : ServiceType.values()) {
            for (ServiceErrorCode errorCode : ServiceErrorCode.values()) {
                types.add(new ServiceErrorTypes.ErrorType(serviceType, errorCode,
                        ("service.health." + serviceType.name() + "." + errorCode.name()).toLowerCase(Locale.ROOT)));
            }
        }
        return types;
    }

    public ServiceErrorTypes.ErrorType getErrorType(ServiceType serviceType, ServiceErrorCode errorCode) {
        return errorTypes.get(serviceType, errorCode);
    }

    /**
     * Records the error of the service instance, about the entity when one is given, with the message;
     * it expires at expiresAt (ms since epoch) when given, else stays until cleared.
     */
    public void set(ServiceType serviceType, String instanceId, ServiceErrorCode errorCode, int customerId,
            ModelKey entity, String message, Long expiresAt) throws Exception {
        configStore.getKeyValStore().set(customerId, key(serviceType, instanceId, errorCode, entity),
                message == null ? "" : message, expiresAt == null ? Long.MAX_VALUE : expiresAt).get();
    }

    /** Removes the error recorded by {@link #set}. */
    public void clear(ServiceType serviceType, String instanceId, ServiceErrorCode errorCode, int customerId,
            ModelKey entity) throws Exception {
        configStore.getKeyValStore().delete(customerId, key(serviceType, instanceId, errorCode, entity)).get();
    }


    private static String key(ServiceType serviceType, String instanceId, ServiceErrorCode errorCode, ModelKey entity) {
        return "ServiceHealth:" + serviceType + ":" + instanceId + ":" + errorCode
                + (entity == null ? "" : ":" + entity.getKey());
    }
}
