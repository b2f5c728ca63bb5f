package com.pelvanix.query.runner;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.SearchFields;
import com.pelvanix.query.parser.Expression;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Decides whether a document matches a filter. A property path is read from the document's bean
 * properties, matching names without regard to case or spaces; a reference on the way is followed
 * to the entity it refers to unless the next name is one of the reference's own (modelKey, name,
 * objectGuid; a model key's key); collections give all their elements. An event's archived field is
 * its archived state (EventStateManagerImpl). A comparison holds when one of the values
 * reached holds it ("!=" and "not in" when none is equal). Values compare as text, ignoring case,
 * and as numbers for &lt;, &lt;=, &gt;, &gt;=; a model key or reference compares as its key string.
 * A sub query ("vm in (vm where name = 'a')") is run once per customer, at the same time, and its
 * results (the objects it lists for "list(x) of ...") compare as their key strings.
 */
public class FilterEvaluator {

    private static final Map<Class<?>, Map<String, Method>> GETTERS = new ConcurrentHashMap<>();
    /** The pseudo property naming a stored query result the document is one of. */
    private static final String DOCUMENT_ID = "__document_id";

    private final QueryResultLoader loader;
    private final long timestamp;
    /** The keys each sub query found, by customer and query. */
    private final Map<String, java.util.Set<String>> subQueryKeys = new HashMap<>();

    public FilterEvaluator(QueryResultLoader loader, long timestamp) {
        this.loader = loader;
        this.timestamp = timestamp;
    }

    public boolean matches(Object document, Expression.BooleanExpression filter) {
        if (filter == null) {
            return true;
        }
        if (filter instanceof Expression.AndExpression) {
            Expression.AndExpression and = (Expression.AndExpression) filter;
            return matches(document, and.left) && matches(document, and.right);
        }
        if (filter instanceof Expression.OrExpression) {
            Expression.OrExpression or = (Expression.OrExpression) filter;
            return matches(document, or.left) || matches(document, or.right);
        }
        if (filter instanceof Expression.NotExpression) {
            return !matches(document, ((Expression.NotExpression) filter).inverted);
        }
        if (filter instanceof Expression.ConstBooleanExpression) {
            return ((Expression.ConstBooleanExpression) filter).value;
        }
        if (filter instanceof Expression.ExistsExpression) {
            Expression.ExistsExpression exists = (Expression.ExistsExpression) filter;
            return !values(document, exists.variable.getPath()).isEmpty() == exists.checkValue;
        }
        if (filter instanceof Expression.NestedQueryBinaryExpression) {
            Expression.NestedQueryBinaryExpression nested = (Expression.NestedQueryBinaryExpression) filter;
            java.util.Set<String> keys = subQueryKeys(((IEntity) document).getModelKey().getCustomerId(),
                    nested.subQuery.query);
            boolean any = values(document, nested.variable.getPath()).stream().anyMatch(v -> keys.contains(text(v)));
            return nested.op == Expression.BinaryOp.NOT_IN ? !any : any;
        }
        if (filter instanceof Expression.BaseBinaryExpression
                && ((Expression.BaseBinaryExpression) filter).variable.getPath().equals(List.of(DOCUMENT_ID))) {
            return inStoredResults((IEntity) document, (Expression.BaseBinaryExpression) filter);
        }
        if (filter instanceof Expression.BaseBinaryExpression) {
            return compare((Expression.BaseBinaryExpression) filter, values(document, ((Expression.BaseBinaryExpression) filter).variable.getPath()));
        }
        throw new IllegalArgumentException("Cannot evaluate " + filter.getClass().getSimpleName());
    }

    private java.util.Set<String> subQueryKeys(int customerId, String query) {
        return subQueryKeys.computeIfAbsent(customerId + ":" + query, k -> {
            com.pelvanix.query.parser.QueryContext context =
                    com.pelvanix.query.parser.QueryContext.createFilterOnlyContext(timestamp, org.joda.time.DateTimeZone.UTC);
            com.pelvanix.query.parser.QuerySemantics semantics = new com.pelvanix.query.parser.QueryParser(query,
                    loader.getDataModel(), loader, context).interpret();
            return DocIds.toMkStrsSet(com.google.common.util.concurrent.Futures.getUnchecked(new Runner(customerId,
                    loader.getEsClient(), loader.getMetricStore(), loader.getConfigStore(), loader.getDataModel(),
                    loader.getSchema(), loader, semantics, null, context).execute()).getDocIds());
        });
    }

    /**
     * "__document_id = K" (or "in (K, ...)"): the document is one of those of the stored query result K
     * (a search that stored its results, see QueryContext.setStoreQueryResults)
     */
    private boolean inStoredResults(IEntity document, Expression.BaseBinaryExpression e) {
        boolean in = false;
        for (Object resultKey : e.value.getValues()) {
            in |= DocIds.toMkStrsSet(loader.getQueryResult(null, ModelKey.create(String.valueOf(resultKey)), null)
                    .getDocIds()).contains(document.getModelKey().getKey());
        }
        return e.op == Expression.BinaryOp.NEQ || e.op == Expression.BinaryOp.NOT_IN ? !in : in;
    }

