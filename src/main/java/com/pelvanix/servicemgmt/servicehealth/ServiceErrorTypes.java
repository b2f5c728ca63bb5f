package com.pelvanix.servicemgmt.servicehealth;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** The errors a service can report, each with the i18n key of its description. */
public class ServiceErrorTypes {

    /** One error of a service. */
    public static class ErrorType {
        private final ServiceType serviceType;
        private final ServiceErrorCode errorCode;
        private final String description;

        public ErrorType(ServiceType serviceType, ServiceErrorCode errorCode, String description) {
            this.serviceType = serviceType;
            this.errorCode = errorCode;
            this.description = description;
        }

        public ServiceType getServiceType() {
            return serviceType;
        }

        public ServiceErrorCode getErrorCode() {
            return errorCode;
        }

        /** @return the i18n key of the description, e.g. "service.health.indexer.indexing_aborted" */
        public String getDescription() {
            return description;
        }
    }

    private final Map<ServiceType, Map<ServiceErrorCode, ErrorType>> types = new EnumMap<>(ServiceType.class);

    public void add(ErrorType errorType) {
        types.computeIfAbsent(errorType.getServiceType(), t -> new EnumMap<>(ServiceErrorCode.class))
                .put(errorType.getErrorCode(), errorType);
    }

    /** @return the error of the service with the code, or null when the service has none */
    public ErrorType get(ServiceType serviceType, ServiceErrorCode errorCode) {
        return types.getOrDefault(serviceType, Collections.emptyMap()).get(errorCode);
    }
}
