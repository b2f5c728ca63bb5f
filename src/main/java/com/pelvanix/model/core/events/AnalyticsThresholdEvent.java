package com.pelvanix.model.core.events;

/**
 * Event: analytics threshold event.
 */
public class AnalyticsThresholdEvent extends BaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.AnalyticsThresholdEvent";

    private Condition condition;

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * The threshold condition the event was raised for, with the level its metric is aggregated
     * at (e.g. "srcTierAndDestTier" for the traffic between two tiers of an application).
     */
    public static class Condition {
        private String aggLevel;

        public String getAggLevel() {
            return aggLevel;
        }

        public void setAggLevel(String aggLevel) {
            this.aggLevel = aggLevel;
        }
    }
}
