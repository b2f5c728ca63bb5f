/*
 * Converts between in-memory plan2 groups and relations and the GraphInfo protobuf, and merges
 * several GraphInfo messages into one. The forward conversion flattens property values and
 * multi-valued entries to strings. The reverse turns "true"/"false" strings back into booleans,
 * keeps other values as strings, and rebuilds membership queries with the given data model and
 * loader. combineGraphs joins groups and relations by id, so graphs holding parts of the same
 * groups can be unioned before conversion back.
 */
package com.pelvanix.plan2.topology;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.plan.Edge;
import com.pelvanix.plan.GraphInfo;
import com.pelvanix.plan.Members;
import com.pelvanix.plan.MembershipQuery;
import com.pelvanix.plan.MetricInfo;
import com.pelvanix.plan.MultiValue;
import com.pelvanix.plan.Node;
import com.pelvanix.plan.Property;
import com.pelvanix.plan2.Graph;
import com.pelvanix.plan2.Group;
import com.pelvanix.plan2.Query;
import com.pelvanix.plan2.Relation;
import com.pelvanix.query.runner.QueryResultLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversion Util  plan2 Group and Relation objects to proto object GraphInfo and vice versa
 */
public class GraphProtoHelper {
    /**
     *
     * @param groups collection of groups
     * @param relations collection of relations
     * @return Graph Info with a list of nodes and edges.
     */
    public static GraphInfo groupsRelationsToGraphProto(Collection<Group> groups,
                                                  Collection<Relation> relations) {
        GraphInfo.Builder graphBuilder = GraphInfo.newBuilder();
        groups.forEach(g -> {
            Node.Builder groupBuilder = Node.newBuilder().setId(g.id);
            // Optional fields are set only when present, because protobuf builder setters reject
            // null.
            if (g.name != null) groupBuilder.setName(g.name);
            if (g.objectType != null) groupBuilder.setObjectType(g.objectType);
            if (g.propertyBag != null) {
                g.propertyBag.getProperties().forEach(p -> {
                    // The cast selects the Object overload of String.valueOf. Each value is stored
                    // as text, so a null becomes "null", and only booleans regain their type on
                    // the way back.
                    Property prop = Property.newBuilder()
                                .setKey(p.getKey())
                                .setValue(String.valueOf((Object) p.getValue()))
                                .build();
                    groupBuilder.addProperty(prop);
                });
            }

            if(g.modelKey != null)
                groupBuilder.setModelKey(g.modelKey);
            // Each key becomes one MultiValue listing all its values as strings. For example, key
            // port with 80 and 443 gives the values "80" and "443".
            g.values.keySet().forEach(key -> {
                MultiValue.Builder mvb = MultiValue.newBuilder().setKey(key);
                Collection<Object> values = g.values.get(key);
                values.forEach(v -> mvb.addValue(String.valueOf(v)));
                groupBuilder.addValues(mvb.build());
            });

            // Membership queries travel as their text and are reparsed by the reverse conversion.
            g.membershipQueryMap.forEach((key, value) -> {
                MembershipQuery mq = MembershipQuery.newBuilder()
                        .setMType(key)
                        .setQuery(value.toString())
                        .build();
                groupBuilder.addMq(mq);
            });
            // asMap groups members by object type, giving one Members entry per type that holds
            // all of that type's keys.
            g.members.asMap().forEach((key, value) -> {
                Members ms = Members.newBuilder()
                        .setOt(key)
                        .addAllMks(value)
                        .build();
                groupBuilder.addMembers(ms);
            });
            g.unprotectedMembers.asMap().forEach((key, value) -> {
                Members ms = Members.newBuilder()
                        .setOt(key)
                        .addAllMks(value)
                        .build();
                groupBuilder.addUnprotectedMembers(ms);
            });
            graphBuilder.addGroup(groupBuilder.build());
        });
        relations.forEach(r -> {
            // id, fromId and toId are set unconditionally, so every relation must have all three
            // non-null.
            Edge.Builder edgeBuilder = Edge.newBuilder()
                    .setId(r.id)
                    .setFromId(r.fromId)
                    .setToId(r.toId);
            if(r.propertyBag != null)
                r.propertyBag.getProperties().forEach(p -> {
                    Property prop = Property.newBuilder()
                        .setKey(p.getKey())
                        .setValue(String.valueOf((Object) p.getValue()))
                        .build();
                    edgeBuilder.addProperty(prop);
                });
            r.values.keySet().forEach(key -> {
                MultiValue.Builder mvb = MultiValue.newBuilder().setKey(key);
                Collection<Object> values = r.values.get(key);
                values.forEach(v -> mvb.addValue(String.valueOf(v)));
                edgeBuilder.addValues(mvb.build());
            });
            r.members.asMap().forEach((key, value) -> {
                Members ms = Members.newBuilder()
                        .setOt(key)
                        .addAllMks(value)
                        .build();
                edgeBuilder.addMembers(ms);
            });
            edgeBuilder.addAllMemberObjectIds(r.memberObjectIds);
            // Each aggregated metric becomes one MetricInfo keyed by its metric id.
            r.aggMetrics.forEach((key, value) -> {
                MetricInfo mi = MetricInfo.newBuilder()
                        .setId(key)
                        .setMetric(value)
                        .build();
                edgeBuilder.addMetrics(mi);
            });
            graphBuilder.addRelation(edgeBuilder.build());
        });
        return graphBuilder.build();
    }

