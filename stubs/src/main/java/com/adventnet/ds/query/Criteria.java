// Stand-in for the application framework's Criteria (not served by any registry): a condition
// of a query, either one comparison (column, value, QueryConstants operator, case sensitivity)
// or two conditions joined by AND/OR, optionally negated. Immutable: and/or return new objects.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Criteria extends QueryConstants implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria leftCriteria;
    private Criteria rightCriteria;
    /** "AND" or "OR" for a compound criteria, null for a comparison. */
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /**
     * A criteria read from its text form (the form toString writes), e.g.
     * "(Events.STATUS = 'DONE') AND (Events.TIME < 1000)"; caseSensitive applies to every
     * comparison in it.
     */
    public Criteria(String criteriaText, boolean caseSensitive) {
        Criteria c = CriteriaParser.parse(criteriaText, caseSensitive);
        this.column = c.column;
        this.value = c.value;
        this.comparator = c.comparator;
        this.caseSensitive = c.caseSensitive;
        this.leftCriteria = c.leftCriteria;
        this.rightCriteria = c.rightCriteria;
        this.operator = c.operator;
        this.negated = c.negated;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? (Criteria) clone() : new Criteria((Criteria) clone(), "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other) {
        return other == null ? (Criteria) clone() : new Criteria((Criteria) clone(), "OR", other);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    /** A copy of this criteria with the opposite meaning. */
    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public boolean isNegated() {
        return negated;
    }

    public boolean isCompound() {
        return operator != null;
    }

    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public Object clone() {
        try {
            Criteria c = (Criteria) super.clone();
            if (leftCriteria != null) {
                c.leftCriteria = (Criteria) leftCriteria.clone();
            }
            if (rightCriteria != null) {
                c.rightCriteria = (Criteria) rightCriteria.clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text form, which new Criteria(String, boolean) reads back. */
    @Override
    public String toString() {
        return CriteriaParser.format(this);
    }
}
