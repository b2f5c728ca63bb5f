package com.pelvanix.datacontracts;

import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.LiteReference;
import java.util.ArrayList;
import java.util.List;

/**
 * What an application listing returns: the page of applications, counts, and for suggested
 * applications the members no application took.
 */
public class ApplicationResponseData {

    public ApplicationReqParams queryParams;
    public List<ApplicationData> result = new ArrayList<>();
    public int resultCount;
    public Summary summary = new Summary();
    public List<LiteReference> unclassified = new ArrayList<>();
    public String unclassifiedSearch;
    public String unclassifiedTierMembersSearch;
    public List<String> skippedAppIds;
    /** Extra properties, e.g. the queries behind the counts. */
    public PropertyBag propertyBag = new PropertyBag();
    /** Where the time of computing the response went. */
    public TimeTracker timeTracker;

    /** Counts over the whole result, not only the page. */
    public static class Summary {
        public int applicationCount;
        public int savedAppCount;
        public int updatedAppsCount;
        public int tierCount;
        public int maxMembersPerApp;
        public Unclassified unclassified = new Unclassified();
    }

    /** How many members no application (application) or no tier (tier) took. */
    public static class Unclassified {
        public int application;
        public int tier;
    }
}
