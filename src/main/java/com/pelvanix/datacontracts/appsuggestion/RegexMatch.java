package com.pelvanix.datacontracts.appsuggestion;

import com.pelvanix.common.TimeTracker;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Trying a pattern rule on property values: which values match and where its groups are.
 */
public class RegexMatch {

    /** The values tried, each with the (inclusive) start and end index of each matched group. */
    public static class Response {
        private final List<Entry> matches = new ArrayList<>();
        private TimeTracker timeTracker;

        public void addEntry(String value, List<Pair<Integer, Integer>> groups) {
            matches.add(new Entry(value, groups));
        }

        public List<Entry> getMatches() {
            return matches;
        }

        public TimeTracker getTimeTracker() {
            return timeTracker;
        }

        public void setTimeTracker(TimeTracker timeTracker) {
            this.timeTracker = timeTracker;
        }
    }

    /** One value with its matched groups (empty when it does not match). */
    public static class Entry {
        private final String value;
        private final List<Pair<Integer, Integer>> groups;

        public Entry(String value, List<Pair<Integer, Integer>> groups) {
            this.value = value;
            this.groups = groups;
        }

        public String getValue() {
            return value;
        }

        public List<Pair<Integer, Integer>> getGroups() {
            return groups;
        }
    }
}
