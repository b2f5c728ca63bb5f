/*
 * Lists the members of an application group and turns each one into an export definition made of a
 * vendor ID, a member reference and a manager reference. Construction derives a session, session
 * utilities and an index helper from the resource manager's config store and data model.
 * getMembersWithObjectType asks the group utils for a property table of the application's members,
 * keeps the rows whose model key has the requested object type, and maps each kept row through
 * getEntityExportDefinition. Subclasses reuse the protected session and helpers to look up further
 * entities.
 */
package com.pelvanix.appexport;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.Clock;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.plan.service.helper.ArkinGroupUtils;
import com.pelvanix.programs.appsuggestion.PropertyDataProviderResponse;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.resourcemanager.ResourceManager;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.IndexOpsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAppExportService implements IApplicationExportService
{
    /**
     * Property names used as column keys in the member property table; getEntityExportDefinition
     * reads one value under each of them.
     */
    public static final String NAME_FIELD = "name";
    public static final String VENDOR_ID_FIELD = "vendorId";
    public static final String MANAGER_MODEL_KEY_FIELD = "manager.modelKey";

    private static final Logger logger = LoggerFactory.getLogger(BaseAppExportService.class.getName());
    protected final SessionUtils sessionUtils;
    protected final SearchUtils searchUtils;
    protected final ISession session;
    protected final DataModel dataModel;
    protected final ConfigStore configStore;
    protected final IndexOpsHelper indexOpsHelper;
    protected final ArkinGroupUtils arkinGroupUtils;

    public BaseAppExportService(SearchUtils searchUtils, ResourceManager resourceManager) throws Exception
    {
        this.searchUtils = searchUtils;
        this.configStore = resourceManager.getConfigStore();
        this.dataModel = resourceManager.getDataModel();
        // The session is built once, with the clock time at construction, and sessionUtils wraps
        // that same session, so every later lookup goes through it.
        this.session = SessionFactory.getInstance().getInitTimeSession(configStore,
                dataModel, Clock.instance().getCurrentTimeMillis(), null);
        this.sessionUtils = new SessionUtils(session);
        this.indexOpsHelper = new IndexOpsHelper(dataModel, configStore, ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore));
        this.arkinGroupUtils = new ArkinGroupUtils(resourceManager.getDataModel(),
                searchUtils, configStore, indexOpsHelper, logger);
    }

    /**
     * Test constructor: it takes the group utils as given instead of building them, but still
     * builds the session and the index helper from the resource manager.
     */
    @VisibleForTesting
    BaseAppExportService(SearchUtils searchUtils, ResourceManager resourceManager, ArkinGroupUtils arkinGroupUtils) throws Exception
    {
        this.searchUtils = searchUtils;
        this.configStore = resourceManager.getConfigStore();
        this.dataModel = resourceManager.getDataModel();
        this.session = SessionFactory.getInstance().getInitTimeSession(configStore,
                dataModel, Clock.instance().getCurrentTimeMillis(), null);
        this.sessionUtils = new SessionUtils(session);
        this.indexOpsHelper = new IndexOpsHelper(dataModel, configStore, ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore));
        this.arkinGroupUtils = arkinGroupUtils;
    }

    @Override
    public List<IExportEntityDef> getMembersWithObjectType(String appMk, int ot) throws Exception
    {
        TimeTracker timeTracker = new TimeTracker();
        // Each row key of the returned table is a member model key string, and each row maps
        // property names to sets of values.
        PropertyDataProviderResponse propertyDataProviderResponse = arkinGroupUtils.getArkinGroupMembers(Collections.singletonList(new ModelKey(appMk)), timeTracker);
        List<IExportEntityDef> exportEntityDefs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Set<String>>> row : propertyDataProviderResponse.getPropertyTable().rowMap().entrySet())
        {
            // Each row key is parsed as a ModelKey so that its object type can be compared with
            // ot. A row whose key has another type is skipped, so the result can be empty; it is
            // returned unmodifiable.
            if (ot == new ModelKey(row.getKey()).getObjectType())
            {
                exportEntityDefs.add(getEntityExportDefinition(row));
            }
        }
        return Collections.unmodifiableList(exportEntityDefs);
    }

    @Override
    public IExportEntityDef getEntityExportDefinition(Map.Entry<String, Map<String, Set<String>>> row)
    {
        String memberMk = row.getKey();
        Map<String, Set<String>> valueMap = row.getValue();
        // All three columns must be present with a non-empty set, or this line throws. Only the
        // first element of each set is used, so iteration order decides which value wins when a
        // set holds several.
        String managerMk = valueMap.get(MANAGER_MODEL_KEY_FIELD).iterator().next();
        String name = valueMap.get(NAME_FIELD).iterator().next();
        String vendorId = valueMap.get(VENDOR_ID_FIELD).iterator().next();
        // The vendor ID becomes the entity ID. The member reference carries the name, while the
        // manager reference holds only the model key.
        BaseExportEntityDef exportEntityDef = new BaseExportEntityDef(vendorId, new Reference(new ModelKey(memberMk), name), new Reference(new ModelKey(managerMk)));
        return exportEntityDef;
    }
}
