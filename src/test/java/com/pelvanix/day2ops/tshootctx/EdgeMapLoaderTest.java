/*
 * Checks that EdgeMapLoader.storeEdgeMap writes an EdgeMap into the config store's key-value store
 * and returns the key it used.
 */
package com.pelvanix.day2ops.tshootctx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;

import java.util.Base64;

import org.junit.Test;

public class EdgeMapLoaderTest {

    @Test
    public void storesTheEdgeMapUnderTheReturnedKey() throws Exception {
        ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());
        EdgeMap edgeMap = EdgeMap.newBuilder()
                .addEdge(Edge.newBuilder().setEdgeId("0").setFromNode("web").setToNode("db").addFlowId(42L))
                .build();

        // The 7 passed to the loader is the same id that the stored value is read back under.
        String key = new EdgeMapLoader(7, store).storeEdgeMap(edgeMap);

        assertTrue(key.startsWith(EdgeMapLoader.KEY_PREFIX));
        String stored = store.getKeyValStore().get(7, key).get();
        // The stored value is Base64 text of the protobuf bytes, so decoding and parsing it must
        // give an equal EdgeMap.
        assertEquals(edgeMap, EdgeMap.parseFrom(Base64.getDecoder().decode(stored)));
    }
}
