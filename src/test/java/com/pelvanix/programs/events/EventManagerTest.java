/*
 * Runs batches of DuplicateL3SwitchEvent through EventManager.processEvents, passing each run's
 * open events into the next run. It checks when a problem opens, carries over, closes or changes
 * its data. A problem is matched by its anchor entities, not by event id or anchor order. The last
 * test uses a store-backed manager to open and close events under a namespace and bookmark. It
 * then reads the stored event at times inside and after its open span.
 */
package com.pelvanix.programs.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.DuplicateL3SwitchEvent;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.EventKey;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The open, carry-over and close rules that ProblemDetectionBaseProgram relies on.
 */
public class EventManagerTest {

    /**
     * Built without a store; processEvents and parseOldState are used on their own in these tests.
     */
    private final EventManager eventManager = new EventManager(null);

    /**
     * Builds an event at the given time with the given id and one anchor reference per switch id.
     */
    private static DuplicateL3SwitchEvent event(long time, long eventId, long... switchIds) {
        DuplicateL3SwitchEvent event = new DuplicateL3SwitchEvent();
        event.setTimestampInMs(time);
        event.setModelKey(new ModelKey(1, 9000, eventId));
        for (long id : switchIds) {
            event.addAnchorEntity(new Reference(new ModelKey(1, 69, id)));
        }
        return event;
    }

    /**
     * Runs one batch against the given open events and keeps only the events that are open after
     * it.
     */
    private List<EventKey> run(List<EventKey> open, IEvent... events) {
        return eventManager.processEvents(1, Arrays.asList(events), open).nowOpenEvents;
    }

    @Test
    public void problemOpensThenCarriesOverThenCloses() {
        // A first sighting with nothing open is both new and open.
        EventManager.EventPostProcessContainer first =
                eventManager.processEvents(1, Collections.singletonList(event(100, 7, 1, 2)), Collections.emptyList());
        assertEquals(1, first.newEvents.size());
        assertEquals(1, first.nowOpenEvents.size());

        // same problem, new event id, anchors in another order: carried over with its first key and time
        EventManager.EventPostProcessContainer second =
                eventManager.processEvents(1, Collections.singletonList(event(200, 8, 2, 1)), first.nowOpenEvents);
        assertTrue(second.newEvents.isEmpty());
        EventKey carried = second.carriedOverEvents.get(0);
        // The carried key is the one from the first run, not event 8's key.
        assertEquals(first.nowOpenEvents.get(0).getModelKey(), carried.getModelKey());
        // The first-seen time stays at 100, while the latest-seen time moves to 200.
        assertEquals(100, carried.getTimestamp());
        assertEquals(200, carried.getLatestTimestamp());

        // A run without the event closes it and leaves nothing open.
        EventManager.EventPostProcessContainer third =
                eventManager.processEvents(1, Collections.emptyList(), second.nowOpenEvents);
        assertEquals(1, third.closedEvents.size());
        assertTrue(third.nowOpenEvents.isEmpty());
    }

    @Test
    public void otherAnchorsAreAnotherProblemAndDuplicatesOfOneRunCountOnce() {
        // Events 7 and 8 share anchors 1 and 2, so they count as one problem; event 9, on anchors
        // 3 and 4, is a second problem.
        List<EventKey> open = run(Collections.emptyList(), event(100, 7, 1, 2), event(100, 8, 1, 2), event(100, 9, 3, 4));
        assertEquals(2, open.size());
    }

    @Test
    public void changedRelatedEntitiesMarkCarriedProblemAsDataMutable() {
        DuplicateL3SwitchEvent before = event(100, 7, 1, 2);
        before.addRelatedEntities(Collections.singleton(new Reference(new ModelKey(1, 69, 1))));
        // Opens the problem with related entity 1.
        List<EventKey> open = run(Collections.emptyList(), before);

        DuplicateL3SwitchEvent same = event(200, 8, 1, 2);
        same.addRelatedEntities(Collections.singleton(new Reference(new ModelKey(1, 69, 1))));
        // The same related entities on the next run give a carry-over with no data change.
        assertTrue(eventManager.processEvents(1, Collections.singletonList(same), open).dataMutableEvents.isEmpty());

        // Adding related entity 5 marks the carried problem as data mutable.
        DuplicateL3SwitchEvent changed = event(200, 8, 1, 2);
        changed.addRelatedEntities(Arrays.asList(new Reference(new ModelKey(1, 69, 1)),
                new Reference(new ModelKey(1, 69, 5))));
        assertEquals(1, eventManager.processEvents(1, Collections.singletonList(changed), open).dataMutableEvents.size());
    }

    @Test
    public void storedStateReadsBack() {
        List<EventKey> open = run(Collections.emptyList(), event(100, 7, 1, 2));
        // The open events are written as protobuf text of a ListEventKeys, the form parseOldState
        // reads.
        String text = com.google.protobuf.TextFormat.printToString(
                com.pelvanix.programs.ListEventKeys.newBuilder().addAllEvents(open).build());
        assertEquals(open, eventManager.parseOldState(text).getEventsList());
        // Null state and empty state both read as no open events.
        assertTrue(eventManager.parseOldState(null).getEventsList().isEmpty());
        assertTrue(eventManager.parseOldState("").getEventsList().isEmpty());
    }

    @Test
    public void bookmarkedEventOpensOnceAndClosesByStrategy() throws Exception {
        // This manager has an in-memory store, which holds the bookmarks and the stored event.
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        EventManager manager = new EventManager(store);
        DuplicateL3SwitchEvent first = event(100, 7, 1, 2);
        first.setObjectGuid("dup-1");
        // The first open under namespace "NS" and bookmark "switch-1" returns true.
        assertTrue(manager.openEvent(1, "NS", "switch-1", first, true));
        // the same problem again under the same bookmark does not open a second event
        DuplicateL3SwitchEvent again = event(150, 8, 2, 1);
        assertFalse(manager.openEvent(1, "NS", "switch-1", again, true));
        assertTrue(manager.bookmarkRowExists(1, "switch-1", "NS"));
        // There is still only one event under the bookmark after the second attempt.
        assertEquals(1, manager.getEventWithBookmarkKey(1, "NS", "switch-1").size());

        // strictly older than the time closes
        EventManager.CloseStrategy olderThan = (open, time) -> {
            // The event opened at 100, so time 100 keeps it open and time 200 closes it.
            List<EventKeyV2> ret = new ArrayList<>();
            for (EventKeyV2 e : open) {
                if (e.getTimestamp() < time) {
                    ret.add(e);
                }
            }
            return ret;
        };
        assertTrue(manager.closeEvents(1, "NS", "switch-1", 100, olderThan, true).isEmpty());
        Collection<EventKeyV2> closed = manager.closeEvents(1, "NS", "switch-1", 200, olderThan, true);
        assertEquals(1, closed.size());
        // The closed entry names the first event's model key.
        assertEquals(first.getModelKey().getKey(), closed.iterator().next().getEventModelKey());
        // Closing the last event removes the bookmark row.
        assertFalse(manager.bookmarkRowExists(1, "switch-1", "NS"));
        // the stored event was open from 100 to 200
        assertTrue(ConfigStoreUtils.retrieveCanonicalObject(store, first.getModelKey(), IEvent.class, 150).isPresent());
        // Reading at exactly 200 finds nothing, so the close time itself falls outside the span.
        assertFalse(ConfigStoreUtils.retrieveCanonicalObject(store, first.getModelKey(), IEvent.class, 200).isPresent());
    }
}
