/*
 * Checks that ProtoMessageDiffer reports each changed field of a protobuf message, nested ones
 * included, by dotted path, and that fields named in the ignore set are left out.
 */
package com.pelvanix.model.core.system.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Sets;
import com.pelvanix.model.denormalized.BasicInfo;
import com.pelvanix.model.denormalized.SearchStream;

import java.util.Collections;

import org.junit.Test;

public class ProtoMessageDifferTest {

    @Test
    public void reportsChangedFieldsByPathAndSkipsIgnoredOnes() {
        SearchStream old = SearchStream.newBuilder().setName("a").setSearch("vm")
                .setInfo(BasicInfo.newBuilder().setCreatedBy("x")).build();
        SearchStream changed = old.toBuilder().setSearch("host")
                .setInfo(BasicInfo.newBuilder().setCreatedBy("y")).build();

        // name is unchanged, so only search and the nested info.createdBy differ. They are listed
        // in that order, with the nested path joined by a dot.
        ChangeResult all = new ProtoMessageDiffer().same(old, changed, Collections.emptySet());
        assertEquals(2, all.getEffectiveChanges().size());
        assertEquals("search", all.getEffectiveChanges().get(0).getPropertyPath());
        assertEquals("info.createdBy", all.getEffectiveChanges().get(1).getPropertyPath());

        // Ignoring both changed paths leaves no effective change, so hasChanged is false.
        ChangeResult someIgnored = new ProtoMessageDiffer().same(old, changed, Sets.newHashSet("search", "info.createdBy"));
        assertFalse(someIgnored.hasChanged());
    }
}
