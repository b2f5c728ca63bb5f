/*
 * Adapts the generic store pipeline to core entities that carry exactly one canonical data object
 * of type T. For each parsed entity, transform fetches or creates that data object, attaches it,
 * records the manager reference and lets the subclass fill it through doMap. doStoreDataObjects
 * then writes only that object under the canonical property group. The diff from that write comes
 * back through processDiff to the typed hook processBaseEntityDiff. Vendor data is stored whenever
 * this write reports a change.
 */
package com.pelvanix.programs.store;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic SDMProcessor that stores canonical data model entity in ConfigStore
 *
 * @param <E> Core Entity class
 * @param <T> Canonical Data Entity class
 */
@Deprecated
public abstract class BaseStoreConfigProgram<E extends BaseCoreEntity<?, T>, T extends BaseDataEntity>
        extends GenericStoreConfigProgram<E> {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Forwards the diff produced by storeData to the typed hook; the cast to T is unchecked, so
     * the entity passed in is taken to be the canonical data object.
     */
    @Override
    protected <A extends IEntity> void processDiff(final A newEntity, final int customerId,
                                                   final DiffResult diff,
                                                   List<SelfDescribingMessageDO> sdms) {
        processBaseEntityDiff((T) newEntity, customerId, diff, sdms);
    }

    /**
     * Empty by default; subclasses override it to react to the diff, for example by appending
     * follow-up messages to sdms.
     */
    protected void processBaseEntityDiff(final T newEntity, final int customerId,
                                     final DiffResult diff,
                                     List<SelfDescribingMessageDO> sdms) {
    }


    /**
     * The data object is attached before storeManagerRef and doMap run, because both work on
     * newObj. The list is filled from getDataObject after doMap, so it holds whatever data object
     * newObj carries at that point.
     */
    @Override
    protected final List<IEntity> transform(final E newObj, final int customerId, List<SelfDescribingMessageDO> sdms) {
        T dataObj = getOrCreateDataEntityInstance(newObj, customerId);
        newObj.setDataObject(dataObj);
        storeManagerRef(newObj, customerId);
        List<IEntity> canonical = new ArrayList<>();
        doMap(newObj, customerId, sdms);
        canonical.add(newObj.getDataObject());
        return canonical;
    }

    /**
     * Ignores the class, so every entity in this hierarchy maps to the canonical group.
     */
    @Override
    protected String getPropertyGroup(Class objectClass) {
        return getPropertyGroup();
    }

    @Override
    protected String getPropertyGroup() {
        return BaseCoreEntity.PropertyName._canonical.name();
    }

    protected abstract void doMap(E newObj, int customerId, List<SelfDescribingMessageDO> sdms);

    /**
     * The list from transform is not walked; only newObj's attached data object is stored, so
     * there is one write per payload.
     */
    @Override
    protected boolean doStoreDataObjects(final List<IEntity> entities, final int customerId,
                                         List<SelfDescribingMessageDO> sdms, final E newObj) {
        return doStoreDataObject(newObj, customerId, sdms);
    }

    protected boolean doStoreDataObject(final E obj, final int customerId,
                                        List<SelfDescribingMessageDO> sdms) {
        T dataObj = obj.getDataObject();
        // The left value of the pair is what processObject returns, and execute reads it as the
        // change flag.
        return storeData(customerId, dataObj, getPropertyGroup(), sdms, dataObj.getClass()).getLeft();
    }

    protected abstract T getOrCreateDataEntityInstance(final E newObj, final int customerId);

    /**
     * Reads the previously stored canonical version through the per-message session helpers, so it
     * only works during execute.
     */
    protected final T getOldDataObject(final E newObj, int customerId, String type) {
        return (T) getOldDataObject(newObj.getObjectGuid(), customerId, type, newObj.getDataObjectClass(),
                                    getPropertyGroup());
    }

    protected abstract void storeManagerRef(final E newObj, final int customerId);

    /**
     * With this set, execute stores the vendor entity whenever the canonical write reports a
     * change.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return true;
    }
}
