/*
 * Supplies a close strategy that, given the open events and the current time, returns the events
 * whose timestamp is strictly earlier than that time.
 */
package com.pelvanix.programs.utils;

import com.google.common.collect.Lists;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.programs.events.EventManager;

import java.util.List;

public class EventStrategyUtils {
    public static EventManager.CloseStrategy getTimeBasedClosingStrategy() {
        return (openEvents, currentTime) ->
        {
            List<EventKeyV2> ret = Lists.newArrayList();
            for (EventKeyV2 e : openEvents) {
                // Strict comparison: an event stamped exactly at currentTime stays open.
                if (e.getTimestamp() < currentTime) {
                    ret.add(e);
                }
            }
            return ret;
        };

    }
}
