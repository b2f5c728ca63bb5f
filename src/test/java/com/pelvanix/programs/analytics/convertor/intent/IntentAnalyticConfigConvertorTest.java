/*
 * Converts intent objects into analytics configs and checks which metrics and condition nodes each
 * intent type yields. It also checks when no config comes out at all.
 */
package com.pelvanix.programs.analytics.convertor.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvanix.analytics.api.utils.MetricUnitConverter;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.KeyValueDO;
import com.pelvanix.model.denormalized.KeyValueSetDO;
import com.pelvanix.model.denormalized.MetricAggregation;
import com.pelvanix.programs.analytics.convertor.AnalyticsConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class IntentAnalyticConfigConvertorTest {

    private final IntentAnalyticConfigConvertor convertor = new IntentAnalyticConfigConvertor(
            new IntentAnalyticsConfigHelper(new MetricUnitConverter(null)), LoggerFactory.getLogger(getClass()));

    /**
     * Builds an intent of the given type. When scoped is set, its params carry one SCOPE_CONDITION
     * value, the only scope the tests use.
     */
    private static IntentDO intent(String type, boolean scoped) {
        KeyValueSetDO.Builder params = KeyValueSetDO.newBuilder();
        if (scoped) {
            params.addKeyValues(KeyValueDO.newBuilder().setValueType(KeyValueDO.ValueType.SCOPE_CONDITION)
                    .setValue("SCOPE_ALL_UPLINKS"));
        }
        return IntentDO.newBuilder().setModelKey("1:1201:7").setName("uplinks").setIntentTypeId(type)
                .addIntentParams(params).build();
    }

    @Test
    public void slotsOfTheIntentTypeOnly() {
        // An application performance intent yields two metric aggregations in this order, and two
        // threshold nodes named after the type with a running number.
        AnalyticsConfig config = convertor.convert(intent("APPLICATION_PERFORMANCE", true));
        List<String> metrics = config.getMetricAggregations().stream().map(MetricAggregation::getMetricName)
                .collect(Collectors.toList());
        assertEquals(List.of("velocloudl7app.packetDrop.ratio.average.percent",
                "velocloud.tcpRtt.absolute.maximum.microsecond"), metrics);
        assertEquals(List.of("APPLICATION_PERFORMANCE_MetricThreshold1", "APPLICATION_PERFORMANCE_MetricThreshold2"),
                config.getConditionTree().getNodeList());
        // The config takes its name from the intent.
        assertEquals("uplinks", config.getBasicInfo().getName());
        // Another intent type yields ten condition nodes, so the node set depends on the type.
        assertEquals(10, convertor.convert(intent("EDGE_UPLINK_PERFORMANCE", true)).getConditionTree().getNodeCount());
    }

    @Test
    public void noConfigWithoutScopeOrSlots() {
        // An intent without a scope condition gives null, and so does a type the convertor does
        // not know.
        assertNull(convertor.convert(intent("EDGE_UPLINK_UTILISATION", false)));
        assertNull(convertor.convert(intent("UNKNOWN_INTENT", true)));
    }
}
