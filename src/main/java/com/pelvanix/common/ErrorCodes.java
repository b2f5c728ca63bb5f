/*
 * Maps numeric error codes to String.format message formats, and gives each constant of four
 * nested enums a message template of its own. The numeric map is filled once in a static
 * initializer when the class loads. After that, getErrorMsgFormat only reads it and turns an
 * absent code into an exception. Path computation messages are built separately by prefixing a
 * fixed text. Callers fill a format or template with their own arguments, and the number of %s
 * placeholders varies from one code to another.
 */
package com.pelvanix.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes the services report, with the formats of their messages.
 */
public class ErrorCodes {

    /**
     * Prepended by getPathErrorMsg, so getPathErrorMsg("no route") gives "Path computation error:
     * no route".
     */
    private static final String PATH_ERROR_PREFIX = "Path computation error: ";
    /**
     * Written only by the static block below and only read afterwards; codes missing from it are
     * rejected by getErrorMsgFormat rather than given a default format.
     */
    private static final Map<Integer, String> MESSAGE_FORMATS = new HashMap<>();

    static {
        // Each format expects as many arguments as it has %s. This one takes one, but 6090, 6093
        // and 7004 take two, and String.format throws MissingFormatArgumentException when an
        // argument is missing.
        MESSAGE_FORMATS.put(6002, "No endpoint found for %s");
        MESSAGE_FORMATS.put(6086, "Expected exactly one VeloCloud layer 2 network for %s");
        MESSAGE_FORMATS.put(6087, "Destination %s is not a VM NIC");
        MESSAGE_FORMATS.put(6088, "No gateway found on edge %s");
        MESSAGE_FORMATS.put(6089, "No gateway found from %s for an unknown destination");
        MESSAGE_FORMATS.put(6090, "Source segment %s differs from destination segment %s");
        MESSAGE_FORMATS.put(6091, "Cloud VPN is disabled on edge %s");
        MESSAGE_FORMATS.put(6092, "Branch to branch VPN is disabled on edge %s");
        MESSAGE_FORMATS.put(6093, "Destination edge %s is not in the profile of source edge %s");
        MESSAGE_FORMATS.put(6095, "No route found through router interface %s");
        MESSAGE_FORMATS.put(6098, "No layer 2 network found for VM NIC %s");
        MESSAGE_FORMATS.put(6099, "No VeloCloud gateway found in cluster %s");
        MESSAGE_FORMATS.put(7000, "No VeloCloud gateway found in cluster %s");
        MESSAGE_FORMATS.put(7001, "Direct connect tunnel %s has no direct connect connection");
        MESSAGE_FORMATS.put(7004, "No path found from %s (%s) between leaf and spine");
        MESSAGE_FORMATS.put(7006, "No VTEP found for endpoint %s");
        MESSAGE_FORMATS.put(7007, "No VTEP interface found for endpoint %s");
        MESSAGE_FORMATS.put(7008, "No spine switch found for %s");
    }

    /** @return the message of a path computation error */
    public static String getPathErrorMsg(String message) {
        // Plain string concatenation, so a null message gives "Path computation error: null"
        // rather than an exception.
        return PATH_ERROR_PREFIX + message;
    }

    /**
     * @return the message format (String.format) of the numbered error code
     * @throws IllegalArgumentException for an unknown code
     */
    public static String getErrorMsgFormat(int errorCode) {
        // The int is boxed to an Integer key; get returns null for any code not put above.
        String format = MESSAGE_FORMATS.get(errorCode);
        // Failing here means a caller never passes a null format on to String.format.
        if (format == null) {
            throw new IllegalArgumentException("Unknown error code " + errorCode);
        }
        return format;
    }

