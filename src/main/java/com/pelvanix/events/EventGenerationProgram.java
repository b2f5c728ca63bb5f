/*
 * A problem detection program that yields no events: generateEvents returns an empty list for
 * every customer, and the program key is the class's simple name.
 */
package com.pelvanix.events;

import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.programs.ProblemDetectionBaseProgram;

import java.util.Collections;

public final class EventGenerationProgram extends  ProblemDetectionBaseProgram {


    @Override
    protected Iterable<IEvent> generateEvents(int customerId) throws Exception {
        return Collections.EMPTY_LIST;
    }

    @Override
    public String getProgramKey() {
        return this.getClass().getSimpleName();
    }

}
