/*
 * Contract for application export services: list the members of one object type, and build an
 * export definition from one property-table row. IExportEntityDef describes an exported entity by
 * its ID, its own reference and its manager reference. BaseExportEntityDef holds those three
 * values in final fields.
 */
package com.pelvanix.appexport;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IApplicationExportService
{
    List<IExportEntityDef> getMembersWithObjectType(String appMk, int ot) throws Exception;
    IExportEntityDef getEntityExportDefinition(Map.Entry<String, Map<String, Set<String>>> entry);

    interface IExportEntityDef
    {
        String getEntityId();
        Reference getEntityRef();
        Reference getManagerRef();
        String getName();
    }
    class BaseExportEntityDef implements IExportEntityDef
    {
        private final String entityId;
        private final Reference entityRef;
        private final Reference managerRef;

        public BaseExportEntityDef(String entityId, Reference entityRef, Reference managerRef)
        {
            this.entityId = entityId;
            this.entityRef = entityRef;
            this.managerRef = managerRef;
        }

        @Override
        public String getEntityId()
        {
            return entityId;
        }

        @Override
        public Reference getEntityRef()
        {
            return entityRef;
        }

        @Override
        public Reference getManagerRef()
        {
            return managerRef;
        }

        /**
         * The name is not stored separately; it is read from the entity reference and comes back
         * null when the reference is missing or its name is null or empty.
         */
        @Override
        public String getName()
        {
            if (entityRef == null)
                return null;
            return NullOrEmpty.isTrue(entityRef.getName()) ? null : entityRef.getName();
        }
    }

}
