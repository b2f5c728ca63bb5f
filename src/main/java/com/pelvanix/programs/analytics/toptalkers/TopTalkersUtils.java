/*
 * Builds empty query outputs that carry only a status, a message and parameters, in two shapes: a
 * list-view result set and a job output.
 */
package com.pelvanix.programs.analytics.toptalkers;

import com.google.common.collect.Lists;
import com.pelvanix.computegrid.task.TopTalkersJobOutput;
import com.pelvanix.datacontracts.GroupByUI;
import com.pelvanix.datacontracts.ListViewSearchResultSet;
import com.pelvanix.query.common.QueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopTalkersUtils {

    /**
     * Returns a one-element list whose result set has an empty group-by, with a zero count, a
     * false flag and no entries.
     */
    public static List<ListViewSearchResultSet> getEmptyResultSet(QueryException.Status status, String message, List<String> params) {
        ListViewSearchResultSet rs = new ListViewSearchResultSet();
        rs.setSearchStatus(status.name(), message, params);
        GroupByUI grpBy = new GroupByUI(0L, false, new ArrayList<>(), 0);
        rs.setGroupBy(grpBy);
        return Lists.newArrayList(rs);
    }

    public static TopTalkersJobOutput getEmptyOutput(QueryException.Status status, String message, List<String> params) {
        // A null params list is replaced by an empty list before it is added to the exception.
        TopTalkersJobOutput.QueryException queryException = TopTalkersJobOutput.QueryException.newBuilder()
                .setStatus(status.name())
                .setMessage(message)
                .addAllQueryParams(params == null ? Collections.EMPTY_LIST : params)
                .build();
        return TopTalkersJobOutput.newBuilder()
                .setException(queryException)
                .build();
    }
}
