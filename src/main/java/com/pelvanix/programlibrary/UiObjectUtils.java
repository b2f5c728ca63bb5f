/*
 * Turns document time spans and status into VersionUI values, treating an end time of -1 as
 * open-ended.
 */
package com.pelvanix.programlibrary;

import com.pelvanix.datacontracts.VersionUI;
import com.pelvanix.model.datamodel.SearchFields;
import com.pelvanix.query.runner.DocumentId;

public class UiObjectUtils {

    public static VersionUI getVersion(DocumentId documentId) {
        return getVersion(documentId.getStartTs(), documentId.getEndTs(), documentId.getStatus());
    }

    public static VersionUI getVersion(long startTs, long endTs, SearchFields.STATUS status) {
        // An end of -1 becomes null. A CLOSED status with end 900 sets both end fields to 900; any
        // other status leaves the last one null.
        Long longEndTs = endTs == -1 ? null : endTs;
        return new VersionUI(null, startTs, longEndTs, status == SearchFields.STATUS.CLOSED ? longEndTs : null);
    }
}
