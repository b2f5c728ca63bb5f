package com.pelvanix.datacontracts;

import com.pelvanix.model.appsuggestion.PrbDefinition;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an application listing or bulk request of the plan service: paging and
 * sorting, filters, the time range and, for bulk jobs, which applications to act on.
 */
public class ApplicationReqParams {

    public int start;
    public int limit = -1;
    public boolean honorLimit = true;
    public String sortBy = "name";
    public String sortOrder = "asc";
    public String nameFilter;
    public String granularity;
    public String managerMk;
    public List<String> discoveredAppManagers;
    public List<String> updateFilters;
    public boolean fetchSavedAppCount;
    public int maxMembersToReturn;
    public boolean includeTiers = true;
    public Long startTime;
    public Long endTime;
    public String discoverySource;
    public List<String> apps;
    public List<Reference> appList;
    public boolean all;
    public String user;
    public String requestId;
    /** For pattern-based discovery: the patterns to discover applications with. */
    public PrbDefinition prbDefinition;

    /** A copy whose lists are copies too, so that changing the copy leaves this one as it is. */
    public ApplicationReqParams cloneObject() {
        ApplicationReqParams copy = new ApplicationReqParams();
        copy.start = start;
        copy.limit = limit;
        copy.honorLimit = honorLimit;
        copy.sortBy = sortBy;
        copy.sortOrder = sortOrder;
        copy.nameFilter = nameFilter;
        copy.granularity = granularity;
        copy.managerMk = managerMk;
        copy.discoveredAppManagers = copyOf(discoveredAppManagers);
        copy.updateFilters = copyOf(updateFilters);
        copy.fetchSavedAppCount = fetchSavedAppCount;
        copy.maxMembersToReturn = maxMembersToReturn;
        copy.includeTiers = includeTiers;
        copy.startTime = startTime;
        copy.endTime = endTime;
        copy.discoverySource = discoverySource;
        copy.apps = copyOf(apps);
        copy.appList = copyOf(appList);
        copy.all = all;
        copy.user = user;
        copy.requestId = requestId;
        copy.prbDefinition = prbDefinition;
        return copy;
    }

    private static <T> List<T> copyOf(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }
}
