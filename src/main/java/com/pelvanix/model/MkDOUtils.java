package com.pelvanix.model;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeyDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts model keys to and from {@link ModelKeyDO}, their message form (customer, object type,
 * object id).
 */
public final class MkDOUtils {

    private MkDOUtils() {
    }

    public static ModelKeyDO mkDO(ModelKey modelKey) {
        return ModelKeyDO.newBuilder()
                .setCid(modelKey.getCustomerId())
                .setOt(modelKey.getObjectType())
                .setOid(modelKey.getObjectId())
                .build();
    }

    /** @param modelKey the string form "customerId:objectType:objectId" */
    public static ModelKeyDO mkDO(String modelKey) {
        return mkDO(new ModelKey(modelKey));
    }

    /** @param modelKeys model key strings */
    public static List<ModelKeyDO> mkDO(Collection<String> modelKeys) {
        List<ModelKeyDO> out = new ArrayList<>(modelKeys.size());
        for (String modelKey : modelKeys) {
            out.add(mkDO(modelKey));
        }
        return out;
    }

    public static ModelKey mk(ModelKeyDO modelKeyDO) {
        return new ModelKey(modelKeyDO.getCid(), modelKeyDO.getOt(), modelKeyDO.getOid());
    }
}
