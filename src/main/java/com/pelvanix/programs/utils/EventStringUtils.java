/*
 * Renders an event's attributes as "name:value, " pairs by walking the model graph outward from
 * the event's model key. Each call builds its own EntitySource snapshot at the current clock time
 * and a ModelGraph over the shared StoreProgramLibrary.schema. getEventString follows the schema's
 * attribute order, while getSortedEventString drops a few fields and emits sorted reference names
 * first, then sorted primitive names. Both reset the path builder to the event key after every
 * attribute, so each attribute's path starts at the event.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.common.Clock;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.metamodel.AttributeType;
import com.pelvanix.model.metamodel.EntityType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStringUtils {
    private static Logger logger = LoggerFactory.getLogger("EventStringUtils");
    /**
     * Returns "" when no schema type matches the event class; otherwise every pair keeps its
     * trailing separator, e.g. a reference "host" to an entity named "web1" plus primitive
     * "severity" 3 gives "host:web1, severity:3, ".
     */
    public static String getEventString(IEvent event,ConfigStore configStore) {
        IEvent ievt = event;
        Schema schema = StoreProgramLibrary.schema;
        EntitySource source = new EntitySource(Clock.instance().getCurrentTimeMillis(), configStore);
        ModelGraph modelGraph = new ModelGraph(source, schema);
        // The schema lookup uses the Java simple class name, so the schema type must be named
        // exactly like the event class.
        EntityType entityType = schema.getType(ievt.getClass().getSimpleName());
        if (entityType == null) {
            logger.info("No schema type found for event {}", event);
            return "";
        }
        String relString = "";
        PathProcessorBuilder pb = new PathProcessorBuilder(modelGraph);
        pb.start(ievt.getModelKey().toString());
        for(AttributeType at: entityType.getAttributes()) {
            if (at.isReference()) {
                Processor<Vertex, Vertex> refProcessor = pb.rel(at.getName()).build();
                while (refProcessor.hasNext()) {
                    Vertex v = refProcessor.next();
                    // Reference targets are read as IEntity, and their getName() value is what is
                    // printed, not their key.
                    String name = ((IEntity)((ModelVertex)v).getRawElement()).getName();
                    relString += at.getName()+":"+name+", ";
                }
            } else if (at.isPrimitive()) {
                Processor<Vertex, Object> objProcessor = pb.prop(at.getName()).build();
                while (objProcessor.hasNext()) {
                    // A value whose retrieval throws is logged at debug and left out, and the loop
                    // keeps polling the processor.
                    try {
                        relString += at.getName() + ":" + objProcessor.next() + ", ";
                    } catch(Exception e){
                        logger.debug("Got exception for "+at.getName());
                    }
                }
            }
            pb.reset(ievt.getModelKey().toString());
        }
        logger.debug(relString);
        return relString;


    }

    /**
     * Used only by getSortedEventString; getEventString prints these attributes too.
     */
    static private List<String> skipFields = new ArrayList<String>(Arrays.asList(
         "objectGuid" ,"searchRelatedEntities" , "subTypes","searchRelatedEntityIds"
    ));
    /**
     * If the schema has no type for the event class, the null entityType fails inside the try, so
     * the method logs and returns "".
     */
    public static String getSortedEventString(IEvent event,ConfigStore configStore) {
        IEvent ievt = event;
        Schema schema = StoreProgramLibrary.schema;
        EntitySource source = new EntitySource(Clock.instance().getCurrentTimeMillis(), configStore);
        ModelGraph modelGraph = new ModelGraph(source, schema);
        EntityType entityType = schema.getType(ievt.getClass().getSimpleName());
        String relString = "";
        PathProcessorBuilder pb = new PathProcessorBuilder(modelGraph);
        pb.start(ievt.getModelKey().toString());
        // TreeSets both order the names alphabetically and drop duplicate names, which makes the
        // output order independent of schema order.
        SortedSet<String> references = new TreeSet<String>(),properties = new TreeSet<String>();

        try {
            for (AttributeType at : entityType.getAttributes()) {
                if (skipFields.contains(at.getName())){
                    continue;
                }
                if (at.isReference()) {
                    references.add(at.getName());
                }
                else if (at.isPrimitive())
                {
                    properties.add(at.getName());

                }
            }

            // All references are emitted before any primitive property, even when a property name
            // sorts earlier.
            Iterator<String> it = references.iterator();
            String it_name;
            while (it.hasNext()) {
                it_name = it.next().toString();
                Processor<Vertex, Vertex> refProcessor = pb.rel(it_name).build();
                while (refProcessor.hasNext()) {
                    Vertex v = refProcessor.next();
                    String name = ((IEntity) ((ModelVertex) v).getRawElement()).getName();
                    relString += it_name + ":" + name + ", ";
                }
                pb.reset(ievt.getModelKey().toString());
            }

            it = properties.iterator();
            while (it.hasNext()) {
                it_name = it.next().toString();
                Processor<Vertex, Object> objProcessor = pb.prop(it_name).build();
                while (objProcessor.hasNext()) {
                    try {
                        relString += it_name + ":" + objProcessor.next() + ", ";
                } catch (Exception e) {
                    logger.debug("Got exception for " + it_name);
                }
            }
            pb.reset(ievt.getModelKey().toString());
        }
    } catch (Exception e)
    {
        // Any failure stops the remaining traversal, and whatever pairs were built up to that
        // point are still returned.
        e.printStackTrace();
        logger.info("Failed while getting string for event {}",event);

    }
        logger.
                debug(relString);
        // An empty result is logged as an error but still returned to the caller.
        if (relString.isEmpty())
        {
            logger.error("Got empty event string for event {}",event);
        }
        return relString;

    }
}
