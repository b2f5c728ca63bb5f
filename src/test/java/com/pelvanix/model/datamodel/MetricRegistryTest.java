/*
 * Checks that MetricRegistry derives a metric's dotted name from a MetricName constant and maps
 * that name to and from the constant's number. It also checks that the registry holds MetricInfo
 * whose group, rollup and unit match the parts of the name.
 */
package com.pelvanix.model.datamodel;

import com.pelvanix.model.protobufs.MetricDetails;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.MetricName;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MetricRegistryTest {

    @Test
    public void namesIdsAndDetailsFollowTheMetricName() {
        // Underscores in the constant become dots, so net_packetsRx_delta_summation_number gives
        // net.packetsRx.delta.summation.number.
        String name = MetricRegistry.toStr(MetricName.net_packetsRx_delta_summation_number);
        assertEquals("net.packetsRx.delta.summation.number", name);
        assertEquals(MetricName.net_packetsRx_delta_summation_number.getNumber(), MetricRegistry.getNumericId(name));
        assertEquals(name, MetricRegistry.toStr(MetricRegistry.getNumericId(name)));

        assertTrue(MetricRegistry.ALL.containsKey(name));
        MetricInfo info = MetricRegistry.ALL.get(name);
        // The first, fourth and fifth parts of the name line up with group net, rollup summation
        // and unit number.
        assertEquals(MetricDetails.Group.net, info.getMetricDetails().getGroup());
        assertEquals(MetricDetails.RollupType.summation, info.getMetricDetails().getRollupType());
        assertEquals(MetricDetails.Unit.number, info.getMetricDetails().getUnit());
    }
}
