/*
 * Checks the comparators that ApplicationData.getComparator builds from a sort key and a sort
 * order, by sorting small wrappers and comparing the resulting name lists.
 */
package com.pelvanix.datacontracts;

import static org.junit.Assert.assertEquals;

import com.pelvanix.datacontracts.plan.application.Application;
import com.pelvanix.datacontracts.plan.application.Tier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The sort orders of application listings.
 */
public class ApplicationDataTest {

    /**
     * Only the name, the last-modified timestamp and the number of tiers are set. The tiers are
     * empty Tier objects, so the tier-count key can compare only list sizes.
     */
    private static ApplicationData app(String name, long lastModified, int tiers) {
        Application application = new Application();
        application.setName(name);
        BasicInfo info = new BasicInfo();
        info.setLastModifiedTimestamp(lastModified);
        application.setInfo(info);
        List<Tier> tierList = new ArrayList<>();
        for (int i = 0; i < tiers; i++) {
            tierList.add(new Tier());
        }
        application.setTiers(tierList);
        return new ApplicationData(application);
    }

    /**
     * The varargs order is the input order. Each call passes the apps out of their expected order,
     * so a match shows that the comparator moved them.
     */
    private static List<String> sorted(String sortBy, String sortOrder, ApplicationData... apps) {
        return Arrays.stream(apps).sorted(ApplicationData.getComparator(sortBy, sortOrder))
                .map(d -> d.getValue().getName()).collect(Collectors.toList());
    }

    @Test
    public void sortsByNameAscendingOrDescending() {
        ApplicationData b = app("b", 1, 1);
        ApplicationData a = app("a", 2, 2);
        assertEquals(Arrays.asList("a", "b"), sorted("name", "asc", b, a));
        // An upper-case "DESC" still yields descending order.
        assertEquals(Arrays.asList("b", "a"), sorted("name", "DESC", a, b));
    }

    @Test
    public void sortsByLastModifiedAndTierCount() {
        ApplicationData old = app("old", 10, 3);
        ApplicationData recent = app("recent", 20, 1);
        assertEquals(Arrays.asList("old", "recent"), sorted("info.lastModifiedTimestamp", "asc", recent, old));
        // Ascending by tier count puts recent (1 tier) before old (3 tiers), which is the reverse
        // of their timestamp order, so the two keys are read from different fields.
        assertEquals(Arrays.asList("recent", "old"), sorted("groupDef.__numSubGroup", "asc", old, recent));
    }
}
