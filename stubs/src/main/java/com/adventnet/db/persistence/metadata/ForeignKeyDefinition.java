// Stand-in for the application framework's ForeignKeyDefinition (not served by any registry): a foreign
// key from the slave table (the one holding the key) to the master table, with its column pairs and the
// rule applied when a master row is deleted (NO ACTION, RESTRICT, CASCADE, SET NULL, SET DEFAULT).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private String deleteRule = "NO ACTION";
    private ArrayList<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public String getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(String deleteRule) {
        this.deleteRule = deleteRule;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition fkColumn) {
        foreignKeyColumns.add(fkColumn);
    }

    /** Names of the local (slave) columns, in key order. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition fkColumn : foreignKeyColumns) {
            names.add(fkColumn.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** Names of the referenced (master) columns, in key order. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition fkColumn : foreignKeyColumns) {
            names.add(fkColumn.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    @Override
    public Object clone() {
        try {
            ForeignKeyDefinition copy = (ForeignKeyDefinition) super.clone();
            copy.foreignKeyColumns = new ArrayList<>();
            for (ForeignKeyColumnDefinition fkColumn : foreignKeyColumns) {
                copy.foreignKeyColumns.add((ForeignKeyColumnDefinition) fkColumn.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ForeignKey[" + name + " " + slaveTableName + getFkColumns() + " -> " + masterTableName
                + getFkRefColumns() + " ON DELETE " + deleteRule + "]";
    }
}
