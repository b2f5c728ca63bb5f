/*
 * Turns named relations into stored entities that are linked by canonical references. For each
 * Relation, both endpoints are looked up by name in the config store, or created and stored if
 * absent. The source entity's attribute named by the relation then gets a reference to the target,
 * and the source is stored again at the same time. The schema says whether the attribute holds a
 * single reference or a collection, and the matching getter and setter are found by reflection.
 * Nothing is batched: every store call goes through ConfigStoreUtils with the shared change event
 * queue.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.metamodel.AttributeType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ModelCreator {

    private final ConfigStore configStore;
    /**
     * Taken from StoreProgramLibrary at construction, so the type and attribute lookups in the
     * update methods depend on that static schema being set before this class is built.
     */
    private final Schema schema;
    /**
     * Passed to every store call, both for newly created endpoints and for updated sources; unlike
     * the config store, it is not null-checked.
     */
    private final ChangeEventQueue changeEventQueue;

    public ModelCreator(ConfigStore configStore, ChangeEventQueue changeEventQueue) {
        Preconditions.checkNotNull(configStore, "config store");
        this.configStore = configStore;
        this.schema = StoreProgramLibrary.schema;
        this.changeEventQueue = changeEventQueue;
    }

    /**
     * Processes relations in list order, and each is fully stored before the next starts; an
     * exception stops the loop, and the relations handled before it stay stored.
     */
    public void records(int customerId, long time, List<Relation> relations) throws Exception {
        for (Relation relation : relations) {
            record(customerId, time, relation);
        }
    }

    /**
     * Both endpoints are resolved first, so a missing target is created and stored even though
     * only the source is updated; afterwards only e1 is stored again, under the _canonical
     * property at the given time.
     */
    public void record(int customerId, long time, Relation relation) throws Exception {
        IEntity e1 = getOrCreateEntity(configStore, customerId, time, relation.name1, relation.ot1);
        IEntity e2 = getOrCreateEntity(configStore, customerId, time, relation.name2, relation.ot2);
        updateObject(e1, relation.relation, Reference.createCanonicalRef(e2), schema);
        // save instance updated
        ConfigStoreUtils.store(e1.getModelKey(), configStore, e1, BaseCoreEntity.PropertyName._canonical.name(), time, false,
            changeEventQueue);
    }        

    /**
     * Same steps as record, except that the update accepts a collection getter that returns null
     * and treats it as an empty set.
     */
    public void recordFexChassis(int customerId, long time, Relation relation) throws Exception {
        IEntity e1 = getOrCreateEntity(configStore, customerId, time, relation.name1, relation.ot1);
        IEntity e2 = getOrCreateEntity(configStore, customerId, time, relation.name2, relation.ot2);
        updateObjectFexChassis(e1, relation.relation, Reference.createCanonicalRef(e2), schema);
        // save instance updated
        ConfigStoreUtils.store(e1.getModelKey(), configStore, e1, BaseCoreEntity.PropertyName._canonical.name(), time, false,
            changeEventQueue);
    }        

    /**
     * Resolves the name to an object id, creating the id if needed, and builds the model key from
     * customer, object type number and id. It then reads the canonical object at the given time.
     * When none exists, a new instance named after the name is built and stored at once, so a
     * later call for the same name and type finds it.
     */
    private IEntity getOrCreateEntity(ConfigStore configStore, int customerId, long time, String name, ObjectType ot) throws Exception {
        
        // get object id for name and customer id
        Optional<Long> idOpt = Optional.fromNullable(configStore.getOrCreateObjectId(customerId, name).get());
        Long id = idOpt.get();

        // build model key for type and id
        ModelKey key = ModelKey.create(customerId, ot.getNumber(), id);

        // The concrete entity class is chosen from the numeric object type; it is used both for
        // the read and for reflective construction.
        Class clazz = ModelObjectMapper.getClassForId(key.getObjectType());

        // check if an instance exists for the key
        Optional<?> optional =
                ConfigStoreUtils.retrieveCanonicalObject(configStore, key, clazz, time);
        IEntity entity = null;
        if (optional.isPresent()) {
            entity = (IEntity) optional.get();
        }

        if (entity == null) {
            entity = createObject(clazz, name);
            ConfigStoreUtils.store(key, configStore, entity, BaseCoreEntity.PropertyName._canonical.name(), time, false,
                changeEventQueue);
        }
        return entity;
    }

    /**
     * Needs a public no-argument constructor and a BaseDataEntity subclass; the name is used as
     * both the object GUID and the display name.
     */
    private IEntity createObject(Class clazz, String name) throws Exception {
        BaseDataEntity entity = (BaseDataEntity) clazz.getConstructor().newInstance();
        entity.setObjectGuid(name);
        entity.setName(name);
        return entity;
    }

    /**
     * The attribute is looked up under the entity's simple class name, and attributes that are not
     * references leave the entity unchanged. For a collection, the current set is copied into a
     * new HashSet, the new reference is added, and the set is written back, so adding a reference
     * that is already present changes nothing. For a single reference, the new one replaces the
     * old.
     */
    private void updateObject(IEntity entity, String relation, Reference reference, Schema schema) throws Exception {
        // get attribute
        AttributeType attribute = schema.getType(entity.getClass().getSimpleName()).getAttribute(relation);

        // update entity for reference
        if (attribute.isReference()) {

            Method getter = getGetter(entity.getClass(), attribute.getName());
            Method setter = getSetter(entity.getClass(), attribute.getName());

            if (attribute.isCollection()) {
                Set s = (Set) getter.invoke(entity);
                Set<Reference> references = new HashSet<>();
                references.addAll(s);
                references.add(reference);
                setter.invoke(entity, references);
            } else {
                setter.invoke(entity, reference);
            }
        }
    }

    /**
     * Differs from updateObject only in the null check on the current collection.
     */
    private void updateObjectFexChassis(IEntity entity, String relation, Reference reference, Schema schema) throws Exception {
         // get attribute
        AttributeType attribute = schema.getType(entity.getClass().getSimpleName()).getAttribute(relation);
        // update entity for reference
        if (attribute.isReference()) {

            Method getter = getGetter(entity.getClass(), attribute.getName());
            Method setter = getSetter(entity.getClass(), attribute.getName());

            if (attribute.isCollection()) {
                Set s = (Set) getter.invoke(entity);
                if(null==s){
                    s = (Set) new HashSet<>();
                }
                Set<Reference> references = new HashSet<>();
                references.addAll(s);
                references.add(reference);
                setter.invoke(entity, references);
            } else {
                setter.invoke(entity, reference);
            }
        }
    }


    /**
     * Picks a public method whose name starts with "set" and ends with the attribute name minus
     * its first character, so the case of that first letter may differ; for attribute "device",
     * setDevice matches. Iterables.find throws NoSuchElementException when nothing matches.
     */
    private Method getSetter(Class<? extends IEntity> clazz, final String name) {
        Method m = Iterables.find(Arrays.asList(clazz.getMethods()), new Predicate<Method>() {
            @Override
            public boolean apply(@Nullable Method input) {
                return input.getName().startsWith("set") && input.getName().endsWith(name.substring(1));
            }
        });
        return m;
    }

    /**
     * Same suffix rule as getSetter, but accepts names beginning with either "get" or "is".
     */
    private Method getGetter(Class<? extends IEntity> clazz, final String name) {
        Method m = Iterables.find(Arrays.asList(clazz.getMethods()), new Predicate<Method>() {
            @Override
            public boolean apply(@Nullable Method input) {
                return (input.getName().startsWith("get") || input.getName().startsWith("is"))
                    && input.getName().endsWith(name.substring(1));
            }
        });
        return m;
    }

    /**
     * Plain holder for one directed link: the entity (ot1, name1) gets its attribute named
     * relation pointed at the entity (ot2, name2).
     */
    public static class Relation {
        public ObjectType ot1;
        public String name1;
        public ObjectType ot2;
        public String name2;
        public String relation;

        /**
         * Fills all five fields; for example, rel(typeA, "x", typeB, "y", "attr") makes record set
         * x's attr to reference y.
         */
        public static Relation rel(ObjectType ot1, String name1, ObjectType ot2, String name2,
                                   String relation) {
            Relation relationship = new Relation();
            relationship.ot1 = ot1;
            relationship.name1 = name1;
            relationship.ot2 = ot2;
            relationship.name2 = name2;
            relationship.relation = relation;
            return relationship;
        }
    }
}
