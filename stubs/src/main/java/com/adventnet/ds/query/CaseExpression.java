// Stand-in for the application framework's CaseExpression (not served by any registry): a
// selected column computed as CASE WHEN criteria THEN value ... ELSE value END.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {

    private static final long serialVersionUID = 1L;

    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    /** @param columnAlias the name the value is selected under */
    public CaseExpression(String tableAlias, String columnAlias) {
        super(tableAlias, columnAlias, columnAlias);
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] {criteria, value});
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    /** Each entry is {Criteria, value}. */
    public List<Object[]> getWhenClauses() {
        List<Object[]> r = new ArrayList<>();
        for (Object[] w : whens) {
            r.add(w.clone());
        }
        return r;
    }

    public Object getElseValue() {
        return elseValue;
    }
}
