// Stand-in for the application framework's Function (not served by any registry): a column
// computed by a named function over columns, nested functions, keywords and values.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Function extends Column {

    private static final long serialVersionUID = 1L;

    private final String functionName;
    private final Object[] functionArguments;

    public Function(String functionName, Object[] functionArguments) {
        super();
        this.functionName = functionName;
        this.functionArguments = functionArguments == null ? new Object[0] : functionArguments.clone();
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return functionArguments.clone();
    }

    /** The first column argument, or this function when it has none. */
    @Override
    public Column getColumn() {
        for (Object a : functionArguments) {
            if (a instanceof Column) {
                return (Column) a;
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        Function f = (Function) o;
        return functionName.equalsIgnoreCase(f.functionName) && Arrays.equals(functionArguments, f.functionArguments);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + functionName.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return functionName + Arrays.toString(functionArguments)
                + (getColumnAlias() != null ? " AS " + getColumnAlias() : "");
    }

    /** A keyword argument written into the SQL as it is (a type name, a date part). */
    public static class ReservedParameter implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String paramValue;

        public ReservedParameter(String paramValue) {
            this.paramValue = paramValue;
        }

        public String getParamValue() {
            return paramValue;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ReservedParameter && String.valueOf(paramValue).equals(String.valueOf(((ReservedParameter) o).paramValue));
        }

        @Override
        public int hashCode() {
            return String.valueOf(paramValue).hashCode();
        }

        @Override
        public String toString() {
            return paramValue;
        }
    }
}
