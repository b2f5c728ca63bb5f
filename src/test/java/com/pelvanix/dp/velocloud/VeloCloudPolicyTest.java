/*
 * Checks how Gson maps policy JSON onto VeloCloudPolicy: which fields it fills by name, how nested
 * parts and lists read back, and what absent parts report.
 */
package com.pelvanix.dp.velocloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;

import org.junit.Test;

/**
 * A business policy read from the collector's JSON, as the VeloCloud policy store program reads it.
 */
public class VeloCloudPolicyTest {

    /**
     * Lenient parsing accepts the single-quoted strings that the test JSON uses.
     */
    private static VeloCloudPolicy parse(String json) {
        return new GsonBuilder().setLenient().create().fromJson(json, VeloCloudPolicy.class);
    }

    @Test
    public void readsFieldsByName() {
        VeloCloudPolicy policy = parse("{'ruleLogicalId':'r-1','name':'web','enterpriseId':7,'edgeId':'12',"
                + "'match':{'app':{'appId':-1,'classId':4},'destination':{'hostname':'h','destination':{'ip':'10.0.0.1',"
                + "'portLow':80,'portHigh':80}}},"
                + "'action':{'routeType':'edge2Cloud','edge2CloudRouteAction':{'interface':'GE3','vlanId':10,"
                + "'routeCfg':{'backHaulEdges':[{'edgeId':3,'edgeLogicalId':'e-3'}]}}}}");

        assertEquals("r-1", policy.getRuleLogicalId());
        // The numeric enterpriseId 7 reads back as the string "7".
        assertEquals("7", policy.getEnterpriseId());
        assertEquals(-1, policy.getMatch().getApp().getAppId());
        // The JSON has classId but no dscp, so only hasClassId is true.
        assertTrue(policy.getMatch().getApp().hasClassId());
        assertFalse(policy.getMatch().getApp().hasDscp());
        assertEquals(80, policy.getMatch().getDestination().getDestination().getPortLow());
        assertEquals("GE3", policy.getAction().getEdge2CloudRouteAction().getInterface());
        // The backHaulEdges array holds one object, so the count is one and the first list entry
        // carries its edgeLogicalId.
        assertEquals(1, policy.getAction().getEdge2CloudRouteAction().getRouteCfg().getBackHaulEdgesCount());
        assertEquals("e-3", policy.getAction().getEdge2CloudRouteAction().getRouteCfg().getBackHaulEdgesList()
                .get(0).getEdgeLogicalId());
    }

    @Test
    public void missingPartsReadAsUnset() {
        VeloCloudPolicy policy = parse("{'name':'p'}");

        // With profileId absent, hasProfileId is false and its getter gives the empty string, not
        // null.
        assertFalse(policy.hasProfileId());
        assertEquals("", policy.getProfileId());
        // An absent match or action still gives a non-null object whose parts report unset, down
        // to an empty back-haul list.
        assertFalse(policy.getMatch().hasApp());
        assertFalse(policy.getAction().hasNat());
        assertEquals(0, policy.getAction().getEdge2EdgeRouteAction().getRouteCfg().getBackHaulEdgesCount());
    }
}