    /** ArkinEntityErrorCode: each code with the format of its message. */
    public enum ArkinEntityErrorCode {
        /**
         * Constants without %s can be shown as they are. ArkinEntityException's one-argument
         * constructor uses the template itself as the message, so any %s in it stays unfilled
         * there.
         */
        ALREADY_SAVED_APPLICATION("Already saved application"),
        ANOTHER_APP_BULK_ACTION_RUNNING("Another bulk action on applications (%s, task %s) is running"),
        APP_BULK_TASK_REGISTRATION_FAILED("Could not register the bulk application task %s (%s)"),
        CANCELLED("Update of %s (%s) was cancelled by task %s"),
        CHANGE_STATE_NOT_FOUND("Change state not found"),
        CONCURRENT_ACCESS("The entity is being changed concurrently, try again"),
        CURATION_INFO_NULL("Curation info null"),
        DISCOVERED_APP_DELETED("Discovered app deleted"),
        DUPLICATE_NAME("An application named %s already exists"),
        ENTITY_DOES_NOT_EXIST("Entity does not exist"),
        INVALID_QUERY("Invalid query"),
        MAX_APPLICATION_LIMIT_EXCEEDED("Maximum number of applications exceeded"),
        MAX_MEMBERS_PER_APP("Application %s has more members than allowed"),
        MAX_TIER_PER_APP_LIMIT_EXCEEDED("Application %s has more tiers than allowed"),
        NO_APPLICATION_FOUND("No application found"),
        NO_TIER_FOUND("No tier found"),
        NO_UPDATE_FOUND("No update found"),
        STALE_VERSION("Stale version"),
        TIER_DUPLICATE_NAME_IN_APP("Tier name %s is used twice (%s)"),
        TIMED_OUT("Update of %s (%s) timed out in task %s"),
        TOTAL_TIER_LIMIT_EXCEEDED("Total tier limit of %s exceeded"),
        UNKNOWN_ERROR("Unknown error"),
        UNSUPPORTED_APP_MEMBERSHIP_PROPERTY("Unsupported app membership property"),
        ZERO_TIERED_APPLICATION("Application %s has no tiers");

        /**
         * Final and set once per constant by the constructor, so templates cannot change at run
         * time.
         */
        private final String errorTemplate;

        ArkinEntityErrorCode(String errorTemplate) {
            this.errorTemplate = errorTemplate;
        }

        /** @return the message format (String.format) of the code */
        public String getErrorTemplate() {
            return errorTemplate;
        }
    }

    /** AppExportErrorCode: each code with the format of its message. */
    public enum AppExportErrorCode {
        /**
         * Templates here have no placeholders, so they can be used as messages without formatting.
         */
        ERROR_MULTI_VCENTER_APP("The application has VMs of more than one vCenter"),
        ERROR_NO_VC_APP("The application has no VMs of a vCenter"),
        ERROR_NO_VM_APP("The application has no VMs"),
        ERROR_PAIRED_HCX_DATASOURCE_ABSENT("The paired HCX data source is not present"),
        ERROR_SOURCE_HCX_DATASOURCE_ABSENT("The source HCX data source is not present");

        private final String errorTemplate;

        AppExportErrorCode(String errorTemplate) {
            this.errorTemplate = errorTemplate;
        }

        /** @return the message format (String.format) of the code */
        public String getErrorTemplate() {
            return errorTemplate;
        }
    }

    /** RulesExportErrorCode: each code with the format of its message. */
    public enum RulesExportErrorCode {
        /**
         * FLOWS_EXCEEDED_SUPPORTED_LIMIT takes one argument, while VMS_EXCEEDED takes none.
         */
        FLOWS_EXCEEDED_SUPPORTED_LIMIT("More flows than the supported limit of %s"),
        VMS_EXCEEDED("Too many VMs in the groups");

        private final String errorTemplate;

        RulesExportErrorCode(String errorTemplate) {
            this.errorTemplate = errorTemplate;
        }

        /** @return the message format (String.format) of the code */
        public String getErrorTemplate() {
            return errorTemplate;
        }
    }

    /** SubnetErrorCode: each code with the format of its message. */
    public enum SubnetErrorCode {
        ALREADY_EXISTS("Subnet %s already exists on VLAN %s"),
        NOT_FOUND("Not found"),
        /**
         * The \n makes the formatted message span two lines, with the second argument starting on
         * the new line.
         */
        OVERLAP("Subnet %s overlaps existing subnets:\n%s"),
        STORE_ERROR("Could not store subnet %s"),
        UNEXPECTED_ERROR("Unexpected error");

        private final String errorTemplate;

        SubnetErrorCode(String errorTemplate) {
            this.errorTemplate = errorTemplate;
        }

        /** @return the message format (String.format) of the code */
        public String getErrorTemplate() {
            // Returns the raw template; formatting it with the right number of arguments is left
            // to the caller.
            return errorTemplate;
        }
    }
}