    /** @return the non-null values the path reaches from the object */
    public List<Object> values(Object object, List<String> path) {
        List<Object> current = new ArrayList<>();
        current.add(object);
        for (int i = 0; i < path.size(); i++) {
            String name = normalize(path.get(i));
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if ((o instanceof Reference || o instanceof ModelKey) && !isReferenceProperty(name)
                        && !(o instanceof ModelKey && name.equals("key"))) {
                    ModelKey mk = o instanceof Reference ? ((Reference) o).getModelKey() : (ModelKey) o;
                    o = mk == null ? null : loader.loadDocument(mk, timestamp);
                    if (o == null) {
                        continue;
                    }
                }
                add(next, o instanceof BaseEvent && name.equals("archived") ? archived((BaseEvent) o) : property(o, name));
            }
            current = next;
        }
        return current;
    }

    /** @return an event's archived field, as the index gives it: whether its state row marks it archived */
    private boolean archived(BaseEvent event) {
        return "true".equals(com.google.common.util.concurrent.Futures.getUnchecked(loader.getConfigStore()
                .getKeyValStore().get(event.getModelKey().getCustomerId(),
                        com.pelvanix.programs.events.EventStateManagerImpl.archivedKey(event.getModelKey()))));
    }

    private static boolean isReferenceProperty(String normalizedName) {
        return normalizedName.equals("modelkey") || normalizedName.equals("name") || normalizedName.equals("objectguid");
    }

    private static void add(List<Object> out, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                add(out, item);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                add(out, item);
            }
        } else if (value instanceof Map) {
            add(out, ((Map<?, ?>) value).values());
        } else {
            out.add(value);
        }
    }

    private boolean compare(Expression.BaseBinaryExpression e, List<Object> actual) {
        List<Object> expected = e.value.getValues();
        switch (e.op) {
            case EQ:
            case IN:
                return anyEqual(actual, expected);
            case NEQ:
            case NOT_IN:
                return !anyEqual(actual, expected);
            case EQ_MATCH_CASE:
                return actual.stream().anyMatch(a -> expected.stream().anyMatch(x -> text(a).equals(String.valueOf(x))));
            case NEQ_MATCH_CASE:
                return actual.stream().noneMatch(a -> expected.stream().anyMatch(x -> text(a).equals(String.valueOf(x))));
            case LIKE: {
                Pattern p = glob(String.valueOf(expected.get(0)));
                return actual.stream().anyMatch(a -> p.matcher(text(a)).matches());
            }
            default: {
                double bound;
                try {
                    bound = Double.parseDouble(String.valueOf(expected.get(0)));
                } catch (NumberFormatException ex) {
                    return false;
                }
                for (Object a : actual) {
                    double v;
                    try {
                        v = Double.parseDouble(text(a));
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    if ((e.op == Expression.BinaryOp.LT && v < bound) || (e.op == Expression.BinaryOp.LE && v <= bound)
                            || (e.op == Expression.BinaryOp.GT && v > bound) || (e.op == Expression.BinaryOp.GE && v >= bound)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    private static boolean anyEqual(List<Object> actual, List<Object> expected) {
        for (Object a : actual) {
            String t = text(a);
            for (Object x : expected) {
                if (t.equalsIgnoreCase(String.valueOf(x))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the value as compared: key string of a model key or reference, name of an enum */
    public static String text(Object value) {
        if (value instanceof ModelKey) {
            return ((ModelKey) value).getKey();
        }
        if (value instanceof Reference) {
            ModelKey mk = ((Reference) value).getModelKey();
            return mk == null ? "" : mk.getKey();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    private static Pattern glob(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            sb.append(c == '*' || c == '%' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * @return the bean property of the object whose normalized name is given, or null; an event
     *         also has the fields the index gives it: its name is its kind (the object type's name,
     *         "SwitchPortOperationalDownEvent"), its status OPEN (the store holds an event only while
     *         it is open: closing deletes it) and its problem entities are its anchor entities
     */
    public static Object property(Object object, String normalizedName) {
        if (object instanceof IEntity && normalizedName.equals("modelkey")) {
            return ((IEntity) object).getModelKey();
        }
        if (object instanceof BaseEvent && normalizedName.equals("name")) {
            return com.pelvanix.model.protobufs.ObjectType.forNumber(((BaseEvent) object).getModelKey().getObjectType());
        }
        if (object instanceof BaseEvent && normalizedName.equals("status")) {
            return SearchFields.STATUS.OPEN;
        }
        if (object instanceof BaseEvent && normalizedName.equals("problementity")) {
            return ((BaseEvent) object).getAnchorEntities();
        }
        Method getter = GETTERS.computeIfAbsent(object.getClass(), FilterEvaluator::getters).get(normalizedName);
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + normalizedName + " of " + object.getClass().getName(), e);
        }
    }

    private static Map<String, Method> getters(Class<?> clazz) {
        Map<String, Method> getters = new HashMap<>();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null && !pd.getName().equals("class")) {
                    pd.getReadMethod().setAccessible(true);
                    getters.put(normalize(pd.getName()), pd.getReadMethod());
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException("Cannot inspect " + clazz.getName(), e);
        }
        return getters;
    }
}
