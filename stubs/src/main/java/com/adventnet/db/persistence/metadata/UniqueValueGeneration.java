// Stand-in for the application framework's UniqueValueGeneration (not served by any registry): how a
// column gets its generated values. Read from PostgreSQL, the generator type is IDENTITY or SEQUENCE and
// the generator class is the name of the sequence behind the column.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String generatorName;
    private String generatorClass;
    private String generatorType;
    private String nameColumn;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorClass() {
        return generatorClass;
    }

    public void setGeneratorClass(String generatorClass) {
        this.generatorClass = generatorClass;
    }

    public String getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(String generatorType) {
        this.generatorType = generatorType;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "UniqueValueGeneration[" + generatorName + ", " + generatorType + ", " + generatorClass + "]";
    }
}
