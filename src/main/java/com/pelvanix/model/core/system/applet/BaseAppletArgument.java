/*
 * Carries the inputs an applet is opened with: an id, general Arguments, a current time, a time
 * selection component argument and a list of entities. All fields are plain get/set values, and
 * only the entity list is set up at construction.
 */
package com.pelvanix.model.core.system.applet;

import com.pelvanix.model.EntityKeyName;
import java.util.ArrayList;
import java.util.List;

import com.pelvanix.model.core.system.Arguments;

/**
 * Entity: base applet argument.
 */
public class BaseAppletArgument extends AppletArgument {
    private Arguments arguments;
    private Long currentTime;
    /**
     * Starts as an empty ArrayList, so addEntity works before setEntities is ever called.
     */
    private List<EntityKeyName> entities = new ArrayList<>();
    private String id;
    private TimeSelectionComponentArgument timeSelectionComponentArgument;

    public Arguments getArguments() {
        return arguments;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TimeSelectionComponentArgument getTimeSelectionComponentArgument() {
        return timeSelectionComponentArgument;
    }

    public void setTimeSelectionComponentArgument(TimeSelectionComponentArgument timeSelectionComponentArgument) {
        this.timeSelectionComponentArgument = timeSelectionComponentArgument;
    }

    /** @return the time the applet shows its entities at */
    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    /** @return the entities the applet is opened on, in the order added */
    public List<EntityKeyName> getEntities() {
        return entities;
    }

    public void setEntities(List<EntityKeyName> entities) {
        // Keeps the caller's list itself, so later addEntity calls change that list; after a null
        // here, addEntity throws NullPointerException.
        this.entities = entities;
    }

    public void addEntity(EntityKeyName entity) {
        entities.add(entity);
    }
}