    /**
     * Rebuilds groups and relations in proto order. Unset proto fields come back as their defaults
     * rather than null.
     */
    public static Graph graphProtoToGroupsRelations(GraphInfo graph,
                                                            DataModel dm,
                                                            QueryResultLoader qrl) {
        Collection<Group> groups = new ArrayList<>();
        Collection<Relation> relations = new ArrayList<>();
        graph.getGroupList().forEach(g -> {
            Group group = new Group();
            group.id = g.getId();
            group.name = g.getName();
            group.modelKey = g.getModelKey();
            group.objectType = g.getObjectType();
            // Each group gets a new, possibly empty, property bag, so after a round trip the
            // forward conversion's null check never skips it.
            group.propertyBag = new PropertyBag();
            g.getPropertyList().forEach(p -> {
                String val = p.getValue();
                // Only "true" and "false", in any case, become booleans: "TRUE" becomes true,
                // while "1" or "yes" stay strings. A string property whose text is "false"
                // therefore comes back as a boolean.
                if("true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val)){
                    group.propertyBag.setProperty(p.getKey(), "true".equalsIgnoreCase(val));
                }else {
                    group.propertyBag.setProperty(p.getKey(), val);
                }
            });
            g.getValuesList().forEach(mv -> {
                group.values.putAll(mv.getKey(), mv.getValueList());
            });
            g.getMembersList().forEach(m -> {
                group.members.putAll(m.getOt(), m.getMksList());
            });
            g.getUnprotectedMembersList().forEach(m -> {
                group.unprotectedMembers.putAll(m.getOt(), m.getMksList());
            });
            g.getMqList().forEach(mq -> {
                // Each query text is reparsed into a Query bound to the given data model and
                // loader.
                group.membershipQueryMap.put(mq.getMType(), new Query(mq.getQuery(), dm, qrl));
            });
            groups.add(group);
        });
        graph.getRelationList().forEach(r -> {
            Relation relation = new Relation();
            relation.id = r.getId();
            relation.fromId = r.getFromId();
            relation.toId = r.getToId();
            r.getPropertyList().forEach( p-> {
                String val = p.getValue();
                if("true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val)){
                    relation.propertyBag.setProperty(p.getKey(), "true".equalsIgnoreCase(val));
                }else {
                    relation.propertyBag.setProperty(p.getKey(), val);
                }
            });
            r.getMembersList().forEach(m -> {
                relation.members.putAll(m.getOt(), m.getMksList());
            });
            relation.memberObjectIds.addAll(r.getMemberObjectIdsList());
            r.getValuesList().forEach(mv -> {
                relation.values.putAll(mv.getKey(), mv.getValueList());
            });
            // Metrics sharing an id are summed, so an edge carrying bytes 10 and bytes 5 yields
            // bytes 15. This is what makes the metric lists appended by combineGraphs add up.
            r.getMetricsList().forEach(mi -> {
                if(relation.aggMetrics.containsKey(mi.getId())) {
                    relation.aggMetrics.put(mi.getId(), relation.aggMetrics.get(mi.getId()).doubleValue() + mi.getMetric());
                }else{
                    relation.aggMetrics.put(mi.getId(), mi.getMetric());
                }
            });
            relations.add(relation);
        });
        return new Graph(groups, relations);
    }

    /**
     * For a repeated id, later repeated lists are appended to the first node or edge seen, and
     * scalar fields such as name, fromId and toId come from that first occurrence. Nothing is
     * deduplicated: properties, values and metric entries repeat, and the metrics are summed only
     * by graphProtoToGroupsRelations. Output order follows HashMap iteration, not input order.
     */
    public static GraphInfo combineGraphs(List<GraphInfo> graphs) {
        Map<String, Node> nodes = new HashMap<>();
        Map<String, Edge> edges = new HashMap<>();
        graphs.forEach(gi -> {
            gi.getGroupList().forEach(g -> {
                if (nodes.containsKey(g.getId())) {
                    Node node = nodes.get(g.getId());
                    Node.Builder nodeMerged = node.toBuilder()
                            .addAllMembers(g.getMembersList())
                            .addAllMq(g.getMqList())
                            .addAllUnprotectedMembers(g.getUnprotectedMembersList())
                            .addAllProperty(g.getPropertyList())
                            .addAllValues(g.getValuesList());
                    nodes.put(g.getId(), nodeMerged.build());
                } else {
                    nodes.put(g.getId(), g);
                }
            });
            gi.getRelationList().forEach(r -> {
                if (edges.containsKey(r.getId())) {
                    Edge edge = edges.get(r.getId());
                    Edge.Builder edgeMerged = edge.toBuilder()
                            .addAllMembers(r.getMembersList())
                            .addAllProperty(r.getPropertyList())
                            .addAllMemberObjectIds(r.getMemberObjectIdsList())
                            .addAllMetrics(r.getMetricsList())
                            .addAllValues(r.getValuesList());
                    edges.put(r.getId(), edgeMerged.build());
                } else {
                    edges.put(r.getId(), r);
                }
            });
        });

        return GraphInfo.newBuilder()
                .addAllGroup(nodes.values())
                .addAllRelation(edges.values())
                .build();
    }
}
