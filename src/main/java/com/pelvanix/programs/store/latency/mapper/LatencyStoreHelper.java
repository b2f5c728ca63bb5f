/*
 * Writes latency pair-info denormalized objects to the config store only when they differ from the
 * copy stored at the given time, and deletes such objects. Both store methods read the existing
 * object, compare it with equals and, when it differs, write it with a flag that is true when the
 * name is new or changed. They return whether a write happened, so an unchanged object causes no
 * write.
 */
package com.pelvanix.programs.store.latency.mapper;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.InterfacePairInfoDO;
import com.pelvanix.model.denormalized.InterfacePnicPairInfoDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

//Helper class used by latency program

public class LatencyStoreHelper {

    /**
     * Package-private. Returns true after writing and false when the stored object equals the new
     * one; errors from the read or write propagate.
     */
    boolean storeInterfacePnicPairInfo(ConfigStore configStore, ModelKey mk,
                                       InterfacePnicPairInfoDO interfacePnicInfo, long time) throws Exception {


        // Blocks until the read at the given time completes, so the comparison sees the stored
        // state.
        InterfacePnicPairInfoDO existing =
                (InterfacePnicPairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, mk,
                        InterfacePnicPairInfoDO.newBuilder(),
                        time).get();

        //compare object by object, not by serialized bytestring
        if (!interfacePnicInfo.equals(existing)) {
            // True when nothing is stored yet or the name differs; a change to other fields with
            // the same name writes with false.
            boolean storeName = (existing == null || !existing.getName().equals(interfacePnicInfo.getName()));
            ConfigStoreUtils.storeDenormObject(configStore, mk, interfacePnicInfo,
                    BaseCoreEntity.PropertyName._denorm.name(), time, storeName);
            return true;
        }
        return false;
    }

    /**
     * Same read, compare and write steps as the pnic variant, applied to interface pairs.
     */
    boolean storeInterfacePairInfo(ConfigStore configStore, ModelKey mk, InterfacePairInfoDO interfacePairInfo,
                                   long time) throws Exception {
        InterfacePairInfoDO existing =
                (InterfacePairInfoDO) ConfigStoreUtils.retrieveDenormObjectAsync(configStore, mk,
                        InterfacePairInfoDO.newBuilder(), time).get();

        //compare object by object, not by serialized bytestring
        if (!interfacePairInfo.equals(existing)) {
            boolean storeName = (existing == null || !existing.getName().equals(interfacePairInfo.getName()));
            ConfigStoreUtils.storeDenormObject(configStore, mk, interfacePairInfo,
                    BaseCoreEntity.PropertyName._denorm.name(), time, storeName);
            return true;
        }
        return false;
    }

    /**
     * Deletes the _denorm property of the entity at the given time, passing true as the final
     * flag; no result or error is returned.
     */
    public void deleteLatencyInfoEntity(int cid, ConfigStore configStore, ModelKey mk, long time) {
        ConfigStoreUtils.delete(cid, configStore, mk, BaseCoreEntity.PropertyName._denorm.name(),
                time, true);
    }

}
