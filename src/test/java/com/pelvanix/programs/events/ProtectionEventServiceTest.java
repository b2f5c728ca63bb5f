/*
 * Opens and closes ProtectionEvents through ProtectionEventService on an in-memory store, with and
 * without a bookmark, and checks what each call returns. An event is keyed by limit type and
 * entity. A repeat open keeps the event open with a later time.
 */
package com.pelvanix.programs.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.model.core.events.ProtectionEvent;
import com.pelvanix.model.core.events.ProtectionLimitType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.EventKeyV2;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/**
 * Protection events under a bookmark: opened once, kept while seen again, closed when not seen.
 */
public class ProtectionEventServiceTest {

    private final ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
    private final ProtectionEventService service = new ProtectionEventService(store, 1);
    private final ModelKey firewall = new ModelKey(1, 70, 5);
    private final ModelKey manager = new ModelKey(1, 71, 6);

    /**
     * Reads the stored event as of the given time, or null when there is none.
     */
    private ProtectionEvent stored(ModelKey eventMk, long time) {
        return ConfigStoreUtils.retrieveCanonicalObject(store, eventMk, ProtectionEvent.class, time).orNull();
    }

    @Test
    public void eventSeenAgainStaysOpenAndClosesWhenNotSeen() {
        // Opened at 1000 under bookmark "b", then seen again at 2000, where the repeat open
        // returns false.
        assertTrue(service.openEvent(ProtectionLimitType.FwMaskTime, firewall, manager, null, null, null, 1000, "b"));
        assertFalse(service.openEvent(ProtectionLimitType.FwMaskTime, firewall, manager, null, null, null, 2000, "b"));
        // another limit type on the same entity is another event
        assertTrue(service.openEvent(ProtectionLimitType.FwMaskMemory, firewall, manager, null, null, null, 1000, "b"));

        // Closing before 1500 takes only the memory limit event, last seen at 1000, because the
        // time limit event was seen at 2000.
        Collection<EventKeyV2> closed = service.closeEventsBeforeTs("b", 1500);
        assertEquals(1, closed.size());
        EventKeyV2 memory = closed.iterator().next();
        assertTrue(memory.getKey().contains("FwMaskMemory"));
        // The closed event no longer reads back at 1500.
        assertNull(stored(ModelKey.create(memory.getEventModelKey()), 1500));

        // 2000 is not before 2000, so nothing closes; 2001 closes the remaining event.
        assertEquals(0, service.closeEventsBeforeTs("b", 2000).size());
        assertEquals(1, service.closeEventsBeforeTs("b", 2001).size());
    }

    @Test
    public void eventWithoutBookmarkOpensOnceAndCloses() {
        assertTrue(service.openEvent(ProtectionLimitType.IpsetIpCount, firewall, manager,
                Collections.singleton(manager), 100, 150, 1000));
        // A second open of the same limit type and entity returns false, even with a different
        // argument.
        assertFalse(service.openEvent(ProtectionLimitType.IpsetIpCount, firewall, manager,
                Collections.singleton(manager), 100, 160, 1200));
        assertTrue(service.closeEvent(ProtectionLimitType.IpsetIpCount, firewall, 2000));
        // Closing an event that is already closed, or one that was never opened, returns false.
        assertFalse(service.closeEvent(ProtectionLimitType.IpsetIpCount, firewall, 2500));
        assertFalse(service.closeEvent(ProtectionLimitType.FwMaskTime, firewall, 2500));
    }
}
