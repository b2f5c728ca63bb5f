package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity: security tag runtime.
 */
public class SecurityTagRuntime extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SecurityTagRuntime.config";

    private Set<Object> members = new LinkedHashSet<>();
    private List<Object> translatedMembers = new ArrayList<>();

    public Set<Object> getMembers() {
        return members;
    }

    public void setMembers(Set<Object> members) {
        this.members = members;
    }

    public List<Object> getTranslatedMembers() {
        return translatedMembers;
    }

    public void setTranslatedMembers(List<Object> translatedMembers) {
        this.translatedMembers = translatedMembers;
    }

    public void addTranslatedMember(Object value) {
        getTranslatedMembers().add(value);
    }
}
