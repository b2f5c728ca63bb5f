/*
 * Turns a batch of events into one line each of the form "Time: ...; name: ...; message: ...;
 * severity: ...; <other attributes>". getEventStrings runs three steps in a fixed order:
 * processEvents collects each event's attribute values from the graph into KV lists keyed by model
 * key, extractRefs resolves the keys of every referenced entity to names in keyNameMap, and
 * buildStrings formats each event using that map. The path builder, entityType and keyNameMap are
 * instance fields that these steps reuse and change across calls.
 */
package com.pelvanix.programs.utils;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.metamodel.AttributeType;
import com.pelvanix.model.metamodel.EntityType;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventUtils {

    private IReadSession session;
    private Schema schema;
    private ModelGraph modelGraph;
    /**
     * Starts as the IEvent type but is overwritten with each event's own type in processEvents.
     */
    private EntityType entityType;
    private PathProcessorBuilder pb;
    private ConfigStore configStore;


    /**
     * Attributes with these names are never traversed, so they never reach the formatted output.
     */
    static private List<String> skipFields = new ArrayList<String>(Arrays.asList(
            "bag", "objectGuid", "searchRelatedEntities", "subTypes", "searchRelatedEntityIds", "subTypesEnum",
            "propertyBag", "relatedEntities", "assetIdentifier", "recommendations", "sourceId", "associationEntities",
            "eventType", "eventImpactType"
    ));

    /**
     * Filled by extractRefs and read by buildStrings; it is never cleared, so names resolved in
     * earlier calls remain available.
     */
    private final Map<ModelKey, String> keyNameMap = new HashMap<>();
    /**
     * Formats in the JVM default time zone and locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
    /**
     * {4} receives the remaining attributes, already joined as "name: value; " pieces.
     */
    private MessageFormat messageFormat = new MessageFormat("Time: {0}; name: {1}; message: {2}; severity: {3}; {4}");
    /**
     * Removes a "modelKey=", "objectGuid=" or "propertyName=" token together with its following
     * space, e.g. "a modelKey=abc b" becomes "a b"; a token at the very end with no trailing space
     * is kept.
     */
    private String regEx4UnwantedItems = "modelKey=(\\S+) |objectGuid=(\\S+) |propertyName=(\\S+) ";

    private Pattern pattern = Pattern.compile(regEx4UnwantedItems);
    private Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Pairs an attribute with the list of graph results for it; values are ModelVertex objects
     * whose raw element is the value or a Reference.
     */
    class KV {
        AttributeType attributeType;
        Object v;
    }

    /**
     * configStore is not validated here; extractRefs passes it to the name lookup.
     */
    public EventUtils(IReadSession session, Schema schema, ModelGraph modelGraph, ConfigStore configStore) {
        Validate.notNull(session, "Session can't be null");
        Validate.notNull(schema, "Schema can't be null");
        Validate.notNull(modelGraph, "ModelGraph can't be null");
        this.schema = schema;
        this.session = session;
        this.modelGraph = modelGraph;
        this.entityType = schema.getType(IEvent.class.getSimpleName());
        this.pb = new PathProcessorBuilder(modelGraph);
        this.configStore = configStore;
    }

    /**
     * extractRefs must run before buildStrings, because reference values are printed from
     * keyNameMap. Output follows HashMap key order, not input order; events that share a model key
     * yield one line, and events whose processing threw yield none.
     */
    public List<String> getEventStrings(List<IEvent> eventList) {

        Map<ModelKey, List<KV>> map = processEvents(eventList);
        extractRefs(map);

        return buildStrings(map);
    }


    private List<String> buildStrings(Map<ModelKey, List<KV>> eventsMap) {
        List<String> retList = new ArrayList<>();
        for (ModelKey modelKey : eventsMap.keySet()) {
            StringBuilder stringBuilder = new StringBuilder();
            String messageString = "", name = "", dateTime = "", severity = "";
            List<KV> kvList = eventsMap.get(modelKey);

            // Sorting by attribute name makes the trailing attribute section alphabetical.
            kvList.sort((o1, o2) -> o1.attributeType.getName().compareTo(o2.attributeType.getName()));

            for (KV kv : kvList) {
                String attributeValue;

                // Attributes with no values are skipped entirely.
                int length = ((List) kv.v).size();
                if (length == 0) continue;
                String attributeName = kv.attributeType.getName();
                boolean isMultiValueAttribute = false;
                // A bracketed list is used when there is more than one value and the attribute is
                // a reference or is not one of the four header fields, e.g. reference "hosts" with
                // targets named a and b gives "hosts: [a, b]; ", while a single value gives
                // "hosts: a; ".
                if (length > 1 && (kv.attributeType.isReference() || !(attributeName.equalsIgnoreCase("message")
                        || attributeName.equalsIgnoreCase("timestampInMs") || attributeName.equalsIgnoreCase("eventSeverity")
                        || attributeName.equalsIgnoreCase("name")))) {
                    isMultiValueAttribute = true;
                    stringBuilder.append(attributeName).append(": [");
                }
                for (Object obj : (List) kv.v) {
                    if (kv.attributeType.isReference()) {
                        // If the name lookup did not return this key, the value is null and the
                        // builder prints "null".
                        attributeValue = keyNameMap.get(((Reference) ((ModelVertex) obj).getRawElement()).getModelKey());
                    } else {
                        attributeValue = ((ModelVertex) obj).getRawElement().toString();
                        // The four header fields are kept out of the attribute section; when one
                        // has several values, the last one wins.
                        if (attributeName.equalsIgnoreCase("message")) {
                            messageString = attributeValue;
                            continue;
                        } else if (attributeName.equalsIgnoreCase("timestampInMs")) {
                            try {
                                // The value is read as epoch milliseconds; if parsing fails,
                                // dateTime stays "" and the Time slot is printed empty.
                                Date date = new Date(Long.parseLong(attributeValue));
                                dateTime = dateFormat.format(date);
                            } catch (Exception e) {
                                logger.error("Failed while parsing event time, ignoring and continuing");
                            }
                            continue;
                        } else if (attributeName.equalsIgnoreCase("eventSeverity")) {
                            severity = attributeValue;
                            continue;
                        } else if (attributeName.equalsIgnoreCase("name")) {
                            name = attributeValue;
                            continue;
                        }
                    }
                    // The countdown puts ", " between list items but not after the last one, e.g.
                    // three values give "x, y, z".
                    if (isMultiValueAttribute) {
                        length--;
                        stringBuilder.append(attributeValue);
                        if (length > 0) stringBuilder.append(", ");
                    } else {
                        stringBuilder.append(attributeName).append(": ").append(attributeValue).append("; ");
                    }
                }
                if (isMultiValueAttribute) stringBuilder.append("]; ");
            }
            Object[] formatObj = new Object[]{dateTime, name, messageString, severity, stringBuilder.toString()};
            String formatedMessage = messageFormat.format(formatObj);
            Matcher matcher = pattern.matcher(formatedMessage);
            String sysLogMessage = matcher.replaceAll("");
            // The line is still returned even when both time and message are empty; this only logs
            // it.
            if (NullOrEmpty.isTrue(dateTime, true) && NullOrEmpty.isTrue(messageString, true)) {
                logger.info("Generated empty string for event {}", modelKey);
            }
            // A line longer than 1024 characters is cut to its first 1023; a line of exactly 1024
            // is kept whole.
            if (sysLogMessage.length() > 1024) {
                logger.info("eventString before truncating message: {}", sysLogMessage);
                sysLogMessage = sysLogMessage.substring(0, 1023);
                logger.info("eventString after truncating message: {}", sysLogMessage);
            }
            retList.add(sysLogMessage);
        }
        logger.info("buildStrings, restList is: {}", retList);
        return retList;
    }

    /**
     * Collects the distinct reference target keys of all events and resolves them in one lookup;
     * on failure it logs, and keyNameMap keeps only its existing entries.
     */
    private Map<ModelKey, String> extractRefs(Map<ModelKey, List<KV>> map) {
        Set<ModelKey> referenceModelKey = new HashSet<>();
        for (ModelKey mk : map.keySet()) {
            List<KV> kvList = map.get(mk);
            for (KV kv : kvList) {
                if (kv.attributeType.isReference()) {
                    for (Object obj : (List) kv.v) {
                        referenceModelKey.add(((Reference) ((ModelVertex) obj).getRawElement()).getModelKey());
                    }
                }
            }
        }
        try {
            List<Pair<ModelKey, String>> lp = ConfigStoreUtils.getNamesForKeys(referenceModelKey, Clock.instance().getCurrentTimeMillis(), configStore);
            for (Pair<ModelKey, String> p : lp) {
                keyNameMap.put(p.getLeft(), p.getRight());
            }
        } catch (Exception e) {
            logger.error("Exception in extractRefs", e);
        }
        return keyNameMap;
    }

    /**
     * For each event, every attribute not in skipFields is traversed with a "->" relation from the
     * event key, and the raw results are stored. An event with no schema type still gets an empty
     * list, while an event that throws is left out of the map.
     */
    private Map<ModelKey, List<KV>> processEvents(List<IEvent> events) {
        Map<ModelKey, List<KV>> retMap = new HashMap<>();
        for (IEvent event : events) {
            try {
                List<KV> kvList = new ArrayList<>();
                entityType = schema.getType(event.getClass().getSimpleName());
                if (entityType != null) {
                    // The builder is shared across events, so it has to be moved to this event's
                    // key before the first attribute is traversed.
                    pb.reset(event.getModelKey().toString());
                    for (AttributeType at : CollectionUtils.emptyIfNull(entityType.getAttributes())) {
                        if (skipFields.contains(at.getName())) continue;
                        KV kv = new KV();
                        kv.attributeType = at;
                        Processor<Vertex, Object> objProcessor = pb.rel("->" + at.getName()).build();
                        List<Object> objectList = new ArrayList<>();
                        while (objProcessor.hasNext()) {
                            objectList.add(objProcessor.next());
                        }
                        kv.v = objectList;
                        // The reset after each attribute makes the next attribute's path start at
                        // the event again.
                        pb.reset(event.getModelKey().toString());
                        kvList.add(kv);

                    }
                } else {
                    logger.warn("Entity type is null for {}", event.getClass().getSimpleName());
                }
                if (kvList.size() == 0) logger.info("Didnt find any attributes for event {}", event);
                // A later event with the same model key replaces the earlier entry.
                retMap.put(event.getModelKey(), kvList);
            } catch (Exception e) {
                logger.error("Exception in processEvents in utils while processing event {}", event, e);
            }
        }
        return retMap;
    }
}
