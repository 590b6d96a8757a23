// Stand-in for the application framework's UniqueKeyDefinition (not served by any registry): the name
// and ordered column names of a unique constraint.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private ArrayList<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void addColumn(String columnName) {
        columns.add(columnName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            UniqueKeyDefinition copy = (UniqueKeyDefinition) super.clone();
            copy.columns = (ArrayList<String>) columns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "UniqueKey[" + name + " " + columns + "]";
    }
}
