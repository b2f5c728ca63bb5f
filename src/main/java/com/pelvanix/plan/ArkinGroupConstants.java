package com.pelvanix.plan;

import java.util.Arrays;
import java.util.List;

/**
 * Constants for Arkin group services
 */
public class ArkinGroupConstants {

    /**
     * Discovered app query components (predicates) to filter for Arkin
     */

    public static final String QUERY_TO_GET_SAVED_MYAPPS = "%s name is set %s";
    /**
     * Every other physical-IP query appends to this clause, so a change here changes them all. The
     * trailing space is required because line 19 appends "and" directly after it.
     */
    public static final String PHYSICAL_IP_CLAUSE = "__numNumberedNetworkInterfaces = 0 ";
    public static final String QUERY_TO_FILTER_PHYSICAL_IPS = "modelKey in (%s) and " + PHYSICAL_IP_CLAUSE;
    /**
     * Takes one %s, the list of application model keys. Results are grouped per application.
     */
    public static final String QUERY_TO_GET_PHYSICAL_IPS = PHYSICAL_IP_CLAUSE + "and application.modelKey in (%s) group by application";

    /**
     * The first %s is a query prefix. The second is the source type, which the template quotes, so
     * callers pass it unquoted.
     */
    public static final String QUERY_TO_GET_DISCOVERED_APPS_COUNT = "%s discoveryInfo.source.type = '%s'";

    /**
     * The name placeholder is not quoted here, unlike the other templates, so the caller supplies
     * any quoting.
     */
    public static final String eventQueryExp = "anchorEntities in ( %s ) and name = %s and __status = 'OPEN' group by anchorEntities";

    /*
        Application action query projections to pull back desired fields from
        the model database.
     */
    public static final List<String> DISCOVERED_APP_PROJECTION_FIELDS =
        Arrays.asList("modelKey", "discoveryInfo.source.source.modelKey");

    /**
     * Count-only projection, paired with QUERY_TO_GET_DISCOVERED_APPS_COUNT.
     */
    public static final List<String> DISCOVERED_APP_COUNT_PROJECTION_FIELDS =
        Arrays.asList("count");

    public static final String DISCOVERED_APP_MGR = "groupData.sources.source.source.modelKey";

    public static final List<String> CURATION_INFO_PROJECTIONS =
        Arrays.asList("groupData.curatedEntity.modelKey", "groupData.sources.source.source.modelKey", "groupData.status");

    /*
        same as above, but for existing MyApps
     */
    public static final List<String> MY_APP_PROJECTION_FIELDS =
        Arrays.asList("name", "groupDef.__numSubGroup", "info.lastModifiedTimestamp");

    /**
     * The name goes inside single quotes here, so callers pass it without quotes.
     */
    public static final String QUERY_TO_GET_ENTITY_BY_OT_NAME = "%s where name = '%s'";

    /**
     * Takes five values in order: prefix, source type, granularity, then the sort field and
     * direction for "order by".
     */
    public static final String QUERY_TO_GET_SORTED_FLOW_APPS = "%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s' order by %s %s";
    public static final String QUERY_TO_GET_FLOW_APPS = "%s discoveryInfo.source.type = '%s' and discoveryInfo.flowProp.granularity = '%s'";
    /**
     * Takes four values: prefix, source type, then the sort field and direction.
     */
    public static final String QUERY_TO_GET_DISCOVERED_APPS = "%s discoveryInfo.source.type = '%s' order by %s %s";

    /**
     *  Default maximum number of members in a group application.
     */
    public static final int DEFAULT_MAX_MEMBERS_PER_APP = 5000;

    /**
     *  Number of apps to fetch at a time.
     */
    public static final int APP_FETCH_BATCH_SIZE = 15;

    /**
     *  Default limit on the total number of tiers.
     */
    public static final int DEFAULT_TOTAL_TIER_LIMIT = 20000;

    /**
     *  Default maximum number of tiers per application.
     */
    public static final int DEFAULT_MAX_TIER_PER_APP_LIMIT = 150;

    /**
     *  The default maximum number of applications.
     */
    public static final int DEFAULT_MAX_APPLICATIONS = 5000;

    /**
     *  The number of seconds after which a bulk application action is
     *  cancelled.
     */
    public static final int BULK_APP_ACTION_CANCEL_TIME_IN_SEC = 1 * 60;

    /**
     *  The default retry count for curation SDM calls.
     */
    public static final long DEFAULT_CURATION_SDM_RETRY_COUNT = 3;


    /**
     *  The interval, in seconds, at which full translation is triggered.
     */
    public static final long DEFAULT_FULL_TRANSLATION_INTERVAL_SEC = (60 * 60) * 3L;

    /**
     *  The interval, in seconds, at which CI verification translation is triggered.
     */
    public static final long DEFAULT_CI_VERIFY_TRANSLATION_INTERVAL_SEC = (60 * 60) * 24L;

    /**
     *  The default max wait time, in milliseconds, to get a permit for an application
     *  action for NON-REST API calls
     */
    public static final int DEFAULT_APP_PERMIT_TIMEOUT_MS = 3 * 1000;

    /**
     *  The default max wait time, in milliseconds, to get a permit for an application
     *  action for REST API calls
     */
    public static final int DEFAULT_APP_PERMIT_TIMEOUT_REST_MS = 6 * 1000;
}
