package com.pelvanix.collector.config;

import java.util.Locale;

/**
 * Constants of the data providers (collectors).
 */
public final class DPConstants {

    private DPConstants() {
    }

    public static final class PolicyManagerDPConstants {
        private PolicyManagerDPConstants() {
        }

        /** Where a policy manager's SDDC runs. */
        public enum SDDC_TYPE {
            ONPREM,
            VMC
        }

        /** The kinds of interface JSON a policy manager provides. */
        public enum INTERFACEJSON_TYPE {
            TIER0,
            TIER1,
            SEGMENT;

            /**
             * @return the kind of an interface from its entity id (a policy path such as
             * "/infra/tier-0s/t0/locale-services/ls/interfaces/i1"): tier-0 and tier-1 gateway
             * paths give TIER0 and TIER1, others SEGMENT
             */
            public static INTERFACEJSON_TYPE getInterfaceType(String entityId) {
                String id = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
                if (id.contains("tier-0") || id.contains("tier0")) {
                    return TIER0;
                }
                if (id.contains("tier-1") || id.contains("tier1")) {
                    return TIER1;
                }
                return SEGMENT;
            }
        }
    }
}
