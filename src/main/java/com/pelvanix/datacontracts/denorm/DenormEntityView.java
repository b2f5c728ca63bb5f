package com.pelvanix.datacontracts.denorm;

import com.google.protobuf.Message;
import com.pelvanix.datacontracts.PelvanixBaseUiObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The denormalized view of an entity: its own view message and, per property, the view messages
 * of the entities it refers to.
 */
public class DenormEntityView extends PelvanixBaseUiObject {

    private Message view;
    private final Map<String, List<Message>> relatedEntities = new LinkedHashMap<>();

    public DenormEntityView() {
    }

    public DenormEntityView(String modelKey, String name, Message view) {
        setModelKey(modelKey);
        setName(name);
        this.view = view;
    }

    public Message getView() {
        return view;
    }

    public Map<String, List<Message>> getRelatedEntities() {
        return relatedEntities;
    }

    /** Adds the views of the entities a property refers to; several calls for one property add up. */
    public void addRelatedEntity(String property, List<Message> views) {
        relatedEntities.computeIfAbsent(property, p -> new ArrayList<>()).addAll(views);
    }
}
