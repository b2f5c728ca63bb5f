/*
 * Service error codes, which ServiceErrorTypes uses to key each service's error descriptions.
 */
package com.pelvanix.servicemgmt.servicehealth;

public enum ServiceErrorCode {
    INDEXER_LAG,
    INDEXING_ABORTED
}
