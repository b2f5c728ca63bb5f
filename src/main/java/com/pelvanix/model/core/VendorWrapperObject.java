package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * A vendor wrapper object, as part of the model.
 */
public class VendorWrapperObject {
    /** The vendor object, stored with its class so that it is read back as what it was (a class of the project). */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    @JsonTypeIdResolver(ProjectClassIdResolver.class)
    private Object vmware;

    public Object getVmware() {
        return vmware;
    }

    public void setVmware(Object vmware) {
        this.vmware = vmware;
    }

    /** Names the vendor object by its class; reads back only the classes of the project's packages. */
    public static class ProjectClassIdResolver extends ClassNameIdResolver {
        public ProjectClassIdResolver() {
            super(TypeFactory.defaultInstance().constructType(Object.class), TypeFactory.defaultInstance(),
                    BasicPolymorphicTypeValidator.builder().allowIfSubType("com.pelvanix.").build());
        }
    }
}
