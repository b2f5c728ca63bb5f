package com.pelvanix.model;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ModelKeyDO;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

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

    /** @param modelKeys model key strings; the result keeps their order, without repeats */
    public static Set<ModelKeyDO> mkDO(Collection<String> modelKeys) {
        Set<ModelKeyDO> out = new LinkedHashSet<>();
        for (String modelKey : modelKeys) {
            out.add(mkDO(modelKey));
        }
        return out;
    }

    /** @return the model key a reference points at */
    public static ModelKeyDO mkDO(Reference reference) {
        return mkDO(reference.getModelKey());
    }

    /** @param references references to entities; the result holds the model keys they point at */
    public static Set<ModelKeyDO> mkDO(Set<Reference> references) {
        Set<ModelKeyDO> out = new LinkedHashSet<>();
        for (Reference reference : references) {
            out.add(mkDO(reference.getModelKey()));
        }
        return out;
    }

    public static ModelKey mk(ModelKeyDO modelKeyDO) {
        return new ModelKey(modelKeyDO.getCid(), modelKeyDO.getOt(), modelKeyDO.getOid());
    }
}
