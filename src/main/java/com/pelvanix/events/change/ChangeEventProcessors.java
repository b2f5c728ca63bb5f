/*
 * Registry that turns processor specs into processor instances and finds the ones that apply to a
 * change event. init instantiates each spec's class by reflection, configures it and files it
 * under a bracketed four-part key of object type, property group, property path and event type,
 * using * for an omitted object type, path or event type. getProcessors builds the matching keys
 * for an event and unions the processors found under them, keeping one processor per class.
 */
package com.pelvanix.events.change;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.common.KeyValuesDO;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.PropertyChange;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventProcessors {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String ALL = "*";

    /**
     * Several specs may share a key, and the same class may appear under several keys as separate
     * instances.
     */
    private SetMultimap<String, ChangeEventProcessor> allProcessors  = HashMultimap.create();


    /**
     * Each spec needs a class with a public no-arg constructor implementing ChangeEventProcessor;
     * the first spec that fails aborts init with a RuntimeException, leaving earlier ones
     * registered.
     */
    public void init(ChangeEventProcessorSpecs specs) {
        for(ChangeEventProcessorSpec spec: specs.getProcessorSpecList()) {
            String key = getKey(spec);
            try {
                logger.debug("Registering processor {} key {}", spec.getClassName(), key);
                Class clazz = Class.forName(spec.getClassName());
                ChangeEventProcessor processor = (ChangeEventProcessor)clazz.newInstance();
                processor.setPriority(spec.getPriority());
                processor.setPropertyPath(spec.getPropertyPath());
                // A config entry with several values calls setKeyValues once per value under the
                // same key, in order.
                for(KeyValuesDO keyValues: spec.getProcessorConfigList()) {
                    for(String v: keyValues.getValueList()) {
                        processor.setKeyValues(keyValues.getKey(), v);
                    }
                }
                allProcessors.put(key, processor);
            } catch (Exception e) {
                String msg = String.format("Error in processing change event processor [%s]", key);
                logger.error(msg, e);
                throw new RuntimeException(msg, e);
            }
        }
    }

    public Set<ChangeEventProcessor> getProcessors(ChangeEvent changeEvent) {
        Set<ChangeEventProcessor> processorSet = new HashSet<>();
        Map<String, ChangeEventProcessor> processorMap = new HashMap<>();
        // Keys, and each key's processors, are visited in hash-set order.
        Set<String> keys = getKeys(changeEvent);
        for(String key: keys) {
            Set<ChangeEventProcessor> processors = allProcessors.get(key);
            if(processors != null) {
                for(ChangeEventProcessor processor: processors) {
                    String pClass = processor.getClass().getName();
                    logger.info("Processor key: {} Found: {}", key,pClass);
                    // Only the first instance seen per class name is kept, so two specs of one
                    // class matching the same event yield a single processor, whichever was
                    // visited first, with that instance's priority and path.
                    if(!processorMap.containsKey(pClass)) {
                        processorMap.put(pClass,processor);
                        processorSet.add(processor);
                    }
                }
            }
            else
                logger.warn("No processor found for {}",key);
        }
        if(processorSet.size() ==  0)
            logger.warn("No processor for {}", ChangeEventProcessorUtils.getEventString(changeEvent));
        return processorSet;
    }


    /**
     * Example: a spec with no object type or path, group _denorm and type UPDATE gets the key
     * [*].[_denorm].[*].[UPDATE]; an object type is written by its enum number, not its name.
     */
    private String getKey(ChangeEventProcessorSpec spec) {
        return createKey(
                spec.hasObjectType() ? ("" +spec.getObjectType().getNumber()) : ALL, // NOTE: Number
                spec.getPropertyGroup(),
                spec.hasPropertyPath() ? spec.getPropertyPath() : ALL,
                spec.hasChangeEventType() ? spec.getChangeEventType().name() : ALL
        );
    }

    /**
     * Event-side keys always hold the event's own property group and type name; only the object
     * type and path can be *. An update with changes on paths p and q of object type 7 in group g
     * gives [7].[g].[p].[UPDATE], [7].[g].[q].[UPDATE], [7].[g].[*].[UPDATE] and
     * [*].[g].[*].[UPDATE]; creates and deletes get only the last two forms.
     */
    private Set<String> getKeys(ChangeEvent event) {
        ModelKey modelKey = ModelKey.create(event.getModelKey());
        Set<String> keys = Sets.newHashSet();
        if (event.getEventType() == ChangeEventType.UPDATE) {
            // property specific keys
            for (PropertyChange pc : event.getChangeList()) {
                String key = createKey(
                        "" + modelKey.getObjectType(),
                        event.getPropertyGroup(),
                        pc.getPropertyPath(),
                        event.getEventType().name());
                keys.add(key);
            }
            keys.add(createKey("" + modelKey.getObjectType(),
                    event.getPropertyGroup(),
                    ALL,
                    event.getEventType().name()));

            keys.add(createKey(ALL,
                    event.getPropertyGroup(),
                    ALL,
                    event.getEventType().name()));

        } else {
            // creation or deletion
            keys.add(createKey("" + modelKey.getObjectType(),
                    event.getPropertyGroup(),
                    ALL,
                    event.getEventType().name()));

            keys.add(createKey(ALL,
                    event.getPropertyGroup(),
                    ALL,
                    event.getEventType().name()));

        }
        return keys;
    }

    /**
     * Spec keys and event keys both come from this one format, since lookup is by exact string
     * equality.
     */
    private String createKey(String objectType, String propertyGroup, String propertyPath, String changeEventType) {
         return String.format("[%s].[%s].[%s].[%s]",
                    objectType,
                    propertyGroup,
                    propertyPath,
                    changeEventType
            );
    }
}
