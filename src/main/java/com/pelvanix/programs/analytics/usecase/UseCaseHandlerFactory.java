/*
 * Picks an analytics use-case handler from either an intent name or an object type. Every
 * supported value maps to a new SDWanUseCaseHandler built from the same four arguments, and any
 * other value raises IllegalArgumentException.
 */
package com.pelvanix.programs.analytics.usecase;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.analytics.usecase.UseCaseAnalyticsConstants.SDWanConstants;
import com.pelvanix.programs.analytics.usecase.sdwan.SDWanUseCaseHandler;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;

public final class UseCaseHandlerFactory {
    /**
     * Matching ignores case, so "edge_uplink_utilisation" selects the same handler as
     * EDGE_UPLINK_UTILISATION. A null intentType matches nothing and reaches the exception.
     */
    public static IUseCaseHandler getUseCaseHandler(int customerId,
                                                    IReadSession session,
                                                    String intentType,
                                                    Logger logger,
                                                    SearchUtils searchUtils) {
        if (   SDWanConstants.Intent.EDGE_UPLINK_UTILISATION.name().equalsIgnoreCase(intentType)
            || SDWanConstants.Intent.EDGE_UPLINK_PERFORMANCE.name().equalsIgnoreCase(intentType)
            || SDWanConstants.Intent.LINK_METERING.name().equalsIgnoreCase(intentType)
            || SDWanConstants.Intent.APPLICATION_PERFORMANCE.name().equalsIgnoreCase(intentType)
            || SDWanConstants.Intent.APPLICATION_UTILISATION.name().equalsIgnoreCase(intentType) ) {
            return new SDWanUseCaseHandler(customerId, session, logger, searchUtils);
        }

        // The message includes the rejected value, so callers can see which intent had no handler.
        throw new IllegalArgumentException(String.format("No use case handler is present for intentType = %s", intentType));
    }

    public static IUseCaseHandler getUseCaseHandler(int customerId,
                                                    IReadSession session,
                                                    ObjectType ot,
                                                    Logger logger,
                                                    SearchUtils searchUtils) {
        // A null ot makes the enum switch throw NullPointerException before any case is checked,
        // unlike the string overload.
        switch(ot) {
            case VELOCLOUD_EDGE:
            case VELOCLOUD_LINK:
            case VELOCLOUD_ENTERPRISE:
            case VELOCLOUD_EDGE_DESTINATION_SERVICE:
            case VELOCLOUD_LINK_APPLICATION:
                // The five cases fall through to one return, and each call builds a fresh handler.
                return new SDWanUseCaseHandler(customerId, session, logger, searchUtils);
            default:
                throw new IllegalArgumentException(String.format("No use case handler is present for ObjectType = %s", ot));
        }
    }
}
