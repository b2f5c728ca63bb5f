/*
 * Checks that a list of ModelKeys survives conversion to the ModelKeys protobuf and back, that
 * keys of different customers cannot share one message, and how data-provider ids map to
 * data-source object types.
 */
package com.pelvanix.model.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ModelKeys;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ModelKeyProtoTest {

    @Test
    public void modelKeysRoundTrip() {
        List<ModelKey> keys = Arrays.asList(ModelKey.create(7, ObjectType.VM, 11L),
                ModelKey.create(7, ObjectType.HOST, 12L));
        // The customer id is read back once from the message. The round trip returns an equal list
        // in the same order.
        ModelKeys proto = ModelKey.toMksProto(keys);
        assertEquals(7, proto.getCustomerId());
        assertEquals(keys, ModelKey.fromMksProto(proto));
    }

    @Test(expected = IllegalArgumentException.class)
    public void modelKeysOfTwoCustomersAreRefused() {
        // Customer ids 1 and 2 differ, so toMksProto throws IllegalArgumentException.
        ModelKey.toMksProto(Arrays.asList(ModelKey.create(1, ObjectType.VM, 1L), ModelKey.create(2, ObjectType.VM, 1L)));
    }

    @Test
    public void dataSourceOfDataProviderId() {
        // NSXT_m1 and NSX_m_2 map to different data-source types, the right side of the pair maps
        // back through ModelObjectMapper to the same type number, and an unrecognised id yields
        // null.
        assertEquals(ObjectType.NSXT_DATA_SOURCE, ModelUtils.getObjectTypeEntityTypePair("NSXT_m1").getLeft());
        assertEquals(ObjectType.NSXV_DATA_SOURCE, ModelUtils.getObjectTypeEntityTypePair("NSX_m_2").getLeft());
        assertEquals(ObjectType.NSXT_DATA_SOURCE.getNumber(),
                ModelObjectMapper.mapObjectType(ModelUtils.getObjectTypeEntityTypePair("NSXT_m1").getRight()));
        assertNull(ModelUtils.getObjectTypeEntityTypePair("UNKNOWN_m1"));
    }
}
