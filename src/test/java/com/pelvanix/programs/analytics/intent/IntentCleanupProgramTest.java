/*
 * Starts IntentCleanupProgram on the in-memory config store and stores two intents that reference
 * managers. It then runs one key message per intent through execute and reads the intents back at
 * the latest version. An intent whose only manager was never stored is gone afterwards. One that
 * also references a stored manager survives, with the missing reference dropped and the stored one
 * kept.
 */
package com.pelvanix.programs.analytics.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvanix.grid.sdmgraph.SDMProcessorClassConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorConfig;
import com.pelvanix.grid.sdmgraph.SDMProcessorInitConfig;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IntentDO;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.Test;

/**
 * Runs intent messages through the program: an intent whose managers are all gone is deleted, one
 * that keeps a manager keeps only that one.
 */
public class IntentCleanupProgramTest {

    /**
     * Customer id for every key and message in this test.
     */
    private static final int CID = 91;

    /**
     * Stores an intent with the given object id as its denormalized form at time 500, with one
     * manager reference per key passed, and returns the intent's key.
     */
    private static ModelKey storeIntent(ConfigStore store, long oid, ModelKey... managers) {
        ModelKey intentMk = new ModelKey(CID, ObjectType.INTENT.getNumber(), oid);
        IntentDO.Builder intent = IntentDO.newBuilder().setModelKey(intentMk.getKey()).setName("intent-" + oid)
                .setIntentTypeId("EDGE_UPLINK_UTILISATION");
        for (ModelKey manager : managers) {
            intent.addManagers(ReferenceDO.newBuilder().setModelKey(manager.getKey()));
        }
        ConfigStoreUtils.storeDenormObject(store, intentMk, intent.build(), 500);
        return intentMk;
    }

    @Test
    public void deletesIntentsWithoutManagersAndDropsTheManagersThatAreGone() throws Exception {
        // The program is configured below for the MEMORY store type, which matches the store this
        // test writes to.
        ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
        IntentCleanupProgram program = new IntentCleanupProgram();
        BaseConfiguration properties = new BaseConfiguration();
        properties.addProperty("CONFIG_STORE_TYPE", "MEMORY");
        // start must succeed before execute is called.
        assertTrue(program.start(new SDMProcessorInitConfig(0, "cleanup_0", new SDMProcessorConfig("cleanup_0"),
                new SDMProcessorClassConfig(IntentCleanupProgram.class.getName(), properties),
                new ChangeEventQueue(), 1, 0, 1)));

        // Only this manager is stored, at time 500; manager 12 exists only as a reference.
        VCManager live = new VCManager();
        live.setModelKey(new ModelKey(CID, ObjectType.VC_MANAGER.getNumber(), 11));
        ConfigStoreUtils.store(CID, store, live, BaseCoreEntity.PropertyName._canonical.name(), 500, false, null);
        ModelKey gone = new ModelKey(CID, ObjectType.VC_MANAGER.getNumber(), 12);
        ModelKey dangling = storeIntent(store, 21, gone);
        ModelKey kept = storeIntent(store, 22, gone, live.getModelKey());

        // Each message carries one intent key at time 1000, which is after the intents and the
        // manager were stored at 500.
        for (ModelKey intent : new ModelKey[] {dangling, kept}) {
            program.execute(SelfDescribingMessageDO.newBuilder().setCustomerId(CID).setTimestamp(1000)
                    .addPayloads(KeyMessage.newBuilder().setKey(intent.getKey()).setTimeinstant(1000).build().toByteString()).build());
        }

        // A session at the highest version sees whatever the program wrote last.
        SessionUtils sessionUtils = new SessionUtils(SessionFactory.getInstance().getVersionMaxTimeSession(store,
                DataModelFactory.createFromResources(), Long.MAX_VALUE - 1, new ChangeEventQueue()));
        // The intent whose managers are all gone reads back as null.
        assertNull(sessionUtils.getDenorm(dangling, IntentDO.newBuilder()));
        IntentDO keptIntent = sessionUtils.getDenorm(kept, IntentDO.newBuilder());
        // Manager 12 is dropped and the live manager stays.
        assertEquals(1, keptIntent.getManagersCount());
        assertEquals(live.getModelKey().getKey(), keptIntent.getManagers(0).getModelKey());
    }
}
