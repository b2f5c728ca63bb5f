/*
 * Builds query strings over Flow records and attaches them to API response objects as named
 * property values in their property bags. The two update methods turn a zero start or end time
 * into the current clock time, then format each template with that time range while passing a
 * literal "%s" back in for every application slot, so those slots stay open for a later
 * String.format. The dropped-flow method instead picks one template by application type and stores
 * it unformatted under a single key. Nothing is cached between calls; each call only adds entries
 * to the given response.
 */
package com.pelvanix.programs.appsuggestion.utils;

import com.pelvanix.common.Clock;
import com.pelvanix.datacontracts.AppConnectionResponse;
import com.pelvanix.datacontracts.ApplicationResponseData;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.programs.appsuggestion.ApplicationExtraPropsCache;

public class ApplicationFlowUtils {
    /**
     * First two %s slots take the source and destination application model keys for the "in (...)"
     * lists, the last two take start and end timestamps; summed bytes of allowed or action-less
     * flows, minus the excluded type tags, are grouped by service endpoint name.
     */
    private static final String APP_TO_APP_FLOWS_QUERY_TEMPLATE = "sum(flow.totalBytes.delta.summation.bytes) of "
            + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
            + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int')) and "
            + "(flowaction = allow or flowaction is not set) and "
            + "(srcMsegApplication.modelKey in (%s)) and "
            + "(dstMsegApplication.modelKey in (%s)) group by svcEp.name restrict to latest version between "
            + "timestamp %s and timestamp %s";

    /**
     * Same query as the app-to-app template with one extra condition that keeps only flows whose
     * protectionStatus is UN_PROTECTED.
     */
    private static final String APP_TO_APP_UNPROTECTED_FLOWS_QUERY_TEMPLATE = "sum(flow.totalBytes.delta.summation.bytes) of "
            + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
            + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int')) and "
            + "(flowaction = allow or flowaction is not set) and "
            + "(protectionStatus = 'UN_PROTECTED') and "
            + "(srcMsegApplication.modelKey in (%s)) and "
            + "(dstMsegApplication.modelKey in (%s)) group by svcEp.name restrict to latest version between "
            + "timestamp %s and timestamp %s";

    /**
     * Has a single application slot compared with "=" rather than "in", and narrows to flows
     * tagged as internet traffic with the application as source.
     */
    private static final String APP_TO_INTERNET_FLOWS_QUERY_TEMPLATE = "sum(flow.totalBytes.delta.summation.bytes) of "
            + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
            + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int') and typeTag = 'tag_internet_traffic') and "
            + "(flowaction = allow or flowaction is not set) and "
            + "(srcMsegApplication.modelKey = %s) group by svcEp.name restrict to latest version between "
            + "timestamp %s and timestamp %s";

    private static final String APP_TO_INTERNET_UNPROTECTED_FLOWS_QUERY_TEMPLATE =
            "sum(flow.totalBytes.delta.summation.bytes) of "
                    + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
                    + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int') and typeTag = 'tag_internet_traffic' and "
                    + "protectionStatus = 'UN_PROTECTED') and "
                    + "(flowaction = allow or flowaction is not set) and "
                    + "(srcMsegApplication.modelKey = %s) group by svcEp.name restrict to latest version between "
                    + "timestamp %s and timestamp %s";

    /**
     * Mirror of the app-to-internet template: the application is matched as the destination
     * instead of the source.
     */
    private static final String INTERNET_TO_APP_FLOWS_QUERY_TEMPLATE = "sum(flow.totalBytes.delta.summation.bytes) of "
            + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
            + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int') and typeTag = 'tag_internet_traffic') and "
            + "(flowaction = allow or flowaction is not set) and "
            + "(dstMsegApplication.modelKey = %s) group by svcEp.name restrict to latest version between "
            + "timestamp %s and timestamp %s";

    private static final String INTERNET_TO_APP_UNPROTECTED_FLOWS_QUERY_TEMPLATE =
            "sum(flow.totalBytes.delta.summation.bytes) of "
                    + "Flow where (typeTag not in ('tag_not_analyzed', 'tag_snat_dnat_flow', 'tag_src_ip_vmknic', 'tag_dst_ip_vmknic',"
                    + " 'tag_src_ip_router_int', 'tag_dst_ip_router_int') and typeTag = 'tag_internet_traffic' and "
                    + "protectionStatus = 'UN_PROTECTED') and "
                    + "(flowaction = allow or flowaction is not set) and "
                    + "(dstMsegApplication.modelKey = %s) group by svcEp.name restrict to latest version between "
                    + "timestamp %s and timestamp %s";

    /**
     * Two slots, an application key and one point-in-time timestamp rather than a range; stored
     * unformatted, so both slots stay open.
     */
    private static final String APP_DROPPED_FLOWS_QUERY_TEMPLATE = "Flow where (flowAction = 'DENY') and "
            + "(application.modelKey = %s) at timestamp %s ";

    /**
     * Same text as the flow-based template below; both filter on discoveredApplication rather than
     * application.
     */
    private static final String SNOW_APP_DROPPED_FLOWS_QUERY_TEMPLATE = "Flow where (flowAction = 'DENY') and "
            + "(discoveredApplication.modelKey = %s) at timestamp %s ";

    private static final String FLOW_BASED_APP_DROPPED_FLOWS_QUERY_TEMPLATE = "Flow where (flowAction = 'DENY') and "
            + "(discoveredApplication.modelKey = %s) at timestamp %s ";

    /**
     * The first slot takes a VM filter expression, not a model key, and is nested inside "vm in
     * (vm where ...)".
     */
    private static final String PATTERN_APP_DROPPED_FLOWS_QUERY_TEMPLATE = "Flow where (flowAction = 'DENY') and "
            + "(vm in (vm where %s)) at timestamp %s ";

