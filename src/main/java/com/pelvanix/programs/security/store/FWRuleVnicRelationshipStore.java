/*
 * Persists one firewall rule to vnic association record for each rule and compute manager pair in
 * the key-value store, and lists the vnic model keys known for a compute manager. The write, read
 * and delete methods all derive the same key from the compute manager's key string and the rule's
 * cid, ot and oid, and all use the rule's cid as the store partition, so a record is reachable
 * only when both model keys match exactly. Values are protobuf bytes in Base64. A read of a
 * missing record yields an empty association that is not written back.
 */
package com.pelvanix.programs.security.store;

import com.amazonaws.annotation.NotThreadSafe;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.FirewallRuleVnicAssociation;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.sdmgenerator.VnicChangeGenerator;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;

import java.util.Base64;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>Description</h2>
 *
 * Stores, reads and deletes the firewall rule - vnic association per rule and compute manager (VC)
 * in the key-value store, and looks up the vnics known for a compute manager.
 *
 * <pre>
 * key:   FWRVnicAssociation-&lt;VC model key&gt;-&lt;rule cid&gt;:&lt;rule ot&gt;:&lt;rule oid&gt;
 * value: Base64 encoded FirewallRuleVnicAssociation
 * </pre>
 */
@NotThreadSafe

public class FWRuleVnicRelationshipStore {

    private static final Logger logger = LoggerFactory.getLogger(FWRuleVnicRelationshipStore.class);
    /**
     * Kept so getAllVnics can build a VnicChangeGenerator against the same session the store was
     * taken from.
     */
    private ISession session;
    private final ConfigStore.KeyValueStore keyVal;

    public FWRuleVnicRelationshipStore(ISession session) {

        this.session = session;
        // The key-value store is resolved once here and reused by every store, read and delete
        // call.
        keyVal = session.getConfigStore().getKeyValStore();

    }

    public Set<ModelKeyDO> getVnicsForAny()
    {
        // Returns no vnics for now
       return Sets.newHashSet();
    }

    public Set<ModelKeyDO> getAllVnics(ModelKeyDO vcMkDO)
    {
        // The generator is keyed by the compute manager's model key string form, so the inventory
        // lookup is scoped to that compute manager.
        String vcMkStr = mk(vcMkDO).getKey();
        VnicChangeGenerator vnicGenerator = new VnicChangeGenerator(session, vcMkStr);
        return vnicGenerator.getVnicMksFromInv();
    }
    /**
     * Returns the delete future without waiting on it; the removal is finished only once that
     * future completes.
     */
    public ListenableFuture<Void> deleteAsso(ModelKeyDO ruleMkDO, ModelKeyDO vcMkDO) {
        String fwrVnicAssociationKey = getFWRVnicAssociationKey(ruleMkDO, vcMkDO);
        return keyVal.delete(ruleMkDO.getCid(), fwrVnicAssociationKey);
    }

    /**
     * Overwrites any earlier value for this rule and compute manager with the full serialized
     * message, and returns the future without blocking.
     */
    public ListenableFuture<Void> storeAsso(ModelKeyDO ruleMkDO, ModelKeyDO vcMkDo, FirewallRuleVnicAssociation ruleVnicAsso) {
        String fwrVnicAssociationKey= getFWRVnicAssociationKey(ruleMkDO, vcMkDo);
        return keyVal.set(ruleMkDO.getCid(), fwrVnicAssociationKey, Base64.getEncoder().encodeToString(ruleVnicAsso.toByteArray()),
                Long.MAX_VALUE);
    }

    public FirewallRuleVnicAssociation getOrCreateAssoObj(ModelKeyDO ruleMkDO, ModelKeyDO vcMkDo) {

        String fwrVnicAssociationKey = getFWRVnicAssociationKey(ruleMkDO, vcMkDo);
        try {
            // Blocks on the future, so this call waits for the store round trip.
            String val = keyVal.get(ruleMkDO.getCid(), fwrVnicAssociationKey).get();

            // A null or empty value means no record exists yet, so control falls through to the
            // fresh empty association below.
            if (NullOrEmpty.isFalse(val)) {
                return FirewallRuleVnicAssociation
                        .newBuilder()
                        .mergeFrom(Base64.getDecoder().decode(val))
                        .build();
            }
        } catch (Exception e) {
            logger.error("Error in fetching fwrVnicAssociationKey: " + fwrVnicAssociationKey, e);
            // Any failure, including a store error or an unparsable value, is logged with the key
            // and rethrown unchecked.
            throw Throwables.propagate(e);
        }
        return FirewallRuleVnicAssociation.newBuilder().build();
    }

    private static String getFWRVnicAssociationKey(ModelKeyDO goMk, ModelKeyDO vcMkDo) {
        String vcMk = mk(vcMkDo).getKey() ;
        // For a rule with cid c1, ot Rule and oid 7 this yields "FWRVnicAssociation-<vc
        // key>-c1:Rule:7", where <vc key> is ModelKey.getKey() of the compute manager.
        return String.format("FWRVnicAssociation-%s-%s:%s:%s", vcMk, goMk.getCid() , goMk.getOt(), goMk.getOid());
    }

    private static ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    private static ModelKeyDO mkDO(Reference goRef) {
        return mkDO(goRef.getModelKey().getKey());
    }

    static ModelKeyDO mkDO(final String mkeyString) {
        // Parses the string back into its customer id, object type and object id, then copies
        // those into the protobuf key.
        final ModelKey modelKey = new ModelKey(mkeyString);
        return ModelKeyDO.newBuilder().setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId())
                .build();
    }
}
