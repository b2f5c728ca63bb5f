/*
 * Stores AWS transit gateway attachments in an in-memory config store and runs queries through
 * SearchUtils, using the index client made for that store. One test checks a filter on a
 * reference's model key, a filter on a property reached through the reference, a count query, and
 * a one-hop traversal along the resource relation. The other groups matching attachments by their
 * reference and reads the stored query result back. Both tests write through storeAttachment at
 * time 1000 and query at time 2000, after the writes.
 */
package com.pelvanix.query;

import static org.junit.Assert.assertEquals;

import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.core.AWSTGWAttachment;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.schema.AnnotationSchemaFactory;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.InMemoryConfigDatabase;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Searches and reference traversals over entities stored in the config store.
 */
public class SearchAndTraversalTest {

    /**
     * Property name under which each entity's canonical form is written and read.
     */
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final ConfigStore store = new ConfigStore(new InMemoryConfigDatabase());

    /**
     * Writes one attachment for customer 1 at time 1000 and returns the entity's model key after
     * the store call; a non-null resource becomes a reference to that other attachment.
     */
    private ModelKey storeAttachment(String guid, String name, String state, ModelKey resource) {
        AWSTGWAttachment a = new AWSTGWAttachment();
        a.setObjectGuid(guid);
        a.setName(name);
        a.setState(state);
        if (resource != null) {
            a.setResource(new Reference(resource));
        }
        ConfigStoreUtils.store(1, store, a, CANONICAL, 1000, false, null);
        return a.getModelKey();
    }

    @Test
    public void searchFollowsReferencesAndTraversalFindsReferencedEntities() throws Exception {
        // att-2 refers to att-1, while att-1 and att-3 refer to nothing.
        ModelKey target = storeAttachment("att-1", "vpc-attachment", "available", null);
        ModelKey source = storeAttachment("att-2", "peering", "pending", target);
        storeAttachment("att-3", "other", "available", null);

        SearchUtils search = new SearchUtils(DataModelFactory.createFromResources(), AnnotationSchemaFactory.getSchema(),
                store, null, ConfigIndexerFactory.getOrCreateEsClient(store), false);
        // Only att-2 carries target's key in its resource reference, so its key is the only one
        // returned.
        DocIds byRef = search.runSearch(1, "AWS TGW Attachments where resource.modelKey = '" + target.getKey() + "'",
                Collections.singleton("name"), search.createContext(true, 2000)).get().getDocIds();
        assertEquals(Collections.singletonList(source), DocIds.toMks(byRef));
        // The filter follows the reference: att-2 matches because its resource att-1 is
        // 'available', and att-3 matches by name. att-1 has no resource and another name, so the
        // count is 2.
        DocIds throughRef = search.runSearch(1, "AWS_TGW_ATTACHMENT where resource.state = 'available' or name = 'other'",
                null, search.createContext(true, 2000)).get().getDocIds();
        assertEquals(2, throughRef.size());
        // No attachment has state 'gone', so the count query reports zero total hits.
        assertEquals(Integer.valueOf(0), search.runSearch(1, "count of AWS TGW Attachments where state = 'gone'",
                null, search.createContext(true, 2000)).get().totalHits);

        // A read session at time 2000 sees the attachments written at 1000.
        IReadSession session = SessionFactory.getInstance().getReadSession(store, 2000);
        // Starts at att-2 and follows one 'resource' edge.
        Processor<Vertex, Vertex> p = new PathProcessorBuilder(new ModelGraph(session, AnnotationSchemaFactory.getSchema()))
                .start(source.getKey()).rel("resource").build();
        List<String> reached = new ArrayList<>();
        while (p.hasNext()) {
            reached.add(p.next().getId());
            // Each path holds the start vertex and the vertex reached over the relation.
            assertEquals(2, p.getCurrentPath().size());
        }
        // att-2 refers only to target, so target is the one vertex reached.
        assertEquals(Collections.singletonList(target.getKey()), reached);
    }

    @Test
    public void groupsByReferenceAndStoresResults() throws Exception {
        // Two pending attachments refer to target, and one pending attachment, att-4, refers to
        // nothing.
        ModelKey target = storeAttachment("att-1", "vpc-attachment", "available", null);
        storeAttachment("att-2", "peering", "pending", target);
        storeAttachment("att-3", "peering-2", "pending", target);
        storeAttachment("att-4", "other", "pending", null);

        SearchUtils search = new SearchUtils(DataModelFactory.createFromResources(), AnnotationSchemaFactory.getSchema(),
                store, null, ConfigIndexerFactory.getOrCreateEsClient(store), false);
        com.pelvanix.query.parser.QueryContext context = search.createContext(true, 2000);
        // Makes the search persist its result, which the loader reads back below.
        context.setStoreQueryResults(true);
        // The filter keeps att-2, att-3 and att-4. Grouping by resource gives a single entry,
        // target with count 2, so att-4 without a reference forms no entry.
        SearchUtils.QueryResult result = search.runSearch(1, "AWS TGW Attachments where state = 'pending' group by resource",
                null, context).get();
        assertEquals(1, result.groupByResult.entries.size());
        com.pelvanix.query.runner.QueryNode.GroupByResult.Entry entry = result.groupByResult.entries.get(0);
        // Compared against a LiteReference built from target's key and null.
        assertEquals(new com.pelvanix.model.core.LiteReference(target.getKey(), null), entry.value);
        assertEquals(2, entry.count);

        com.pelvanix.query.runner.QueryResultLoader loader = search.getQueryResultLoader();
        ModelKey stored = ModelKey.create(result.queryResultContext.getModelKey());
        // The stored result keeps all three matched attachments, including att-4, which has no
        // group.
        assertEquals(3, loader.getQueryResult(new com.pelvanix.query.runner.QueryResultLoader.QueryResultCache(), stored,
                null).getDocIds().size());
        // The stored context gives back the same query as the one used for the search.
        assertEquals(context.getQuery(), loader.getQueryContext(null, stored).getQuery());
    }
}
