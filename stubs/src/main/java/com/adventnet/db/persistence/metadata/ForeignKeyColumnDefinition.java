// Stand-in for the application framework's ForeignKeyColumnDefinition (not served by any registry): one
// column pair of a foreign key, the local (slave) column and the column it references in the master.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ForeignKeyColumnDefinition implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
        this.localColumnDefinition = local;
        this.referencedColumnDefinition = referenced;
    }

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    @Override
    public Object clone() {
        try {
            ForeignKeyColumnDefinition copy = (ForeignKeyColumnDefinition) super.clone();
            copy.localColumnDefinition = (ColumnDefinition) localColumnDefinition.clone();
            copy.referencedColumnDefinition = (ColumnDefinition) referencedColumnDefinition.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
