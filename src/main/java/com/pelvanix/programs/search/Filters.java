/*
 * Builds a tree of boolean predicates over a Document. Comparator leaves test the values of one
 * property, NOT, AND and OR nodes combine child filters, and a constant node returns a fixed
 * result. Evaluation recurses down the tree, and every node of one evaluation receives the same
 * map. Memoizing nodes cache their result in that map under their integer identity, so a node
 * reached twice is computed once. Such nodes need setIdentity called before evaluation, otherwise
 * getIdentity throws. Equality and hashing are structural, ignore identity, and the composite and
 * comparator nodes fix their hash at construction.
 */
package com.pelvanix.programs.search;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.flowstore.Document;
import com.pelvanix.storage.flowstore.MissingPropertyHandler;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class Filters {
    /**
     * Base class which implements identity methods.
     */
    public static abstract class BaseFilter implements Filter<Document, Boolean> {
        private Integer identity;

        @Override
        public Integer getIdentity() {
            // An unset identity fails here rather than letting a null key into the memoization
            // map; each memoizing evaluate reaches this before computing anything.
            if (identity == null) {
                throw new RuntimeException("Filter identity not set for : " + toString());
            }
            return identity;
        }

        @Override
        public void setIdentity(Integer identity) {
            // Null is rejected with a NullPointerException, so once set the identity can never be
            // cleared back to null.
            Preconditions.checkNotNull(identity);
            this.identity = identity;
        }
    }

    /**
     * Negation Logic. This takes a filter and inverts results of it.
     */
    public static class NotFilter extends BaseFilter {
        private Filter<Document, Boolean> filter;
        private final int hash;

        /**
         * The hash is fixed here from the wrapped filter's hashCode, or 0 for null, so NOT x
         * hashes the same as x; equals still tells them apart through its class check.
         */
        public NotFilter(Filter<Document, Boolean> filter) {
            this.filter = filter;
            this.hash = calculateHash();
        }

        public Filter<Document, Boolean> getFilter() {
            return filter;
        }

        @Override
        public Boolean evaluate(Document data, Map<Integer, Boolean> memoizationMap) {
            // This form neither reads nor writes the map under this node's identity, so it works
            // on a NotFilter with no identity set; only the wrapped filter may cache.
            return !filter.evaluate(data, memoizationMap);
        }

        @Override
        public Boolean evaluate(Document data, MissingPropertyHandler handler, Map<Integer, Boolean> memoizationMap) {
            // The result is cached under this node's identity. For example, if the wrapped filter
            // yields true, false is stored, and later calls with the same map return false without
            // re-running it.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(), !filter.evaluate(data, handler, memoizationMap));
            }
            return memoizationMap.get(getIdentity());
        }

        @Override public String toString() {
            return String.format("(NOT(%s))" ,filter);
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final NotFilter notFilter = (NotFilter) o;

            return filter != null ? filter.equals(notFilter.filter) : notFilter.filter == null;
        }

        private int calculateHash() {
            return (filter != null) ? filter.hashCode() : 0;
        }

        @Override public int hashCode() {
            return hash;
        }
    }

    /**
     * Returns a constant value.
     */
    public static class ConstantFilter extends BaseFilter {
        private boolean value;

        public ConstantFilter(boolean value) {
            this.value = value;
        }

        /**
         * Neither form touches the memoization map or the identity, so a ConstantFilter can be
         * evaluated without setIdentity.
         */
        @Override
        public Boolean evaluate(Document data, Map<Integer, Boolean> memoizationMap) {
            return value;
        }

        @Override
        public Boolean evaluate(Document data, MissingPropertyHandler handler, Map<Integer, Boolean> memoizationMap) {
            return value;
        }

        @Override public String toString() {
            return String.format("(%s)" , value);
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final ConstantFilter that = (ConstantFilter) o;

            return value == that.value;
        }

        @Override public int hashCode() {
            // Matches equals, which compares only value: true hashes to 1 and false to 0.
            return value ? 1 : 0;
        }
    }

    /**
     * Shared base for binary nodes. Equality compares left with left and right with right, and the
     * hash is 31*hash(left)+hash(right), so child order matters: (a, b) equals (b, a) only when a
     * equals b.
     */
    public static abstract class DocumentBoolFilter extends BaseFilter implements BoolFilter<Document> {
        private final Filter<Document, Boolean> left;
        private final Filter<Document, Boolean> right;
        private final int hash;

        public DocumentBoolFilter(Filter<Document, Boolean> left, Filter<Document, Boolean> right) {
            this.left = left;
            this.right = right;
            // Calls this class's private calculateHash; the subclasses' private methods of the
            // same name do not override it.
            this.hash = calculateHash();
        }

        @Override
        public Filter<Document, Boolean> getLeft() {
            return left;
        }

        @Override
        public Filter<Document, Boolean> getRight() {
            return right;
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // The getClass check keeps an AND node from ever equalling an OR node with the same
            // children.
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final DocumentBoolFilter that = (DocumentBoolFilter) o;

            if (left != null ? !left.equals(that.left) : that.left != null) {
                return false;
            }
            return right != null ? right.equals(that.right) : that.right == null;
        }

        private int calculateHash() {
            int result = left != null ? left.hashCode() : 0;
            result = 31 * result + (right != null ? right.hashCode() : 0);
            return result;
        }

        @Override public int hashCode() {
            return hash;
        }
    }

    public static class AndDocumentBoolFilter extends DocumentBoolFilter {
        /**
         * Field initialisers run after super(...) returns, so operator is already set when the
         * constructor body computes the hash.
         */
        private final ComparatorFilter.Operator operator = ComparatorFilter.Operator.AND;
        private final int hash;

        public AndDocumentBoolFilter(Filter<Document, Boolean> left, Filter<Document, Boolean> right) {
            super(left, right);
            this.hash = calculateHash();
        }

        @Override
        public Boolean evaluate(Document data, Map<Integer, Boolean> memoizationMap) {
            // && short-circuits: when left is false, the right subtree is not evaluated, so its
            // nodes get no entry in the map for this document.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(),
                        getLeft().evaluate(data, memoizationMap) && getRight().evaluate(data, memoizationMap));
            }
            return memoizationMap.get(getIdentity());
        }

        @Override
        public Boolean evaluate(Document data, MissingPropertyHandler handler, Map<Integer, Boolean> memoizationMap) {
            // Same caching and short-circuit as the form above, with the handler passed down to
            // both children.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(),
                        getLeft().evaluate(data, handler, memoizationMap)
                                && getRight().evaluate(data, handler, memoizationMap));
            }
            return memoizationMap.get(getIdentity());
        }

        @Override public String toString() {
            return String.format("(%s and %s)" , getLeft() , getRight());
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            // super.equals compares left and right; the operator check that follows is constant
            // within this class.
            if (!super.equals(o)) {
                return false;
            }

            final AndDocumentBoolFilter that = (AndDocumentBoolFilter) o;

            return operator != null ? operator.equals(that.operator) : that.operator == null;
        }

        private int calculateHash() {
            // super.hashCode() returns the base class's own private hash field, so this hash is 31
            // * (31*hash(left)+hash(right)) + AND.hashCode().
            int result = super.hashCode();
            result = 31 * result + (operator != null ? operator.hashCode() : 0);
            return result;
        }

        @Override public int hashCode() {
            return hash;
        }
    }

    public static class OrDocumentBoolFilter extends DocumentBoolFilter {
        private final ComparatorFilter.Operator operator = ComparatorFilter.Operator.OR;
        private final int hash;

        public OrDocumentBoolFilter(Filter<Document, Boolean> left, Filter<Document, Boolean> right) {
            super(left, right);
            this.hash = calculateHash();
        }

        @Override
        public Boolean evaluate(Document data, Map<Integer, Boolean> memoizationMap) {
            // || short-circuits: when left is true, the right subtree is skipped and true is
            // cached under this identity without visiting right's nodes.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(),
                        getLeft().evaluate(data, memoizationMap) || getRight().evaluate(data, memoizationMap));
            }
            return memoizationMap.get(getIdentity());
        }

        @Override
        public Boolean evaluate(Document data, MissingPropertyHandler handler, Map<Integer, Boolean> memoizationMap) {
            // Same caching and short-circuit as the form above, with the handler passed down to
            // both children.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(),
                        getLeft().evaluate(data, handler, memoizationMap)
                                || getRight().evaluate(data, handler, memoizationMap));
            }
            return memoizationMap.get(getIdentity());
        }

        @Override public String toString() {
            return String.format("(%s or %s)" , getLeft() , getRight());
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            final OrDocumentBoolFilter that = (OrDocumentBoolFilter) o;

            return operator != null ? operator.equals(that.operator) : that.operator == null;
        }

        private int calculateHash() {
            // As in the AND node: the base children hash is combined with OR.hashCode() as 31 *
            // base + operator hash.
            int result = super.hashCode();
            result = 31 * result + (operator != null ? operator.hashCode() : 0);
            return result;
        }

        @Override public int hashCode() {
            return hash;
        }
    }

    public static class DocumentComparatorFilter extends BaseFilter implements ComparatorFilter<Document> {
        private final String id;
        private final Operator op;
        private final Object value;
        private final int hash;

        /**
         * This leaf tests the values stored under property id against value using op. id and op
         * must be non-null, but value may be null.
         */
        public DocumentComparatorFilter(String id, Operator op, Object value) {
            Preconditions.checkNotNull(id, "id");
            Preconditions.checkNotNull(op, "op");
            this.id = id;
            this.op = op;
            this.value = value;
            this.hash = calculateHash();
        }

        @Override
        public Boolean evaluate(Document data, Map<Integer, Boolean> memoizationMap) {
            // Delegates with a null handler, which makes evaluateDoc use the one-argument
            // getPropertyValues. The inner call already stores the result, so the put writes the
            // same value again.
            if (!memoizationMap.containsKey(getIdentity())) {
                memoizationMap.put(getIdentity(), evaluate(data, null, memoizationMap));
            }

            return memoizationMap.get(getIdentity());
        }

        @Override
        public Boolean evaluate(Document data, MissingPropertyHandler handler, Map<Integer, Boolean> memoizationMap) {
            // computeIfAbsent runs evaluateDoc at most once per identity per map; if evaluateDoc
            // throws, no entry is stored and the exception propagates.
            return memoizationMap.computeIfAbsent(getIdentity(), k -> evaluateDoc(data, handler));
        }

        /**
         * Handles only EQ, NEQ, MEMBER_OF and NOT_MEMBER_OF; any other operator, such as AND or
         * OR, throws IllegalArgumentException.
         */
        private Boolean evaluateDoc(Document data, MissingPropertyHandler handler) {
            final Set<Object> docValues = handler == null ? data.getPropertyValues(id) : data.getPropertyValues(id, handler);
            if (op == Operator.EQ) {
                if (value == null) {
                    // A null value is not looked up with contains; the answer comes from
                    // NullOrEmpty.isTrue applied to the property's value set.
                    return NullOrEmpty.isTrue(docValues);
                }
                else {
                    // A non-null value must be one of the property's values. With values {a, b},
                    // EQ a is true and EQ c is false; null values give false.
                    return docValues != null && docValues.contains(value);
                }
            }
            else if (op == Operator.NEQ) {
                if (value == null) {
                    return NullOrEmpty.isFalse(docValues);
                }
                else {
                    // Exact negation of the non-null EQ case: null values give true, and values
                    // {a, b} with NEQ c give true.
                    return docValues == null || !docValues.contains(value);
                }
            }
            else if (op == Operator.MEMBER_OF) {
                return isMemberOf(docValues);
            }
            else if (op == Operator.NOT_MEMBER_OF) {
                // Negates isMemberOf, including its null or empty branches; a value that is not a
                // collection still throws rather than returning true.
                return !isMemberOf(docValues);
            }
            else {
                throw new IllegalArgumentException("Unsupported Operator");
            }
        }

        @SuppressWarnings("unchecked")
        private Boolean isMemberOf(final Set<Object> docValues) {
            if (value == null) {
                return NullOrEmpty.isTrue(docValues);
            }
            else {
                if (!Collection.class.isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException(
                            String.format("Value is not a collection %s" , value.getClass().getSimpleName()));
                }

                final Collection<Object> coll = ((Collection<Object>) value);
                // Null and empty document values are treated alike: the result then depends only
                // on the filter collection, through NullOrEmpty.isTrue.
                if (docValues == null) {
                    return NullOrEmpty.isTrue(coll);
                }
                else if (docValues.isEmpty()) {
                    return NullOrEmpty.isTrue(coll);
                }
                // True when the two share at least one element; e.g. value [x, y] against values
                // {y, z} gives true, and against {z} gives false.
                return CollectionUtils.containsAny(coll, docValues);
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Operator getOp() {
            return op;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override public String toString() {
            return String.format("(%s %s %s)" , id , op , value);
        }

        @Override public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final DocumentComparatorFilter that = (DocumentComparatorFilter) o;

            // Compares id, op and value with a null-safe check, and ignores identity.
            if (id != null ? !id.equals(that.id) : that.id != null) {
                return false;
            }
            if (op != that.op) {
                return false;
            }
            return value != null ? value.equals(that.value) : that.value == null;
        }

        private int calculateHash() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (op != null ? op.hashCode() : 0);
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }

        @Override public int hashCode() {
            return hash;
        }
    }
}