    /**
     * Property names under which each formatted template is stored in the response property bag.
     */
    private static final String APP_TO_APP_FLOWS_QUERY_KEY = "app_to_app_flow_query_template";
    private static final String APP_TO_APP_UNPROTECTED_FLOWS_QUERY_KEY = "app_to_app_unprotected_flow_query_template";
    private static final String APP_TO_INTERNET_FLOWS_QUERY_KEY = "app_to_internet_flow_query_template";
    private static final String APP_TO_INTERNET_UNPROTECTED_FLOWS_QUERY_KEY = "app_to_internet_unprotected_flow_query_template";
    private static final String INTERNET_TO_APP_FLOWS_QUERY_KEY = "internet_to_app_flow_query_template";
    private static final String INTERNET_TO_APP_UNPROTECTED_FLOWS_QUERY_KEY = "internet_to_app_unprotected_flow_query_template";
    /**
     * One key shared by all four dropped-flow templates; the chosen type decides only which text
     * is stored under it.
     */
    private static final String APP_DROPPED_FLOWS_QUERY_KEY = "app_dropped_flows";

    public static void updateAppConnWithAppToAppFlowQuery(AppConnectionResponse appConnectionResponse, long startTime, long
            endTime) {
        // A zero time means no time was given; with now = 5000, a startTime of 0 becomes 5000
        // while an endTime of 3000 stays 3000.
        long now = Clock.instance().getCurrentTimeMillis();
        startTime = startTime == 0 ? now : startTime;
        endTime = endTime == 0 ? now : endTime;
        // Formatting "%s" into the two application slots writes "%s" back out, so the stored text
        // has concrete timestamps but still two open placeholders, e.g. "... in (%s) ... in (%s)
        // ... timestamp 1000 and timestamp 5000".
        appConnectionResponse.propertyBag.addPropertyValue(new PropertyValue(APP_TO_APP_FLOWS_QUERY_KEY, String.format
                (APP_TO_APP_FLOWS_QUERY_TEMPLATE, "%s", "%s", startTime, endTime)));
        // Stored as a second property so the full and the unprotected-only queries come back
        // together in the same response.
        appConnectionResponse.propertyBag.addPropertyValue(new PropertyValue(APP_TO_APP_UNPROTECTED_FLOWS_QUERY_KEY,
                String.format(APP_TO_APP_UNPROTECTED_FLOWS_QUERY_TEMPLATE, "%s", "%s", startTime, endTime)));
    }

    /**
     * Adds four queries to the response: application to internet and internet to application, each
     * as a full and an unprotected-only version, each keeping one open application slot.
     */
    public static void updateAppConnWithAppToInternetFlowQuery(ApplicationResponseData appResponse, long startTime, long endTime) {
        long now = Clock.instance().getCurrentTimeMillis();
        startTime = startTime == 0 ? now : startTime;
        endTime = endTime == 0 ? now : endTime;
        appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_TO_INTERNET_FLOWS_QUERY_KEY, String.format
                (APP_TO_INTERNET_FLOWS_QUERY_TEMPLATE, "%s", startTime, endTime)));
        appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_TO_INTERNET_UNPROTECTED_FLOWS_QUERY_KEY,
                String.format(APP_TO_INTERNET_UNPROTECTED_FLOWS_QUERY_TEMPLATE, "%s", startTime, endTime)));
        appResponse.propertyBag.addPropertyValue(new PropertyValue(INTERNET_TO_APP_FLOWS_QUERY_KEY, String.format
                (INTERNET_TO_APP_FLOWS_QUERY_TEMPLATE, "%s", startTime, endTime)));
        appResponse.propertyBag.addPropertyValue(new PropertyValue(INTERNET_TO_APP_UNPROTECTED_FLOWS_QUERY_KEY,
                String.format(INTERNET_TO_APP_UNPROTECTED_FLOWS_QUERY_TEMPLATE, "%s", startTime, endTime)));
    }

    /**
     * Stores the template text without formatting, so the caller must later fill in both the key
     * or VM filter and the timestamp.
     */
    public static void addDroppedFlowTemplate(ApplicationResponseData appResponse, ApplicationExtraPropsCache.AppType appType) {
        // Switching on a null appType throws NullPointerException before any case is tried.
        switch (appType) {
            case SAVED:
                appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_DROPPED_FLOWS_QUERY_KEY,
                        APP_DROPPED_FLOWS_QUERY_TEMPLATE));
                break;
            case SERVICE_NOW:
                appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_DROPPED_FLOWS_QUERY_KEY,
                        SNOW_APP_DROPPED_FLOWS_QUERY_TEMPLATE));
                break;
            // Uses the same text as SERVICE_NOW but through its own constant, so either can change
            // without touching the other.
            case FLOW_BASED:
                appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_DROPPED_FLOWS_QUERY_KEY,
                        FLOW_BASED_APP_DROPPED_FLOWS_QUERY_TEMPLATE));
                break;
            // Pattern-based apps are matched through their VMs rather than by an application model
            // key.
            case PATTERN_BASED:
                appResponse.propertyBag.addPropertyValue(new PropertyValue(APP_DROPPED_FLOWS_QUERY_KEY,
                        PATTERN_APP_DROPPED_FLOWS_QUERY_TEMPLATE));
                break;
            // Any AppType value not listed above stops the call with a RuntimeException naming
            // that value, and nothing is added to the bag.
            default:
                throw new RuntimeException("Wrong App Type " + appType.name());
        }
    }
}
