/*
 * Checks how UpdateStatus.mergeGroupStatus folds a collection of statuses into a single status.
 */
package com.pelvanix.datacontracts.application;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * How the statuses of tiers merge into the status of their application.
 */
public class UpdateStatusTest {

    @Test
    public void nothingChangedIsNoChange() {
        // An empty collection merges to NO_CHANGE, and so do two NO_CHANGE entries.
        assertEquals(UpdateStatus.NO_CHANGE, UpdateStatus.mergeGroupStatus(Collections.emptySet()));
        assertEquals(UpdateStatus.NO_CHANGE,
                UpdateStatus.mergeGroupStatus(Arrays.asList(UpdateStatus.NO_CHANGE, UpdateStatus.NO_CHANGE)));
    }

    @Test
    public void oneSharedStatusIsKept() {
        // Repeats of one status collapse to that status, and a single status comes back unchanged.
        assertEquals(UpdateStatus.DELETED,
                UpdateStatus.mergeGroupStatus(Arrays.asList(UpdateStatus.DELETED, UpdateStatus.DELETED)));
        assertEquals(UpdateStatus.ADDED, UpdateStatus.mergeGroupStatus(Collections.singleton(UpdateStatus.ADDED)));
    }

    @Test
    public void mixedStatusesAreUpdated() {
        // Two differing statuses give UPDATED, even when one of them is NO_CHANGE and neither is
        // UPDATED itself.
        assertEquals(UpdateStatus.UPDATED,
                UpdateStatus.mergeGroupStatus(Arrays.asList(UpdateStatus.NO_CHANGE, UpdateStatus.ADDED)));
        assertEquals(UpdateStatus.UPDATED,
                UpdateStatus.mergeGroupStatus(Arrays.asList(UpdateStatus.ADDED, UpdateStatus.DELETED)));
    }
}
